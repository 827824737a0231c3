/*
 * Controller for a splash ad. updateView picks one of three layouts from the current ad entity:
 * plain image, image with text, or HTML. It sizes the ad area through mWidth and mHeight, then
 * shows itself in activityInertView. The image branches load the bitmap on a worker thread through
 * ThreadExecutorProxy and switch back to the main thread before touching views or the size fields,
 * which is why mZZAdEntity and mItemLayout are checked again there. The child splash views get
 * this instance as their owner, and close destroys whichever of them were created.
 */
package com.zz.sdk.core.splash;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.zz.sdk.core.BaseMainView;
import com.zz.sdk.core.banner.BannerManager;
import com.zz.sdk.core.common.dsp.huzhong.BaseHuZhongManager;
import com.zz.sdk.framework.thread.ThreadExecutorProxy;
import com.zz.sdk.framework.utils.DeviceUtils;
import com.zz.sdk.framework.utils.ImageUtils;
import com.zz.sdk.framework.utils.LogUtils;
import com.zz.sdk.framework.utils.StringUtils;

/**
 * 开屏广告主控制类
 */
public class SplashMainView extends BaseMainView {

    /**
     * 图片广告View
     */
    private SplashImageView mSplashImageView;

    /**
     * 图文广告View
     */
    private SplashImageAndTextView mSplashImageAndTextView;

    /**
     * HTML5广告View
     */
    private SplashHtmlView mSplashHtmlView;


    /**
     * 构造方法
     */
    public SplashMainView(RelativeLayout activityInertView) {
        super(Gravity.CENTER);
        // activityInertView is the container that updateView clears and passes to show. The
        // no-argument constructor leaves it unset.
        this.activityInertView = activityInertView;
    }

    public SplashMainView() {
        super(Gravity.CENTER);
    }

    /**
     * 更新广告信息
     */
    @Override
    protected void updateView() {

        if (mZZAdEntity == null) {
            return;
        }

        // Clearing both containers first stops a repeated updateView from stacking a second ad on
        // top of the first.
        if(mItemLayout!=null) {
            mItemLayout.removeAllViews();
        }
        if(activityInertView!=null) {
            activityInertView.removeAllViews();
        }
        if (mZZAdEntity.isShowSplashImage()) { // 纯图片广告
            if (mItemLayout == null) {
                LogUtils.u("DSP", "<广告展示>展示开屏纯图广告失败, mItemLayout为空!");
                return;
            }

            // 创建图片广告View
            this.mSplashImageView = new SplashImageView(this);
            // The image view is attached before the bitmap exists and only gets content once the
            // background load succeeds.
            this.mItemLayout.addView(this.mSplashImageView);

            // 异步请求纯图片广告资源
            ThreadExecutorProxy.execute(new Runnable() {
                @Override
                public void run() {
                    // Checked again because this runs later on a worker thread.
                    if (mZZAdEntity != null) {

                        final String bitmapPath = ImageUtils.getAdImagePath(getContext(), mZZAdEntity.getImgUrl());
                        final Bitmap bitmap = ImageUtils.loadImage(getContext(), mZZAdEntity.getImgUrl(), bitmapPath);

                        // On a failed load the ad is only logged and never shown. The same
                        // bitmapPath is later handed to SplashImageView, so the view gets a file
                        // path rather than the Bitmap object.
                        if (bitmap != null) {

                            // 保证在主线程中更新广告信息
                            ThreadExecutorProxy.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {

                                    int bitmapWidth = bitmap.getWidth();
                                    int bitmapHeight = bitmap.getHeight();

                                    // 开屏广告加载成功，初始化Block尺寸，并展示
                                    if (bitmapWidth > 0 && bitmapHeight > 0) { // 图片尺寸有效

                                        int[] screenSize = DeviceUtils.getScreenSize(getContext());

                                        int screenShortLength = screenSize.length > 1 ? Math.min(screenSize[0], screenSize[1]) : 0;
                                        int screenLongLength = screenSize.length > 1 ? Math.max(screenSize[0], screenSize[1]) : 0;

                                        // Falls back to the default full-screen sizing when the
                                        // screen size comes back incomplete or zero.
                                        if (screenShortLength > 0 && screenLongLength > 0) { // 保证屏幕宽高基本正确

                                            // Width fills the screen's short side and height keeps
                                            // the bitmap's aspect ratio. For example, a 720x1280
                                            // bitmap on a 1080x1920 screen gives 1080x1920, which
                                            // passes both later checks unchanged.
                                            mWidth = screenShortLength;
                                            mHeight = (int) (mWidth / (double) bitmapWidth * bitmapHeight);

                                            if (bitmapWidth > screenShortLength) {
                                                mHeight = StringUtils.floatToInt(mHeight * ((float) screenShortLength / (float) mWidth), mHeight);
                                                mWidth = screenShortLength;
                                            }

                                            // If the scaled height exceeds the long side, both
                                            // sides shrink by long/height. For example, a
                                            // 1080x2400 bitmap on a 1080x1920 screen first gives a
                                            // height of 2400, so the width becomes 1080*1920/2400
                                            // = 864 and the height 1920.
                                            if (mHeight > screenLongLength) {
                                                mWidth = StringUtils.floatToInt(mWidth * ((float) screenLongLength / (float) mHeight), mWidth);
                                                mHeight = screenLongLength;
                                            }

                                        } else {
                                            initAdLayouSizeForFullScreen(bitmapWidth, bitmapHeight);
                                        }

                                        LogUtils.i("DSP_INTERSTITIAL", "<广告展示>展示开屏广告区域期望大小[" + bitmapWidth + "x" + bitmapHeight + "], "
                                                + "真实大小[" + mWidth + "x" + mHeight + "]");

                                    } else { // 图片尺寸无效，按默认大小展开

                                        initAdLayouSizeForFullScreen(bitmapWidth, bitmapHeight);
                                    }

                                    // 设置广告缩放比例
                                    mZZAdEntity.setAdZoomScale(bitmapWidth, bitmapHeight, mWidth, mHeight);

                                    if (mSplashImageView != null) {
                                        // 展示纯图片广告界面
                                        mSplashImageView.updateView(bitmapPath, mZZAdEntity);
                                    }

                                    // 展示View
                                    SplashMainView.this.show(activityInertView);
                                }
                            });
                        } else {
                            LogUtils.u("DSP", "<广告展示>展示插屏纯图广告失败, 加载图片[" + mZZAdEntity.getImgUrl() + "]失败!");
                        }

                    } else {
                        LogUtils.u("DSP", "<广告展示>展示插屏纯图广告失败, 广告信息对象为空!");
                    }

                }
            });
        } else if (mZZAdEntity.isShowSplashImageAndText()) { // 图文广告

            // Without mItemLayout this branch does nothing, not even a log.
            if (mItemLayout != null) {
                // 异步请求Icon图片资源
                ThreadExecutorProxy.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mZZAdEntity != null) {

                            final String bitmapPath = ImageUtils.getAdImagePath(getContext(), mZZAdEntity.getIconUrl());
                            final Bitmap bitmap = ImageUtils.loadImage(getContext(), mZZAdEntity.getIconUrl(), bitmapPath);

                            // A failed icon load ends here without anything being shown.
                            if (bitmap == null) {
                                LogUtils.u("DSP", "<广告展示>展示插屏图文广告失败, 加载图片[" + mZZAdEntity.getImgUrl() + "]失败!");
                                return;
                            }

                            // 保证在主线程中更新广告信息
                            ThreadExecutorProxy.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mZZAdEntity != null && mItemLayout != null) {

                                        int bitmapWidth = bitmap != null ? bitmap.getWidth() : -1;
                                        int bitmapHeight = bitmap != null ? bitmap.getHeight() : -1;

                                        boolean isHuZhong = BaseHuZhongManager.isCurrentDsp(mZZAdEntity.getDspId());

                                        // 是否按大图方式展示
                                        boolean isLargeImage = false;

                                        // For the HuZhong DSP a bitmap counts as large only when
                                        // it is not square and more than 100 wide. Otherwise the
                                        // entity is switched to view type 2 and handed to
                                        // BannerManager, and this splash view is never shown.
                                        if (isHuZhong) {
                                            isLargeImage = bitmapWidth != bitmapHeight;
                                            isLargeImage = isLargeImage && (bitmapWidth > 100); // 保证有图片下载成功
                                            if (!isLargeImage) {
                                                mZZAdEntity.setViewType(2);
                                                BannerManager.getInstance().showBanner(mZZAdEntity);
                                                return;
                                            }
                                        } else {
                                            // Other DSPs need both sides above 240. For example, a
                                            // 300x200 icon stays a normal image-and-text ad.
                                            isLargeImage = bitmapWidth > 240 && bitmapHeight > 240;
                                        }

                                        if (!isLargeImage) { // 普通图文广告
                                            // Passing 0,0 selects the 330x280 default. On a
                                            // 1080x1920 screen that gives 1080x916, since integer
                                            // division truncates 302400/330.
                                            initAdLayouSizeForFullScreen(0, 0);
                                            mSplashImageAndTextView = new SplashImageAndTextView(SplashMainView.this);
                                            mItemLayout.addView(mSplashImageAndTextView);
                                            mSplashImageAndTextView.updateView(bitmap, mZZAdEntity);
                                        }else { // 大图广告

                                            // Both branches size the area from the bitmap in
                                            // full-screen mode, set the zoom scale, and display
                                            // the image through SplashImageView by its file path.
                                            if(mZZAdEntity.getViewType()==62) {
                                                initAdLayouSizeForFullScreen(bitmapWidth, bitmapHeight);

                                                // 设置广告缩放比例
                                                mZZAdEntity.setAdZoomScale(bitmapWidth, bitmapHeight, mWidth, mHeight);

                                                mSplashImageView = new SplashImageView(SplashMainView.this);
                                                mItemLayout.addView(mSplashImageView);
                                                // 展示gif图片插屏广告界面
                                                mSplashImageView.updateView(bitmapPath, mZZAdEntity);
                                            }else {
                                                initAdLayouSizeForFullScreen(bitmapWidth, bitmapHeight);

                                                // 设置广告缩放比例
                                                mZZAdEntity.setAdZoomScale(bitmapWidth, bitmapHeight, mWidth, mHeight);

                                                mSplashImageView = new SplashImageView(SplashMainView.this);
                                                mItemLayout.addView(mSplashImageView);
                                                // 展示纯图片
                                                mSplashImageView.updateView(bitmapPath, mZZAdEntity);
                                            }

                                        }

                                        // 展示View
                                        show(activityInertView);
                                    } else {
                                        LogUtils.u("DSP", "<广告展示>展示插屏图文广告失败, " + (mZZAdEntity == null ? "ZZAdEntity" : "ItemLayout") + "为空!");
                                    }
                                }
                            });
                        } else {
                            LogUtils.u("DSP", "<广告展示>展示插屏纯图广告失败, 广告信息对象为空!");
                        }

                    }
                });
            }
        } else if (mZZAdEntity.isShowSplashHtml()) { // HTML广告

            // 重新初始化Layout
            initAdLayouSizeForFullScreen(mZZAdEntity.getWidth(), mZZAdEntity.getHeight());

            // 加载H5广告样式
            mSplashHtmlView = new SplashHtmlView(this);
            // The entity's declared width and height set the area, falling back to 330x280 when
            // either is not positive. The view is loaded before it is attached.
            mSplashHtmlView.updateView(mZZAdEntity);
            // If mItemLayout is missing, the HTML view is built and loaded but never attached or
            // shown.
            if (mItemLayout != null) {
                mItemLayout.addView(mSplashHtmlView);
                // 展示View
                show(activityInertView);
            } else {
                LogUtils.u("DSP", "<广告展示>展示开屏Html广告失败, mItemLayout为空!");
            }
        } else {
            LogUtils.u("DSP", "<广告展示>显示开屏广告View失败, 不支持的广告样式[" + mZZAdEntity.getViewType() + "], 广告信息::->" + mZZAdEntity.toString());
        }
    }

    /**
     * 初始化广告View的尺寸(Layout)
     */
    public void initAdLayouSize(int adWidth, int adHeight) {

        // Any non-positive dimension replaces both with a 330x220 default ratio.
        if (adWidth <= 0 || adHeight <= 0) {
            adWidth = 330;
            adHeight = 220;
        }

        // 获取屏幕尺寸
        int[] screenSize = DeviceUtils.getScreenSize(getContext());

        // 默认竖向展示
        mWidth = (int) (Math.min(screenSize[0], screenSize[1]) * 0.9);

        // 根据比例计算实际广告View的宽高
        mHeight = mWidth * adHeight / adWidth;

        // 高度超过屏幕高度的80%时按高度缩放
        if (mHeight > screenSize[1] * 0.8) {
            // Height is capped at 80% of screenSize[1] and width recomputed to keep the ratio,
            // using truncating integer math. On a 1080x1920 screen the default gives 972x648 with
            // no cap. A 300x600 ad gives 972x1944, which is capped to 1536 high and 768 wide.
            mHeight = (int) (screenSize[1] * 0.8);
            mWidth = mHeight * adWidth / adHeight;
        }

        LogUtils.i("DSP_INTERSTITIAL", "<广告展示>展示开屏广告区域期望大小[" + adWidth + "x" + adHeight + "], "
                + "真实大小[" + mWidth + "x" + mHeight + "]");
    }

    /**
     * 初始化全屏广告View尺寸
     */
    public void initAdLayouSizeForFullScreen(int adWidth, int adHeight) {

        // Non-positive dimensions switch to a 330x280 default.
        if (adWidth <= 0 || adHeight <= 0) {
            adWidth = 330;
            adHeight = 280;
        }

        // 获取屏幕尺寸
        int[] screenSize = DeviceUtils.getScreenSize(getContext());

        // Unlike initAdLayouSize, the width takes the full short side and the cap is all of
        // screenSize[1] rather than 80%.
        mWidth = Math.min(screenSize[0], screenSize[1]);
        mHeight = mWidth * adHeight / adWidth;

        // For example, a 320x640 ad on a 1080x1920 screen gives a height of 2160, which is capped
        // to 1920 with width 1920*320/640 = 960.
        if (mHeight > screenSize[1]) {
            mHeight = screenSize[1];
            mWidth = mHeight * adWidth / adHeight;
        }

        LogUtils.i("DSP_INTERSTITIAL", "<广告展示>展示开屏[全屏]广告区域期望大小[" + adWidth + "x" + adHeight + "], "
                + "真实大小[" + mWidth + "x" + mHeight + "]");
    }

    @Override
    public void close() {
        // The base close runs first, then each created child view is destroyed and its reference
        // cleared so the views are not held after closing.
        super.close();

        // 释放内存
        if (mSplashImageView != null) {
            mSplashImageView.onDestory();
            mSplashImageView = null;
        }

        if (mSplashImageAndTextView != null) {
            mSplashImageAndTextView.onDestory();
            mSplashImageAndTextView = null;
        }

        if (mSplashHtmlView != null) {
            mSplashHtmlView.onDestory();
            mSplashHtmlView = null;
        }
    }
}

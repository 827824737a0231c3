/*
 * Picks the banner style for the current ad entity, sizes the banner area and shows it at the
 * bottom centre. updateView clears the old content and then builds one of four styles: plain
 * image, icon with text, text only, or HTML. The two image styles load their bitmap on a worker
 * thread through ThreadExecutorProxy, then return to the main thread to create the child view,
 * size the area and call show. The text and HTML styles are built at once. Each style view is kept
 * in a field so close can call its onDestory.
 */
package com.zz.sdk.core.banner;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.zz.sdk.core.BaseMainView;
import com.zz.sdk.core.common.dsp.huzhong.HuZhongGDTManager;
import com.zz.sdk.framework.thread.ThreadExecutorProxy;
import com.zz.sdk.framework.utils.DeviceUtils;
import com.zz.sdk.framework.utils.ImageUtils;
import com.zz.sdk.framework.utils.LogUtils;

public class BannerMainView extends BaseMainView {

    private BannerImageView mBannerImageView;
    private BannerTextView mBannerTextView;
    private BannerImageAndTextView mBannerImageAndTextView;
    private BannerHtmlView mBannerHtmlView;

    public BannerMainView() {
        super(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    public BannerMainView(RelativeLayout activityInertView) {
        super(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        this.activityInertView = activityInertView;
    }

    @Override
    protected void updateView() {
        if(mZZAdEntity == null) {
            return;
        }

        // Old children are removed so that only the newly chosen style remains.
        if(mItemLayout != null) {
            mItemLayout.removeAllViews();
        }

        if (activityInertView != null) {
            activityInertView.removeAllViews();
        }

        if(mZZAdEntity.isShowBannerImage()) {

            ThreadExecutorProxy.execute(new Runnable() {
                @Override
                public void run() {

                    // The entity is read again on the worker thread; if it is null, the method
                    // only logs a message.
                    if(mZZAdEntity != null) {
                        final String adImagePath = ImageUtils.getAdImagePath(getContext(), mZZAdEntity.getImgUrl());
                        final Bitmap bitmap = ImageUtils.loadImage(getContext(), mZZAdEntity.getImgUrl(), adImagePath);
                        // If the image fails to load, the failure is logged and the banner is not
                        // shown.
                        if (bitmap != null) {
                            ThreadExecutorProxy.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    int imageWidth = bitmap.getWidth();
                                    int imageHeight = bitmap.getHeight();
                                    mBannerImageView = new BannerImageView(BannerMainView.this);
                                    mItemLayout.addView(mBannerImageView);
                                    // updateViewSize sets mWidth and mHeight, so it must run
                                    // before setAdZoomScale, which reads them.
                                    updateViewSize(imageWidth, imageHeight);
                                    mZZAdEntity.setAdZoomScale(imageWidth, imageHeight, mWidth, mHeight);
                                    mBannerImageView.updateView(adImagePath, mZZAdEntity);
                                    BannerMainView.this.show(activityInertView);
                                    LogUtils.e("DSP", "Banner 图片回收");
                                }
                            });
                        } else {
                            LogUtils.u("DSP", "<广告展示>展示横幅纯图广告失败, 加载图片[" + mZZAdEntity.getImgUrl() + "]失败!");
                        }
                    } else {
                        LogUtils.u("DSP", "<广告展示>展示插屏纯图广告失败, 广告信息对象为空!");
                    }
                }
            });
        } else if (mZZAdEntity.isShowBannerImageAndText()) {

            ThreadExecutorProxy.execute(new Runnable() {
                @Override
                public void run() {

                    if(mZZAdEntity != null) {
                        final String adImagePath = ImageUtils.getAdImagePath(getContext(), mZZAdEntity.getIconUrl());

                        final Bitmap bitmap = ImageUtils.loadImage(getContext(), mZZAdEntity.getIconUrl(), adImagePath);

                        // If the icon fails to load, nothing is logged and the banner is not
                        // shown.
                        if(bitmap != null) {

                            ThreadExecutorProxy.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {

                                    int width = bitmap.getWidth();
                                    int height = bitmap.getHeight();
                                    boolean isShowIcon = true;

                                    // 图标尺寸过大时按纯图样式展示
                                    if (mZZAdEntity.isBannerAd()) {

                                        // Examples for a banner ad from the DSP that
                                        // HuZhongGDTManager recognises: a 200x200 icon is square
                                        // and stays an icon, while a 300x150 one falls back to a
                                        // plain image. For any other ad the limit is width 240, so
                                        // 240 wide keeps the icon and 241 wide uses a plain image.
                                        isShowIcon = HuZhongGDTManager.isCurrentDsp(mZZAdEntity.getDspId()) ?
                                                (width == height) || width <= 100 :
                                                width <= 240;

                                    } else {

                                        isShowIcon = width <= 240;
                                    }

                                    if (!isShowIcon) {
                                        updateViewSize(width, height);
                                        mZZAdEntity.setAdZoomScale(width, height, mWidth, mHeight);
                                        mBannerImageView = new BannerImageView(BannerMainView.this);
                                        mItemLayout.addView(mBannerImageView);
                                        // The plain-image fallback reads the icon again from
                                        // adImagePath. The icon style below uses the loaded bitmap
                                        // directly.
                                        mBannerImageView.updateView(adImagePath, mZZAdEntity);
                                        LogUtils.e("DSP", "Banner 图片回收");
                                    } else {
                                        // Passing 0x0 selects the default 540x100 ratio in
                                        // updateViewSize.
                                        updateViewSize(0, 0);
                                        mBannerImageAndTextView = new BannerImageAndTextView(BannerMainView.this);
                                        mItemLayout.addView(mBannerImageAndTextView);
                                        mBannerImageAndTextView.updateView(bitmap, mZZAdEntity);
                                    }
                                    BannerMainView.this.show(activityInertView);
                                }
                            });
                        }
                    } else {
                        LogUtils.u("DSP", "<广告展示>展示插屏纯图广告失败, 广告信息对象为空!");
                    }
                }
            });
        } else if (mZZAdEntity.isShowBannerText()) {

            updateViewSize(0, 0);
            mBannerTextView = new BannerTextView(this);
            mBannerTextView.updateView(mZZAdEntity);
            mItemLayout.addView(mBannerTextView);
            show(activityInertView);
        } else if (mZZAdEntity.isShowBannerHtml()) {

            // The HTML style uses the entity's own size; a size that is not positive falls back to
            // the default ratio.
            updateViewSize(mZZAdEntity.getWidth(), mZZAdEntity.getHeight());
            mBannerHtmlView = new BannerHtmlView(this);
            mBannerHtmlView.updateView(mZZAdEntity);
            if(mItemLayout != null) {
                mItemLayout.addView(mBannerHtmlView);
                show(activityInertView);
            }
        } else {
            LogUtils.u("DSP", "<广告展示>显示横幅广告View失败, 不支持的广告样式[" +
                        mZZAdEntity.getViewType() + "], 广告信息::->" + mZZAdEntity.toString());
        }
    }

    /**
     * Example: on a 1080x1920 screen, the default 540x100 gives 1080x(1080*100/540) = 1080x200. A
     * 1080x2400 image first gives height 2400, which is above 0.9*1920 = 1728. The height is
     * therefore capped at 1728 and the width becomes 1728*1080/2400 = 777, using integer division.
     */
    private void updateViewSize(int width, int height) {

        // 尺寸无效时使用默认比例
        if (width <= 0 || height <= 0) {
            width = 540;
            height = 100;
        }

        int[] screenSize = DeviceUtils.getScreenSize(getContext());

        // The width is the smaller screen dimension, and the height keeps the requested aspect
        // ratio.
        this.mWidth = Math.min(screenSize[0], screenSize[1]);
        this.mHeight = this.mWidth * height / width;

        if (this.mHeight > (screenSize[1] * 0.9d)) {
            this.mHeight = (int) (screenSize[1] * 0.9d);
            this.mWidth = this.mHeight * width / height;
        }

        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(mWidth, mHeight);
        // Replaces the item layout's params, so mItemLayout must already exist.
        mItemLayout.setLayoutParams(contentParams);

        LogUtils.i("DSP_BANNER","<DSP展示>展示横幅广告区域期望大小[" + width + "x" + height +
                    "], 真实大小[" + mWidth + "x" + mHeight + "]");
    }

     @Override
     public void close() {
        // updateView never clears the style fields. Every style view still held is destroyed,
        // including one from an earlier call that used a different style.
        super.close();

        if(mBannerImageView != null) {
            mBannerImageView.onDestory();
        }

         if(mBannerImageAndTextView != null) {
             mBannerImageAndTextView.onDestory();
         }

        if(mBannerTextView != null) {
            mBannerTextView.onDestory();
        }

        if(mBannerHtmlView != null) {
            mBannerHtmlView.onDestory();
        }
    }
}

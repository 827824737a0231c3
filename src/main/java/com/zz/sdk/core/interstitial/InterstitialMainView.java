/*
 * Builds and shows an interstitial ad for the ad entity held by BaseMainView, centered in its item
 * layout. For image and image-and-text ads the bitmap is loaded on a worker thread through
 * ThreadExecutorProxy. The layout is then sized, a child view added and show called back on the
 * main thread. HTML ads are built directly on the calling thread. The sizing methods set mWidth
 * and mHeight before they are passed to setAdZoomScale. close releases the child views that were
 * created.
 */
package com.zz.sdk.core.interstitial;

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

public class InterstitialMainView extends BaseMainView {

	/**
	 * Only the child view for the branch taken is created, so these stay null otherwise and close
	 * checks each one.
	 */
	private InterstitialImageView mInterstitialImageView;
	private InterstitialHtmlView mInterstitialHtmlView;
	private InterstitialImageAndTextView mInterstitialImageAndTextView;
	private SplashImageView mSplashImageView;

	public InterstitialMainView(){
		super(Gravity.CENTER);
	}

	/**
	 * The optional container is cleared at the start of updateView and passed to every show call.
	 */
	public InterstitialMainView(RelativeLayout activityInertView) {
		super(Gravity.CENTER);
		this.activityInertView = activityInertView;
	}

	@Override
	protected void updateView() {
		if (mZZAdEntity == null || mItemLayout == null) {
			LogUtils.u("DSP", "<广告展示>展示插屏广告失败, " + ((mZZAdEntity == null) ? "ZZAdEntity" : "ItemLayout") + "为空!");
			return;
		}
		// Old children are removed first so a repeated update does not stack views.
		mItemLayout.removeAllViews();
		if(activityInertView != null){
			activityInertView.removeAllViews();
		}
		
		if (mZZAdEntity.isShowInterstitialImage()) {
			ThreadExecutorProxy.execute(new Runnable() {

				@Override
				public void run() {
					// The entity is read again on the worker thread, so it is checked here as well
					// as above.
					if(mZZAdEntity != null){
						String adImagePath = ImageUtils.getAdImagePath(getContext(), mZZAdEntity.getImgUrl());
						final Bitmap bitmap = ImageUtils.loadImage(getContext(), mZZAdEntity.getImgUrl(), adImagePath);
						if(bitmap != null){
							ThreadExecutorProxy.runOnMainThread(new Runnable() {
								
								@Override
								public void run() {
									// The load ran asynchronously, so both fields are checked
									// again before touching the layout.
									if ( mZZAdEntity == null || mItemLayout == null) {
										LogUtils.u("DSP", "<广告展示>展示插屏纯图广告失败, " + ((mZZAdEntity == null) ? "ZZAdEntity" : "ItemLayout") + "为空!");
										return;
									}
									int w = bitmap.getWidth();
									int h = bitmap.getHeight();
									// View type 61 selects full-screen sizing with a
									// SplashImageView; any other type uses the smaller
									// interstitial sizing.
									if (mZZAdEntity.getViewType() == 61) {
										// 全屏展示
										initAdLayouSizeForFullScreen(w, h);
										mZZAdEntity.setAdZoomScale(w, h, mWidth, mHeight);
										mSplashImageView = new SplashImageView(InterstitialMainView.this);
										mItemLayout.addView(mSplashImageView);
										mSplashImageView.updateView(adImagePath, mZZAdEntity);
										show(activityInertView);
									} else {
										initAdLayouSize(w, h);
										mZZAdEntity.setAdZoomScale(w, h, mWidth, mHeight);
										mInterstitialImageView = new InterstitialImageView(InterstitialMainView.this);
										mItemLayout.addView(mInterstitialImageView);
										mInterstitialImageView.updateView(adImagePath, mZZAdEntity);
										show(activityInertView);
									}
								}
							});
						}
					}
				}
			});
		} else if (mZZAdEntity.isShowInterstitialImageAndText()) {
			if (mItemLayout != null) {
				ThreadExecutorProxy.execute(new Runnable() {
					
					@Override
					public void run() {
						if (mZZAdEntity != null) {
							// This branch loads the icon URL, not the image URL.
							String adImagePath = ImageUtils.getAdImagePath(getContext(),
									mZZAdEntity.getIconUrl());
							final Bitmap bitmap = ImageUtils.loadImage(
									getContext(), mZZAdEntity.getIconUrl(), adImagePath);
							if (bitmap == null) {
								LogUtils.u("DSP",
										"<广告展示>展示插屏图文广告失败, 加载图片"
												+ "[" + mZZAdEntity.getImgUrl()
												+ "]失败!");
								return;
							}
							ThreadExecutorProxy.runOnMainThread(new Runnable() {
								
								@Override
								public void run() {
									if ( mZZAdEntity == null || mItemLayout == null) {
										LogUtils.u("DSP", "<广告展示>展示插屏图文广告失败, " + ((mZZAdEntity == null) ? "ZZAdEntity" : "ItemLayout") + "为空!");
										return;
									}
									int w = -1;
									if (bitmap != null) {
										w = bitmap.getWidth();
									}
									int h = -1;
									if (bitmap != null) {
										h = bitmap.getHeight();
									}
									boolean isShowInterstitial = true;
									// For this DSP a square image or one at most 100 wide is
									// handed to BannerManager as view type 2, returning before
									// show. For example, a 100x50 image becomes a banner.
									boolean isHuZhong = BaseHuZhongManager.isCurrentDsp(mZZAdEntity.getDspId());
									if(isHuZhong){
										// 互众广告宽高一致或宽度不超过100时，改为横幅展示
										if(w == h || w <= 100){
											mZZAdEntity.setViewType(2);
											BannerManager.getInstance().showBanner(mZZAdEntity);
											return;
										}
										isShowInterstitial = true;
									}else{
										// For other DSPs either side at most 240 falls back to the
										// image-and-text view. For example, 300x200 goes there
										// because 200 <= 240.
										if (w <= 240 || h <= 240) {
											isShowInterstitial = false;
										} else {
											isShowInterstitial = true;
										}
									}
									if (isShowInterstitial) {
										// View type 62 selects full-screen sizing here.
										if (mZZAdEntity.getViewType() == 62) {
											// 全屏展示
											initAdLayouSizeForFullScreen(w, h);
											mZZAdEntity.setAdZoomScale(w, h, mWidth, mHeight);
											mSplashImageView = new SplashImageView(InterstitialMainView.this);
											mItemLayout.addView(mSplashImageView);
											mSplashImageView.updateView(adImagePath, mZZAdEntity);
										} else {
											initAdLayouSize(w, h);
											mZZAdEntity.setAdZoomScale(w, h, mWidth, mHeight);
											mInterstitialImageView = new InterstitialImageView(InterstitialMainView.this);
											mItemLayout.addView(mInterstitialImageView);
											mInterstitialImageView.updateView(adImagePath, mZZAdEntity);
										}
									} else {
										// Passing zero makes initAdLayouSize use its 330x220
										// default ratio.
										initAdLayouSize(0, 0);
										// 小图，使用插屏图文
										mInterstitialImageAndTextView = new InterstitialImageAndTextView(InterstitialMainView.this);
										mItemLayout.addView(mInterstitialImageAndTextView);
										if(mInterstitialImageAndTextView != null){
											mInterstitialImageAndTextView.updateView(bitmap,mZZAdEntity);
										}
									}
									show(activityInertView);
								}
							});
						} else {
							LogUtils.u("DSP", "<广告展示>展示插屏纯图广告失败, 广告信息对象为空!");
						}
					}
				});
			}
		} else if (mZZAdEntity.isShowInterstitialHtml()) {
			// Html页面
			initAdLayouSize(mZZAdEntity.getWidth(), mZZAdEntity.getHeight());
			// The view is updated before it is attached, and show runs only once it is attached.
			mInterstitialHtmlView = new InterstitialHtmlView(this);
			mInterstitialHtmlView.updateView(mZZAdEntity);
			if (mItemLayout != null) {
				mItemLayout.addView(mInterstitialHtmlView);
				show(activityInertView);
			} else {
				LogUtils.u("DSP",
						"<广告展示>展示插屏Html广告失败, mItemLayout为空!");
			}
		} else {
			LogUtils.u("DSP", "<广告展示>显示插屏广告View失败, 不支持的广告样式["
					+ mZZAdEntity.getViewType() + "], 广告信息::->"
					+ mZZAdEntity.toString());
		}

	}

	/**
	 * 重新计算广告图片的大小
	 */
	public void initAdLayouSize(int w, int h) {
		// Non-positive sizes fall back to a 330x220 ratio. Width is 90% of the shorter screen
		// side, and height keeps the image ratio with integer division. On a 1080x1920 screen a
		// 600x400 image gives 972x648.
		if (w <= 0 || h <= 0) {
			w = 330;
			h = 220;
		}
		int[] screens = DeviceUtils.getScreenSize(getContext());
		mWidth = (int) (Math.min(screens[0], screens[1]) * 0.9);
		mHeight = mWidth * h / w;
		// 设置高度的时候，高度应该与屏幕高度的比例
		if (mHeight > screens[1] * 0.8) {
			mHeight = (int) (screens[1] * 0.8);
			mWidth = mHeight * w / h;
		}
		LogUtils.i("DSP_INTERSTITIAL", "<广告展示>展示插屏广告区域期望大小[" + w + "x" + h + "], 真实大小[" + mWidth + "x" + mHeight + "]");
	}

	/**
	 * 重新计算全屏广告图片的大小
	 */
	public void initAdLayouSizeForFullScreen(int w, int h) {
		// Full-screen sizing uses the whole shorter side, with a 330x280 default ratio. On
		// 1080x1920 a 600x400 image gives 1080x720, and height is capped at screens[1].
		if (w <= 0 || h <= 0) {
			w = 330;
			h = 280;
		}
		int[] screens = DeviceUtils.getScreenSize(getContext());
		mWidth = Math.min(screens[0], screens[1]);
		mHeight = mWidth * h / w;
		// 设置高度的时候，高度应该与屏幕高度的比例
		if (mHeight > screens[1]) {
			mHeight = screens[1];
			mWidth = mHeight * w / h;
		}
		LogUtils.i("DSP_INTERSTITIAL", "<广告展示>展示插屏[全屏]广告区域期望大小[" + w + "x" + h + "], 真实大小[" + mWidth + "x" + mHeight + "]");
	}
	
	/**
	 * 按广告真实大小计算展示区域大小
	 */
	public void initAdLayouSizeForReal(int w, int h) {
		// Only ads of the current HuZhong DSP with valid sizes keep their real size. All other
		// cases use the scaled interstitial sizing.
		if (w <= 0 || h <= 0) {
			initAdLayouSize(w, h);
			return;
		}
		if(mZZAdEntity == null || !BaseHuZhongManager.isCurrentDsp(mZZAdEntity.getDspId())){
			initAdLayouSize(w, h);
			return;
		}	
		int[] screens = DeviceUtils.getScreenSize(getContext());
		int ws=0, hs=0;
		// The shorter screen side limits width and the longer side limits height. Missing or
		// non-positive values fall back below.
		if(screens.length > 1){
			ws = Math.min(screens[0], screens[1]);
		}
		if(screens.length > 1){
			hs = Math.max(screens[0], screens[1]);
		}
		//广告有效，而设备信息无效，我们将按照广告信息展示
		if(ws<=0 | hs<=0){
			initAdLayouSize(w, h);
			return;
		}
		mWidth = w;
		mHeight = h;
		// 判断是否超过最大展示范围(屏幕)
		if (mWidth > ws) {
			mHeight = StringUtils.floatToInt(mHeight * ((float)ws / mWidth), mHeight);
			mWidth = ws;
		}
		if (mHeight > hs) {
			mWidth = StringUtils.floatToInt(mWidth * ((float)hs / mHeight), mWidth);
			mHeight = hs;
		}
		LogUtils.i("DSP_INTERSTITIAL", "<广告展示>展示插屏[广告真实大小]广告区域期望大小[" + w + "x" + h + "], 真实大小[" + mWidth + "x" + mHeight + "]");
	}

	@Override
	public void close() {
		// The base close runs first, then each created child view is destroyed.
		super.close();
		if (mInterstitialImageView != null) {
			mInterstitialImageView.onDestory();
		}
		if (mInterstitialImageAndTextView != null) {
			mInterstitialImageAndTextView.onDestory();
		}
		if (mInterstitialHtmlView != null) {
			mInterstitialHtmlView.onDestory();
		}
	}
}

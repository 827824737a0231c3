/*
 * Shows a plain image ad that fills the banner, read from a file path, with the close and action
 * buttons drawn over it. BannerMainView creates it after the bitmap has loaded. It then calls
 * updateView with the image's path and the entity, and calls onDestory when the banner closes.
 */
package com.zz.sdk.core.banner;

import android.graphics.Color;
import android.widget.RelativeLayout;

import com.zz.sdk.core.common.dsp.ZZAdEntity;
import com.zz.sdk.core.common.view.CustomImageView;
import com.zz.sdk.framework.utils.ViewUtils;

/**
 * Banner类型广告样式: 纯图(无文案无图标)
 */
public class BannerImageView extends BaseBannerView {

    public static final int imageId = 143230244;
    private CustomImageView mBannerImageView;

    public BannerImageView(BannerMainView mainView) {
        super(mainView);

        initView();
    }

    private void initView() {

        mBannerImageView = new CustomImageView(getContext());
        mBannerImageView.setId(imageId);
        // The image is registered with the main view as an ad click target.
        mBannerMainView.setClickAdEvent(mBannerImageView, null, false);
        addView(mBannerImageView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

        // Added after the image so the close button draws over it.
        addView(mCloseView);

        createActionBtn(Color.parseColor("#FFEC1A"), Color.parseColor("#40000000"), Color.parseColor("#80000000"));
        addView(mTextBtnView);
    }

    public void updateView(String adImagePath, ZZAdEntity mZZAdEntity) {

        if (mBannerImageView != null) {
            // The image is set only while the view exists, but the action button is updated in
            // either case.
            mBannerImageView.setImagePathForSD(adImagePath);
        }

        updateActionBtnView(mZZAdEntity);
    }

    @Override
    public void onDestory() {
        super.onDestory();

        if (mBannerImageView != null) {
            mBannerImageView.onDestroy();
            ViewUtils.recycle(mBannerImageView);
            mBannerImageView = null;
        }
    }
}

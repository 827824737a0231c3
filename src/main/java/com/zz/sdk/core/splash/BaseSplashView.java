/*
 * Base layout for splash ad views that builds the shared close button and action button and
 * registers their clicks with the owning SplashMainView. The constructor creates the close button
 * layout and adds it at once. Subclasses build mAdMainLayout, mActionLayout and, when wanted, the
 * action button. onDestory releases these child views and drops the reference to the main view.
 */
package com.zz.sdk.core.splash;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zz.sdk.core.common.dsp.ZZAdEntity;
import com.zz.sdk.core.common.view.CloseView;
import com.zz.sdk.core.common.view.HighlightTextView;
import com.zz.sdk.core.common.view.RoundEdgeButton;
import com.zz.sdk.framework.utils.DrawUtils;
import com.zz.sdk.framework.utils.ViewUtils;

/**
 * 开屏广告基础UI控制类
 */
public class BaseSplashView extends RelativeLayout {

    /**
     * Owning controller: every click registration in this class goes through it, and onDestory
     * clears it.
     */
    protected SplashMainView mInterstitialMainView;
    protected HighlightTextView mCloseBtnView;
    protected RoundEdgeButton mActionBtnView;
    protected LinearLayout mActionLayout;
    protected RelativeLayout mAdMainLayout,mCloseBtnLayout;
    protected int mCloseBtnBottomPadding, mActionLayoutTopPadding;
    protected int mActionBtnWidth;

    /**
     * 构造方法
     */
    public BaseSplashView(SplashMainView mainView) {
        super(mainView.getContext());
        mInterstitialMainView = mainView;
        // Set before createCloseBtn runs, so subclasses already have the value when they lay out
        // their own views.
        mCloseBtnBottomPadding = DrawUtils.calculateHeight(getContext(), 15);
        createCloseBtn();
        addView(mCloseBtnLayout);
    }

    /**
     * 创建关闭按钮
     */
    protected void createCloseBtn() {
        mCloseBtnLayout = new RelativeLayout(getContext());
        mCloseBtnLayout.setPadding(0,0,0,0);
        // Both the wrapper layout and the 40-unit icon inside it are registered with the main
        // view's close handler, so the click target covers the wrapper as well as the icon.
        mInterstitialMainView.setClickCloseEvent(mCloseBtnLayout);

        CloseView closeImageView = new CloseView(getContext());
        int size = DrawUtils.calculateWidth(getContext(), 40);
        RelativeLayout.LayoutParams mCloseBtnImageParams = new RelativeLayout.LayoutParams(
                size, size);
        closeImageView.setLayoutParams(mCloseBtnImageParams);
        mInterstitialMainView.setClickCloseEvent(closeImageView);
        mCloseBtnLayout.addView(closeImageView);

        RelativeLayout.LayoutParams mCloseBtnParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the close button to the top-right corner of this view.
        mCloseBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        mCloseBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        mCloseBtnParams.setMargins(0, 0, 0, 0);
        mCloseBtnLayout.setLayoutParams(mCloseBtnParams);
    }

    /**
     * 创建操作按钮
     */
    protected void createActionBtn(boolean ovalStyle, int textColor, int bgColor, int confirmColor) {
        mActionBtnView = new RoundEdgeButton(getContext());
        // Passes mAdMainLayout as it stands at this moment, so a subclass that needs it registered
        // should assign it before calling this method.
        mInterstitialMainView.setClickAdEvent(mActionBtnView, mAdMainLayout, true);
        mActionBtnView.setGravity(Gravity.CENTER);
        mActionBtnView.setTextColor(textColor);
        DrawUtils.setTextSize(mActionBtnView, 32);
        mActionBtnView.setOvalStyle(ovalStyle);
        mActionBtnView.setFillColor(bgColor);
        mActionBtnView.setHintFillColor(confirmColor);
    }

    /**
     * 展示广告操作按钮
     */
    protected void updateActionBtnView(ZZAdEntity zzAdEntity) {
        if (mActionBtnView == null) {
            return;
        }

        // An entity that disables the operation button hides the whole action container, and this
        // path expects mActionLayout to have been created along with the button. A null entity
        // skips this check and falls through with empty text.
        if (zzAdEntity != null && !zzAdEntity.isShowOperationBtn()) {
            mActionLayout.setVisibility(View.GONE);
            return;
        }

        String actionBtnText = zzAdEntity != null ? zzAdEntity.getActionBtnText() : "";

        // Empty or missing text leaves the button's current label in place rather than blanking
        // it.
        if (!TextUtils.isEmpty(actionBtnText)) {
            mActionBtnView.setText(actionBtnText);
        }
    }

    /**
     * 释放
     */
    public void onDestory() {
        // Each released reference is nulled, so a later updateActionBtnView finds no button and
        // returns early.
        ViewUtils.recycle(mCloseBtnView);
        mCloseBtnView = null;
        if (mActionBtnView != null) {
            mActionBtnView.onDestory();
            mActionBtnView = null;
        }
        if (mActionLayout != null) {
            ViewUtils.recycle(mActionLayout);
            mActionLayout = null;
        }
        mInterstitialMainView = null;
    }

}

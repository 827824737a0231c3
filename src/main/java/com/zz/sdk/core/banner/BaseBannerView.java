/*
 * Shared base of the banner style views. It is a RelativeLayout with a fixed background that keeps
 * the owning BannerMainView, creates the close button in its constructor, and builds the action
 * button when asked. Subclasses call createActionBtn during their own setup, add both buttons to
 * their layout, and call updateActionBtnView when an entity arrives. The clicks of both buttons
 * are registered with the main view. onDestory releases the buttons and clears the main view
 * reference.
 */
package com.zz.sdk.core.banner;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zz.sdk.core.common.dsp.ZZAdEntity;
import com.zz.sdk.core.common.view.CloseView;
import com.zz.sdk.core.common.view.TextBtnView;
import com.zz.sdk.framework.utils.DrawUtils;
import com.zz.sdk.framework.utils.ViewUtils;

public abstract class BaseBannerView extends RelativeLayout {

    /**
     * Holds 11 until the constructor replaces it with DrawUtils.calculateWidth(context, 11).
     */
    protected int mViewHorizontalPadding = 11;

    protected TextBtnView mTextBtnView;
    protected CloseView mCloseView;
    /**
     * Null unless a subclass sets it; updateActionBtnView then skips the padding changes.
     */
    protected LinearLayout mContentLayout;

    protected BannerMainView mBannerMainView;

    public BaseBannerView(BannerMainView mainView) {
        // mainView must not be null, because its context builds this view and it registers the
        // button clicks.
        super(mainView.getContext());

        mBannerMainView = mainView;

        mViewHorizontalPadding = DrawUtils.calculateWidth(getContext(), mViewHorizontalPadding);

        setBackgroundColor(Color.parseColor("#F0F0F0"));

        // Created here so that each subclass's initView can add mCloseView at once.
        createCloseBtn();
    }

    /**
     * Needs createActionBtn to have run, otherwise it returns at once. A null entity, or one that
     * shows the button, makes it visible, and the content's right padding reserves its width. An
     * entity that hides the button removes it, and the content's right padding then drops to the
     * standard padding.
     */
    protected void updateActionBtnView(ZZAdEntity entity) {

        if(mTextBtnView == null) {
            return;
        }

        if (entity == null || entity.isShowOperationBtn()) {
            // 显示操作按钮, 内容区域右侧为按钮留出空间
            mTextBtnView.setVisibility(View.VISIBLE);
            if(mContentLayout != null) {
                mContentLayout.setPadding(mContentLayout.getPaddingLeft(), mContentLayout.getPaddingTop(),
                        mTextBtnView.getLayoutParams().width, mContentLayout.getPaddingBottom());
            }

            // A null or empty button text keeps the current text, which is empty at first.
            String btnText = entity != null ? entity.getActionBtnText(): "";
            if (!TextUtils.isEmpty(btnText)) {
                mTextBtnView.setText(btnText);
            }

            if (mBannerMainView != null) {
                // Makes the button height follow the main view's height.
                mTextBtnView.updateHeight(mBannerMainView.getHeight());
            }
        } else {
            // 隐藏操作按钮, 内容区域右侧不再为按钮留出空间
            mTextBtnView.setVisibility(View.GONE);

            if(mContentLayout != null) {
                mContentLayout.setPadding(mContentLayout.getPaddingLeft(), mContentLayout.getPaddingTop(),
                        mViewHorizontalPadding, mContentLayout.getPaddingBottom());
            }
        }
    }

    protected View createCloseBtn() {
        // Built only once while the field is set; a later call returns the same view.
        if (mCloseView == null) {
            mCloseView = new CloseView(getContext());
            mBannerMainView.setClickCloseEvent(mCloseView);

            // A square button of scaled size 40, pinned to the top right with no margin.
            int btnSize = DrawUtils.calculateWidth(getContext(), 40);
            RelativeLayout.LayoutParams closeBtnLp = new RelativeLayout.LayoutParams(btnSize, btnSize);
            closeBtnLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            closeBtnLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

            closeBtnLp.setMargins(0, 0, 0, 0);
            mCloseView.setLayoutParams(closeBtnLp);
        }

        return mCloseView;
    }

    protected void createActionBtn(int textColor, int bgColor, int hintColor) {
        // Each call makes a new button and replaces the field, so subclasses call it once during
        // setup.
        mTextBtnView = new TextBtnView(getContext());
        mBannerMainView.setClickAdEvent(mTextBtnView, this, true);
        mTextBtnView.setTextColor(textColor);
        DrawUtils.setTextSize(mTextBtnView, 32);
        mTextBtnView.setText("");
        mTextBtnView.setBackgroundColor(bgColor);
        mTextBtnView.setHintBackgroundColor(hintColor);
    }

    public void onDestory() {

        if(mCloseView != null){
            // Both buttons are released and the fields cleared, so the buttons from createCloseBtn
            // and createActionBtn cannot be used after this.
            mCloseView.destroyDrawingCache();

            ViewUtils.recycle(mCloseView);
            mCloseView = null;
        }

        ViewUtils.recycle(mTextBtnView);
        mTextBtnView = null;

        // Once this is cleared, BannerHtmlView's link handling falls back to loading the URL in
        // place.
        mBannerMainView = null;
    }
}

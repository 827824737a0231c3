/*
 * Shows a text-only banner: a bold one-line title above a grey description of up to two lines. The
 * close button comes first in a horizontal row, and the action button is on the right. The content
 * layout's right padding equals the button's width, which keeps the text clear of the button.
 * BannerMainView creates it, calls updateView, and adds it to its item layout.
 */
package com.zz.sdk.core.banner;

import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zz.sdk.core.common.dsp.ZZAdEntity;
import com.zz.sdk.framework.utils.DrawUtils;
import com.zz.sdk.framework.utils.ViewUtils;

/**
 * Banner类型广告样式: 有文案无图标
 */
public class BannerTextView extends BaseBannerView {

    private TextView mTitleTextView;
    private TextView mDescTextView;


    public BannerTextView(BannerMainView mainView) {
        super(mainView);

        initView();
    }

    private void initView() {

        // Created first because the content padding below reads the button's width from its layout
        // params.
        createActionBtn(Color.parseColor("#FFFFFF"), Color.parseColor("#14A7F3"), Color.parseColor("#8014A7F3"));
        addView(mTextBtnView);

        mContentLayout = new LinearLayout(getContext());
        mContentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        mContentLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The initial right padding reserves the button's width. updateActionBtnView later changes
        // it depending on whether the button is shown.
        mContentLayout.setPadding(0, 0, mTextBtnView.getLayoutParams().width, 0);
        mContentLayout.setGravity(Gravity.CENTER_VERTICAL);
        // The close button sits inside the content row here, not directly in this RelativeLayout
        // as in the other styles.
        mContentLayout.addView(mCloseView);

        LinearLayout titleAndDescLayout = new LinearLayout(getContext());
        // The title and description area is registered with the main view as an ad click target.
        mBannerMainView.setClickAdEvent(titleAndDescLayout, this, false);
        titleAndDescLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // The text area gets the full standard padding on the left and half of it on the right.
        titleAndDescLayout.setPadding(mViewHorizontalPadding, 0, mViewHorizontalPadding/2, 0);
        titleAndDescLayout.setOrientation(LinearLayout.VERTICAL);
        titleAndDescLayout.setGravity(Gravity.CENTER_VERTICAL);

        mTitleTextView = new TextView(getContext());
        mTitleTextView.setMaxLines(1);
        // The title uses size 27 and the description size 22. updateView gives the description
        // size 27 when there is no title.
        DrawUtils.setTextSize(mTitleTextView, 27);
        mTitleTextView.setTextColor(Color.parseColor("#000000"));
        if(mTitleTextView.getPaint() != null){
            mTitleTextView.getPaint().setFakeBoldText(true);
        }
        titleAndDescLayout.addView(mTitleTextView);

        mDescTextView = new TextView(getContext());
        // Adds a scaled gap of 6 above the description.
        mDescTextView.setPadding(0, DrawUtils.calculateWidth(getContext(), 6), 0, 0);
        DrawUtils.setTextSize(mDescTextView, 22);
        mDescTextView.setMaxLines(2);
        mDescTextView.setTextColor(Color.parseColor("#8E8E8E"));
        titleAndDescLayout.addView(mDescTextView);

        mContentLayout.addView(titleAndDescLayout);

        addView(mContentLayout);
    }

    /**
     * Title and description are parsed as HTML. Without a title, the description takes the title's
     * size and colour; with one, both are shown in their own styles. An empty description is
     * hidden. A null entity only updates the button. Must not be called after onDestory, which
     * clears both text views.
     */
    public void updateView(ZZAdEntity mZZAdEntity) {

        updateActionBtnView(mZZAdEntity);

        if(mZZAdEntity != null) {

            // 无标题时描述文字按标题样式展示
            if(TextUtils.isEmpty(mZZAdEntity.getTitle())) {
                mTitleTextView.setVisibility(View.GONE);
                DrawUtils.setTextSize(mDescTextView, 27);
                mDescTextView.setTextColor(Color.parseColor("#000000"));
            } else {
                mTitleTextView.setVisibility(View.VISIBLE);
                DrawUtils.setTextSize(mDescTextView, 22);
                mDescTextView.setTextColor(Color.parseColor("#8E8E8E"));
                mTitleTextView.setText(Html.fromHtml(mZZAdEntity.getTitle()));
            }

            if(TextUtils.isEmpty(mZZAdEntity.getDesc())) {
                mDescTextView.setVisibility(View.GONE);
            } else {
                mDescTextView.setVisibility(View.VISIBLE);
                mDescTextView.setText(Html.fromHtml(mZZAdEntity.getDesc()));
            }
        }
    }

    @Override
    public void onDestory() {
        // The base cleanup runs first. It releases the close and action buttons and drops the main
        // view reference.
        super.onDestory();

        ViewUtils.recycle(mTitleTextView);
        mTitleTextView = null;

        ViewUtils.recycle(mDescTextView);
        mDescTextView = null;
    }
}

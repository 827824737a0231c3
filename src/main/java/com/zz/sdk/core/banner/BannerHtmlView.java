/*
 * Shows an ad whose content is a link or HTML markup in a web view that fills the banner, with the
 * close button and the action button drawn over it. BannerMainView builds it, calls updateView
 * with the ad entity, and calls onDestory from its close. The class is also the web view's
 * callback: it takes request headers from the main view's current entity, and it turns each link
 * the page opens into the main view's HTML click action. Page start, finish, progress, title and
 * error events are ignored.
 */
package com.zz.sdk.core.banner;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.zz.sdk.core.common.dsp.ZZAdEntity;
import com.zz.sdk.core.common.view.CustomWebView;
import com.zz.sdk.framework.utils.StringUtils;

import java.util.Map;

/**
 * Banner类型广告样式: HTML
 */
public class BannerHtmlView extends BaseBannerView implements CustomWebView.Callback {

    /**
     * Becomes null in onDestory, and from then on updateView returns without doing anything.
     */
    private CustomWebView mBannerHtmlView;

    public BannerHtmlView(BannerMainView mainView) {
        super(mainView);

        initView();
    }

    private void initView() {

        LinearLayout viewLayout = new LinearLayout(getContext());
        viewLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        viewLayout.setOrientation(LinearLayout.HORIZONTAL);

        mBannerHtmlView = new CustomWebView(getContext());
        // The main view receives the page's touch events.
        mBannerHtmlView.setOnTouchListener(mBannerMainView);
        mBannerHtmlView.setCallback(this);
        viewLayout.addView(mBannerHtmlView);

        addView(viewLayout);

        // Children of this RelativeLayout that are added later draw on top, so the close button
        // and the action button sit above the page.
        addView(mCloseView);

        // Must run before updateView, because updateActionBtnView returns at once while the action
        // button is missing.
        createActionBtn(Color.parseColor("#FFEC1A"), Color.parseColor("#40000000"), Color.parseColor("#80000000"));
        addView(mTextBtnView);
    }

    public void updateView(ZZAdEntity mZZAdEntity) {

        if (mBannerHtmlView == null) {
            return;
        }

        updateActionBtnView(mZZAdEntity);

        // A null entity loads an empty string as data.
        String html = (mZZAdEntity != null) ? mZZAdEntity.getHtml(): "";

        // 内容为链接时直接加载链接, 否则作为HTML数据加载
        if(StringUtils.isHttpUrl(html)) {
            mBannerHtmlView.loadUrl(html);
        } else {
            mBannerHtmlView.loadData(html);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(WebView view, String url) {
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        // Returns null when there is no main view or no entity. The result is the header map
        // passed to loadUrl in shouldOverrideUrlLoading.
        Map<String, String> headers = null;
        ZZAdEntity entity = mBannerMainView != null ? mBannerMainView.getZZAdEntity() : null;
        if (entity != null) {
            headers = entity.getWebViewReqHeaderMap();
        }
        return headers;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the web view from navigating by itself. With a main view, the URL
        // goes to it as an ad action; without one, the page loads the URL in place.
        if (mBannerMainView != null) {
            mBannerMainView.actionBtnClickForHtml(url);
        } else {
            view.loadUrl(url, getRequestHeaders());
        }
        return true;
    }

    @Override
    public void onDestory() {
        super.onDestory();

        if (mBannerHtmlView != null) {
            // The callback and touch listener are detached before the web view is destroyed.
            mBannerHtmlView.setCallback(null);
            mBannerHtmlView.setOnTouchListener(null);
            mBannerHtmlView.destroyDrawingCache();
            mBannerHtmlView.onDestroy();
            mBannerHtmlView = null;
        }
    }
}

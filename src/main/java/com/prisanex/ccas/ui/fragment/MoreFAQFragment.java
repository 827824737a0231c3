/*
 * Shows a help page in a WebView with JavaScript enabled, or a reload layout when NetworkUtils
 * reports no network. Both onActivityCreated and the reload button make that same check, then
 * either load the fixed URL or swap the WebView for the reload layout. The WebViewClient shows a
 * loading dialog when a page starts and dismisses it when the page finishes, and it also makes the
 * WebView visible again at each start.
 */
package com.prisanex.ccas.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prisanex.ccas.R;
import com.prisanex.ccas.util.NetworkUtils;

public class MoreFAQFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "MoreFAQFragment";
    // Web Views
    private WebView webView;
    private View errorLayout;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViewById(R.id.title_btn_left).setOnClickListener(this);
        findViewById(R.id.faq_reload).setOnClickListener(this);
        // Native
        errorLayout = findViewById(R.id.faq_reload_layout);
        // Hidden at first, so only one of the two views is visible once the network check below
        // has run.
        errorLayout.setVisibility(View.GONE);
        // Web Views
        webView = (WebView) findViewById(R.id.faq_web_view);
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        // 加载网页
        // 检查网络是否可用
        if (NetworkUtils.isNetworkValid()) {
            webView.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            // The same URL is loaded again by the reload button.
            webView.loadUrl("http://faq.example/help/wenti.html");
        } else {
            webView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Declared after onActivityCreated but set up during construction, so it exists before
     * setWebViewClient is called.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Called at every page start, including redirects and links followed inside the page,
            // each paired with the dismiss in onPageFinished.
            showLoadingDialog(getString(R.string.dialog_hold_on), null);
            webView.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Closes the dialog opened in onPageStarted.
            dismissLoadingDialog();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_btn_left:
                getFragmentManager().popBackStack();
                break;
            case R.id.faq_reload:
                // Reload repeats the startup check, so pressing it with no network keeps the
                // reload layout on screen.
                if (NetworkUtils.isNetworkValid()) {
                    webView.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.GONE);
                    webView.loadUrl("http://faq.example/help/wenti.html");
                } else {
                    webView.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_more_faq;
    }

    @Override
    protected String getFragmentName() {
        return TAG;
    }
}

/*
 * Shows an ad's landing page in a full-screen WebView, with a bottom bar of close, back, forward
 * and refresh buttons. onCreate needs a "url" extra and the static mZZAdEntity, builds the views
 * through initView (which calls createWebView and createOperateLayout), then calls show to load
 * the page with the entity's request headers. The WebView clients send deep links out to other
 * apps, reload the start URL with those headers, and fetch most subresources through
 * HttpURLConnection so the headers go with them. sInstance lets the static onActionReceiver close
 * the page on Home or Recents, and close and onDestroy both release the WebView and clear the
 * static entity.
 */
package com.zz.sdk.core.common.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zz.sdk.core.common.download.DownloadFileManager;
import com.zz.sdk.core.common.dsp.ZZAdEntity;
import com.zz.sdk.framework.utils.AppUtils;
import com.zz.sdk.framework.utils.DrawUtils;
import com.zz.sdk.framework.utils.LogUtils;
import com.zz.sdk.framework.utils.ReflectionUtils;
import com.zz.sdk.framework.utils.StringUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

public class DetailWebView extends Activity {
    /**
     * Set in onCreate only once the views are built, and cleared in onDestory. onActionReceiver
     * reads it from outside the activity, so it is volatile and may be null at any time.
     */
    private static volatile DetailWebView sInstance;

    /**
     * Must be set by the caller before the activity starts. onCreate finishes at once while it is
     * null, and close() and onDestroy reset it.
     */
    public static ZZAdEntity mZZAdEntity;

    /**
     * Root view. It holds the web column and the bottom bar; the bar is added second, so it is
     * pinned over the bottom of the column.
     */
    private RelativeLayout mMainLayout;

    private ProgressBar mProgressBar;

    /**
     * Bottom bar height in pixels, computed in onCreate from 90 through DrawUtils.calculateHeight
     * before initView runs. It is both the bar's height and the web column's bottom padding, so
     * the page never sits behind the bar.
     */
    private int mOperateHeight;

    private WebView mWebView;

    /**
     * URL most recently reported by onPageStarted. shouldOverrideUrlLoadingHandle compares against
     * it to spot a navigation back to the page that is loading.
     */
    private String mStartUrl;

    /**
     * Time in milliseconds at which show loaded the page; close sets it to -1.
     */
    private long mShowAdDetailTime;

    /**
     * Builds a vertical column with a thin progress bar above the WebView. That column and the
     * bottom bar both go into mMainLayout.
     */
    public void initView() {
        mMainLayout = new RelativeLayout(this);

        LinearLayout webLayout = new LinearLayout(this);
        webLayout.setOrientation(LinearLayout.VERTICAL);
        webLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Bottom padding equal to the bar height keeps the WebView's visible area above the
        // overlaid bar.
        webLayout.setPadding(0, 0, 0, mOperateHeight);

        mProgressBar = new ProgressBar(this);
        mProgressBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DrawUtils.calculateHeight(this, 6)));
        mProgressBar.setVisibility(View.GONE);
        // Clears ProgressBar's private only-indeterminate flag through reflection. Without this,
        // setIndeterminate(false) and the horizontal progress drawable would not give a 0 to 100
        // bar that onProgressChanged can fill.
        ReflectionUtils.setFieldValue(mProgressBar, "mOnlyIndeterminate", false);
        mProgressBar.setIndeterminate(false);
        mProgressBar.setProgressDrawable(getResources().getDrawable(android.R.drawable.progress_horizontal));
        mProgressBar
                .setIndeterminateDrawable(getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
        webLayout.addView(mProgressBar);

        // Must run before addView, because createWebView is what assigns mWebView.
        createWebView();
        webLayout.addView(mWebView);

        mMainLayout.addView(webLayout);
        mMainLayout.addView(createOperateLayout());
    }

    private void createWebView() {
        mWebView = new WebView(this);
        mWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // webview 设置
        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setJavaScriptEnabled(true); // 设置支持JavaScript脚本
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true); // 将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(false); // 不启用缩放
        webSettings.setBuiltInZoomControls(true); // 设置内置的缩放控件. 若为false，则该WebView不可缩放
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationDatabasePath(getFilesDir().getPath());
        // Network images start blocked so text renders first. onPageStarted blocks them again for
        // each page and onPageFinished unblocks them.
        webSettings.setBlockNetworkImage(true);

        // Below KitKat, automatic image loading stays off until onPageFinished turns it on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLoadsImagesAutomatically(true);
        } else {
            webSettings.setLoadsImagesAutomatically(false);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setPluginState(WebSettings.PluginState.ON); // 设置是否启用Plugin
        }

        // Any download the page starts, such as an APK link, is handed to DownloadFileManager with
        // the current entity. clickApkAd must run before close, because close nulls mZZAdEntity.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength) {
                DownloadFileManager.clickApkAd(DetailWebView.this, url, mZZAdEntity);
                close();
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {

            // With multiple windows enabled, a target=_blank link or window.open arrives here. A
            // throwaway WebView is handed back through the transport message; its client catches
            // the first URL it is asked to load and loads that URL in mWebView instead, so the
            // popup opens in the same page. If anything throws, the call falls back to the default
            // handling.
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                try {
                    WebView newWebView = new WebView(getApplicationContext());
                    newWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // When the shared handler does not consume the URL (not an openable
                            // deep link and not the start URL), the URL is loaded in the main
                            // view.
                            if (!shouldOverrideUrlLoadingHandle(view, url)) {
                                if (mWebView != null) {
                                    mWebView.loadUrl(url);
                                }
                                return super.shouldOverrideUrlLoading(view, url);
                            }

                            return true;
                        }
                    });

                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();

                    return true;
                } catch (Throwable e) {
                    LogUtils.printStackTrace(e);
                }

                return super.onCreateWindow(view, dialog, userGesture, resultMsg);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (mProgressBar != null) {
                    // At 100 the bar hides; any lower value shows it and sets the fill. A new page
                    // therefore makes it reappear.
                    if (newProgress == 100) {
                        mProgressBar.setVisibility(View.GONE);
                    } else {
                        if (mProgressBar.getVisibility() != View.VISIBLE) {
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                        mProgressBar.setProgress(newProgress);
                    }
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Hardware Back steps back in page history first. With no history it returns
                // false, so the activity handles Back and finishes.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mWebView.canGoBack()) {
                            mWebView.goBack();
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // Android 5.0 以上使用混合内容兼容模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Map<String, String> reqHeaderMap = getRequestHeaderMap();
                if (!TextUtils.isEmpty(url) && reqHeaderMap != null && !reqHeaderMap.isEmpty()) {
                    try {
                        String fileExt = null;
                        Uri uri = Uri.parse(url);
                        String path = uri.getPath();
                        if (!TextUtils.isEmpty(path) && path.lastIndexOf(".") >= 0) {
                            fileExt = path.substring(path.lastIndexOf(".") + 1);
                        }
                        if (TextUtils.isEmpty(fileExt) && url.lastIndexOf(".") >= 0) {
                            fileExt = url.substring(url.lastIndexOf(".") + 1);
                        }
                        if (!TextUtils.isEmpty(fileExt)) {
                            // Keeps only the leading run of letter characters. If the very first
                            // character is rejected, fileExt is left as it was.
                            char[] chars = fileExt.toCharArray();
                            StringBuffer stringBuffer = new StringBuffer();
                            for (char c : chars) {
                                if (!StringUtils.isLetter(c)) {
                                    break;
                                }
                                stringBuffer.append(c);
                            }
                            if (stringBuffer.length() > 0) {
                                fileExt = stringBuffer.toString();
                            }
                        }
                        // php、html 类型不拦截，交给 WebView 自行加载
                        if (fileExt.equalsIgnoreCase("php") || fileExt.equalsIgnoreCase("html")) {
                            LogUtils.i("DSP_HTTP", "<DSP WebView>过滤不拦截类型, WebView为请求Url[" + url + "], 文件类型[" + fileExt
                                    + "]");
                        } else {
                            String mimeType = null;
                            if (fileExt.equalsIgnoreCase("js")) {
                                mimeType = "application/x-javascript";
                            } else if (fileExt.equalsIgnoreCase("ttf")) {
                                mimeType = "application/octet-stream";
                            } else {
                                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
                            }

                            if (TextUtils.isEmpty(mimeType)) {
                                mimeType = "*/*";
                            }

                            // Fetches the resource directly, adding each header whose key and
                            // value are both non-empty. The body stream is returned with a UTF-8
                            // charset whatever the content. An error status makes getInputStream
                            // throw, and the catch then hands the request back to WebView.
                            URL loadUrl = new URL(url);
                            HttpURLConnection mConnection = (HttpURLConnection) loadUrl.openConnection();
                            Set<Map.Entry<String, String>> entrySet = reqHeaderMap.entrySet();
                            for (Map.Entry<String, String> entry : entrySet) {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                LogUtils.d("DSP_HTTP", "<DSP WebView>WebView为请求Url[" + url + "]设置请求头参数[" + mimeType + ", "
                                        + key + ">>" + value + "]");
                                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                                    mConnection.setRequestProperty(key, value);
                                }
                            }

                            return new WebResourceResponse(mimeType, "UTF-8", mConnection.getInputStream());
                        }
                    } catch (Throwable e) {
                        LogUtils.printStackTrace(e);
                    }
                }

                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A navigation the handler consumes returns true. If the handler throws, true is
                // also returned, so that navigation is dropped.
                try {
                    if (!shouldOverrideUrlLoadingHandle(view, url)) {
                        return super.shouldOverrideUrlLoading(view, url);
                    } else {
                        return true;
                    }
                } catch (Throwable e) {
                    LogUtils.e("DSP_BANNER", "<DSP点击>点击广告跳转失败.", e);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records the URL for the start-URL check in shouldOverrideUrlLoadingHandle.
                mStartUrl = url;

                if (mWebView != null) {
                    mWebView.getSettings().setBlockNetworkImage(true);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mWebView != null) {
                    // The page is done, so images are unblocked. Before KitKat, automatic image
                    // loading is also switched on here.
                    mWebView.getSettings().setBlockNetworkImage(false);
                    if (!mWebView.getSettings().getLoadsImagesAutomatically()) {
                        mWebView.getSettings().setLoadsImagesAutomatically(true);
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load, so the page stops instead of going on over the
                // failing connection.
                if (handler != null) {
                    handler.cancel();
                }
            }

        });
    }

    /**
     * Returns true when it has consumed the URL. A deep link that some installed app can open
     * starts that app and closes this page. A deep link that no app handles returns false, leaving
     * it to WebView's default handling. A URL equal to mStartUrl is reloaded here with the
     * entity's headers.
     */
    public boolean shouldOverrideUrlLoadingHandle(WebView view, String url) {
        try {
            // 针对DeepLink, 直接跳转打开
            if (mWebView != null && StringUtils.isDeepLink(url)) {
                Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (AppUtils.deviceCanHandleIntent(mWebView.getContext(), deepLinkIntent)) {
                    try {
                        // The target app is started in a new task, so it does not open inside this
                        // activity's task.
                        deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mWebView.getContext().startActivity(deepLinkIntent);

                        // Once the deep link has opened, the ad page closes instead of staying
                        // behind the target app.
                        close();
                        return true;
                    } catch (Throwable e) {
                        LogUtils.e("DSP_BANNER", "<DSP点击>点击广告DeepLink跳转失败.", e);
                    }
                }

                return false;
            } else if (!TextUtils.isEmpty(mStartUrl) && mStartUrl.equals(url)) {
                view.loadUrl(url, getRequestHeaderMap());
                return true;
            }
        } catch (Throwable e) {
            LogUtils.e("DSP_BANNER", "<DSP点击>点击广告跳转失败.", e);
        }

        return false;
    }

    /**
     * Builds the bottom bar, pinned to the parent's bottom-left at mOperateHeight tall. It holds
     * four weight-1 buttons of equal width: close, back, forward and refresh.
     */
    private LinearLayout createOperateLayout() {
        LinearLayout operateLayout = new LinearLayout(this);
        operateLayout.setBackgroundColor(Color.parseColor("#FCFCFC"));
        RelativeLayout.LayoutParams operateParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                mOperateHeight);
        operateParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        operateParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        operateParams.setMargins(0, 0, 0, 0);
        operateLayout.setLayoutParams(operateParams);
        operateLayout.setOrientation(LinearLayout.HORIZONTAL);

        HighlightTextView mCloseView = new HighlightTextView(this);
        mCloseView.setGravity(Gravity.CENTER);
        mCloseView.setText("关闭");
        DrawUtils.setTextSize(mCloseView, 30);
        mCloseView.setTextColor(Color.parseColor("#000000"), Color.parseColor("#FF8000"));
        mCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        operateLayout.addView(mCloseView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1));

        HighlightTextView mBackView = new HighlightTextView(this);
        mBackView.setGravity(Gravity.CENTER);
        mBackView.setText("后退");
        DrawUtils.setTextSize(mBackView, 30);
        mBackView.setTextColor(Color.parseColor("#000000"), Color.parseColor("#FF8000"));
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike hardware Back, this button only steps back in page history and never
                // finishes the activity.
                if (mWebView != null) {
                    mWebView.goBack();
                }
            }
        });
        operateLayout.addView(mBackView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1));

        HighlightTextView mForwardView = new HighlightTextView(this);
        mForwardView.setGravity(Gravity.CENTER);
        mForwardView.setText("前进");
        DrawUtils.setTextSize(mForwardView, 30);
        mForwardView.setTextColor(Color.parseColor("#000000"), Color.parseColor("#FF8000"));
        mForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView != null) {
                    mWebView.goForward();
                }
            }
        });
        operateLayout.addView(mForwardView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1));

        HighlightTextView mRefreshView = new HighlightTextView(this);
        mRefreshView.setGravity(Gravity.CENTER);
        mRefreshView.setText("刷新");
        DrawUtils.setTextSize(mRefreshView, 30);
        mRefreshView.setTextColor(Color.parseColor("#000000"), Color.parseColor("#FF8000"));
        mRefreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView != null) {
                    mWebView.reload();
                }
            }
        });
        operateLayout.addView(mRefreshView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1));

        return operateLayout;
    }

    /**
     * Does nothing unless url is non-empty and the views exist. An HTTP URL loads with the
     * entity's headers; any other string is treated as raw HTML and loaded under about:blank. The
     * entity and time are recorded only if loading did not throw. From onCreate the entity passed
     * in is mZZAdEntity itself.
     */
    public void show(String url, ZZAdEntity zzAdEntity) {
        if (!TextUtils.isEmpty(url) && mMainLayout != null && mWebView != null) {
            try {
                if (StringUtils.isHttpUrl(url)) {
                    mWebView.loadUrl(url, getRequestHeaderMap());
                } else {
                    mWebView.loadDataWithBaseURL("about:blank", url, "text/html", "utf-8", null);
                }

                mZZAdEntity = zzAdEntity;
                mShowAdDetailTime = System.currentTimeMillis();
            } catch (Throwable e) {
                LogUtils.printStackTrace(e);
            }
        }
    }

    /**
     * Returns the entity's header map, or null when there is no entity. With null,
     * shouldInterceptRequest skips its own fetching.
     */
    public Map<String, String> getRequestHeaderMap() {
        if (mZZAdEntity != null) {
            return mZZAdEntity.getWebViewReqHeaderMap();
        }

        return null;
    }

    /**
     * Finishes the activity, then clears the entity and releases the views right away rather than
     * waiting for onDestroy. When onDestroy runs later, the fields it checks are already null.
     */
    private void close() {
        mShowAdDetailTime = -1;
        finish();
        mZZAdEntity = null;
        onDestory();
    }

    /**
     * Clears sInstance first so onActionReceiver cannot reach a page being released. Loading
     * about:blank stops the current page before the WebView is destroyed. The null checks mean a
     * second call does nothing beyond clearing sInstance.
     */
    public void onDestory() {
        sInstance = null;
        if (mProgressBar != null) {
            mProgressBar.clearAnimation();
            mProgressBar.clearFocus();
            mProgressBar = null;
        }

        if (mWebView != null) {
            mWebView.removeAllViews();
            mWebView.loadUrl("about:blank");
            mWebView.freeMemory();
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.destroy();
            mWebView.clearAnimation();
            mWebView.clearDisappearingChildren();
            mWebView.removeAllViews();
            mWebView = null;
        }

        if (mMainLayout != null) {
            mMainLayout.removeAllViews();
            mMainLayout.clearAnimation();
            mMainLayout = null;
        }
    }

    /**
     * Also reached when Back finishes the page, so its WebView is released then too.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mZZAdEntity = null;
        onDestory();
    }

    /**
     * Static hook for a BroadcastReceiver. It closes the shown page when a close-system-dialogs
     * broadcast gives homekey or recentapps as its reason, and ignores every other action and
     * reason.
     */
    public static void onActionReceiver(BroadcastReceiver broadcastReceiver, Intent intent) {
        if (sInstance == null) {
            return;
        }
        // Starting from an empty string means a null intent matches no action; calling equals on
        // the constant also handles a null action.
        String action = "";
        if (intent != null) {
            action = intent.getAction();
        }
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            String reason = intent.getStringExtra("reason");
            if ("homekey".equals(reason) || "recentapps".equals(reason)) {
                // Checked again because the volatile field can be cleared by onDestory between the
                // first check and this call.
                if (sInstance != null) {
                    sInstance.close();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here: mOperateHeight before initView, setContentView after it, and
        // sInstance only once the views exist.
        String url = getIntent().getStringExtra("url");
        // Without a URL or a preset entity the activity finishes at once and builds nothing.
        if (url == null || TextUtils.isEmpty(url) || mZZAdEntity == null) {
            finish();
        } else {
            mOperateHeight = DrawUtils.calculateHeight(this, 90);
            initView();
            setContentView(mMainLayout);
            sInstance = this;
            show(url, mZZAdEntity);
        }
    }
}

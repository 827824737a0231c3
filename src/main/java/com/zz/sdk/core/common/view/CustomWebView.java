/*
 * Wraps WebView with fixed settings and sends page events to an optional Callback. When that
 * Callback returns non-empty request headers, sub-resources are fetched here over
 * HttpURLConnection so the headers can be added. Popups opened by script get one temporary
 * WebView, and links followed in it load back in this view unless the Callback handles them.
 * Network images are blocked when a page starts and released when it finishes. onDestroy clears
 * cookies, cache and the popup view, then always destroys the view.
 */
package com.zz.sdk.core.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zz.sdk.framework.utils.LogUtils;
import com.zz.sdk.framework.utils.StringUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class CustomWebView extends WebView {

    /**
     * May be null; every use is null-checked, and onDestroy sets it to null.
     */
    private Callback mCallback;
    // 脚本打开新窗口时的临时WebView
    private WebView mTempWebView;
    // 错误页面
    protected boolean mIsInErrorPage;

    /**
     * Every method runs on WebView client callbacks; getRequestHeaders is asked for each
     * intercepted request.
     */
    public interface Callback {

        /**
         * 获取Webview请求时是否需要添加请求参数.
         *
         * @return {@link Map} 需要Webview添加的请求参数.
         */
        Map<String, String> getRequestHeaders();

        /**
         * 当开始加载页面时触发回调.
         *
         * @param view    WebView.
         * @param url     加载的页面url.
         * @param favicon 页面icon.
         * @see {@link #onPageFinished(WebView, String)}
         */
        void onPageStarted(WebView view, String url, Bitmap favicon);

        /**
         * 当页面加载完毕后触发回调.
         *
         * @param view WebView.
         * @param url  加载的页面url.
         * @see {@link #onPageStarted(WebView, String, Bitmap)}
         */
        void onPageFinished(WebView view, String url);

        /**
         * 当进度发生变化时触发回调.
         *
         * @param view        WebView.
         * @param newProgress 加载进度.
         */
        void onProgressChanged(WebView view, int newProgress);

        /**
         * 当标题发生变化时触发回调.
         *
         * @param view  WebView.
         * @param title 页面标题.
         */
        void onReceivedTitle(WebView view, String title);

        /**
         * 当加载错误时触发回调.
         *
         * @param view        WebView.
         * @param errorCode   错误码.
         * @param description 描述.
         * @param failingUrl  错误的页面url.
         */
        void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

        /**
         * 重定向回调.
         *
         * @param view WebView.
         * @param url  跳转地址.
         * @return 是否拦截.
         */
        boolean shouldOverrideUrlLoading(WebView view, String url);
    }

    public CustomWebView(Context context) {
        this(context, null);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * init runs before setWebSetting, so the OUTSIDE_OVERLAY scrollbar style set in setWebSetting
     * replaces the INSIDE_OVERLAY one set in init.
     */
    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        setWebSetting();
    }

    public void init() {
        // Fills the parent in both directions.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        requestFocus();
    }

    private void setWebSetting() {
        WebSettings setting = getSettings();
        setting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // 能够通过js打开新的页面
        setting.setJavaScriptEnabled(true);
        setting.setSupportMultipleWindows(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        // 设置自适应屏幕
        setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // 使得视图具有更好的可读性
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        // 开启DOM Storage缓存
        setting.setDomStorageEnabled(true);
        // 隐藏缩放控件
        setting.setSupportZoom(false);
        setting.setBuiltInZoomControls(true);
        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // 容许Geolocation
        setting.setGeolocationEnabled(true);
        // 设置可访问文件
        setting.setAllowFileAccess(true);
        // 默认开启缓存
        setting.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 默认开启App缓存(8M)
        setting.setAppCacheEnabled(true);
        setting.setAppCacheMaxSize(8 * 1024 * 1024);
        // 开启数据库
        setting.setDatabaseEnabled(true);
        // Geolocation data is stored under the app's files directory.
        setting.setGeolocationDatabasePath(getContext().getFilesDir().getPath());

        // 阻塞网络图片, 基于onPagerXX()
        setting.setBlockNetworkImage(true);
        // Before KITKAT, automatic image loading starts off and onPageFinished turns it on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setting.setLoadsImagesAutomatically(true);
        } else {
            setting.setLoadsImagesAutomatically(false);
        }

        // Plugins are enabled only on releases below JELLY_BEAN_MR2.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setting.setPluginState(WebSettings.PluginState.ON);// Web使用插件
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 新版本特性，处理https请求的时候关于加载http图片的问题
            setting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // 设置WebChromeClient对象
        setWebChromeClient(new MyWebChromeClient());
        // 设置WebViewClient对象
        setWebViewClient(new MyWebViewClient());
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * 加载APK中分Assets资源.
     *
     * @param url Assets资源路径.
     */
    public void loadAssetUrl(String url) {
        loadUrl("file:///android_asset/" + url);
    }

    /**
     * 加载SD上的资源.
     *
     * @param path SD上的资源路径.
     */
    public void loadSDUrl(String path) {
        loadUrl("content://" + path);
    }

    /**
     * 加载网络地址.
     *
     * @param url 网络地址.
     */
    public void loadNetworkUrl(String url) {
        loadUrl(url);
    }

    /**
     * 加载HTML数据.
     *
     * @param data HTML内容.
     */
    public void loadData(String data) {
        // The about:blank base URL means relative links in the data have no real origin to resolve
        // against.
        loadDataWithBaseURL("about:blank", data, "text/html", "utf-8", null);
    }

    /**
     * 是否滑动到底部.
     *
     * @return 是.
     */
    public boolean isScrollBottom() {
        // Content height is scaled to screen pixels before the compare: content 1000 at scale 1.5
        // gives 1500, and with a height of 800 and scrollY 696 the gap is 4, so this returns true.
        return getContentHeight() * getScale() -
                (getHeight() + getScrollY()) <= 5;
    }

    /**
     * 清除WebView缓存数据.
     */
    public void clearCache() {
        try {
            clearCache(true);
            clearHistory();
        } catch (Exception ignored) {
        }
    }

    /**
     * 清除WebView浏览器Cookie.
     */
    public void clearCookie() {
        try {
            CookieSyncManager.createInstance(getContext());
            CookieSyncManager.getInstance().startSync();
            // Removes only session cookies, and any exception is swallowed.
            CookieManager.getInstance().removeSessionCookie();
        } catch (Exception ignored) {
        }
    }

    /**
     * 销毁前的资源释放.
     */
    public void onDestroy() {
        // Steps run in order and stop at the first throw, which is logged.
        try {
            removeAllViews();
            clearCookie();
            clearCache();
            loadUrl("about:blank");
            freeMemory();
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            setCallback(null);
            if (mTempWebView != null) {
                mTempWebView.destroy();
            }
        } catch (Throwable e) {
            LogUtils.printStackTrace(e);
        } finally {
            // In finally, so destroy runs even if an earlier cleanup step fails.
            destroy();
        }
    }

    private class MyWebChromeClient extends WebChromeClient {

        /**
         * Only one popup WebView is kept, and opening a new one destroys the previous one.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            if (mTempWebView != null) {
                mTempWebView.destroy();
            }
            WebView tempWebView = mTempWebView = new WebView(getContext());
            tempWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (mCallback != null) {
                        return mCallback.shouldOverrideUrlLoading(view, url);
                    }

                    // Without a Callback, links in the popup load in this CustomWebView, not in
                    // the popup.
                    loadUrl(url);
                    return true;
                }
            });

            // Handing the new view back through the message's transport is what lets the script's
            // window open.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(tempWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mCallback != null) {
                mCallback.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (mCallback != null) {
                mCallback.onReceivedTitle(view, title);
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            // The prompt is always answered by denying location, and the answer is not retained.
            if (callback != null) {
                // 不经用户同意不授予定位权限
                callback.invoke(origin, false, false);
            }
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Headers are fetched for every request, so the Callback decides per request whether
            // interception happens.
            Map<String, String> mHeaders = null;
            if (mCallback != null) {
                mHeaders = mCallback.getRequestHeaders();
            }
            // 需要添加请求头时, 自行发起请求.
            if (!TextUtils.isEmpty(url) && mHeaders != null && !mHeaders.isEmpty()) {
                // Any failure in the steps below is logged, and the request then falls back to the
                // default WebView loading.
                try {
                    String mimeType;
                    final Uri mRequestUri = Uri.parse(url);
                    String path = mRequestUri.getPath();
                    String fileExt = null;
                    // The extension is taken first from the URI path, and only when that gives
                    // none, from after the last dot of the whole URL.
                    if (!TextUtils.isEmpty(path) && path.lastIndexOf(".") >= 0) {
                        fileExt = path.substring(path.lastIndexOf(".") + 1);
                    }
                    if (TextUtils.isEmpty(fileExt)) {
                        int index = url.lastIndexOf(".");
                        if (index >= 0) {
                            fileExt = url.substring(index + 1);
                        }
                    }
                    // Keeps the leading run of characters StringUtils.isLetter accepts, so
                    // trailing characters after the extension are cut off.
                    if (!TextUtils.isEmpty(fileExt)) {
                        char[] c = fileExt.toCharArray();
                        StringBuffer mBuffer = new StringBuffer();
                        for (char ch : c) {
                            if (!StringUtils.isLetter(ch)) {
                                break;
                            }
                            mBuffer.append(String.valueOf(ch));
                        }
                        if (mBuffer.length() > 0) {
                            fileExt = mBuffer.toString();
                        }
                    }
                    // php and html requests go through the default loader, without the extra
                    // headers.
                    if (fileExt.equalsIgnoreCase("php") || fileExt.equalsIgnoreCase("html")) {
                        LogUtils.i("DSP_HTTP",
                                "<DSP WebView>过滤不拦截类型, WebView为请求Url["
                                        + url + "], 文件类型["
                                        + fileExt + "]");
                        return super.shouldInterceptRequest(view, url);
                    }else if (fileExt.equalsIgnoreCase("js")) {
                        // For example, a path "/a/lib.js" gives extension "js" and this MIME type.
                        mimeType = "application/x-javascript";
                    } else if(fileExt.equalsIgnoreCase("ttf")){
                    	mimeType = "application/octet-stream";
                    }else {
                        mimeType = MimeTypeMap.getSingleton().
                                getMimeTypeFromExtension(fileExt);
                    }
                    // An extension MimeTypeMap doesn't know ends up here as a generic type.
                    if (TextUtils.isEmpty(mimeType)) {
                        mimeType = "*/*";
                    }
                    HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
                    Iterator<Map.Entry<String, String>> iterator = mHeaders.entrySet().iterator();
                    for (; iterator.hasNext(); ) {
                        Map.Entry<String, String> entry = iterator.next();
                        String key = entry.getKey();
                        String value = entry.getValue();
                        LogUtils.d("DSP_HTTP",
                                "<DSP WebView>WebView为请求Url["+url+"]设置请求头参数["
                                        + "" + mimeType + "" + ", "
                                        + key + ">>" + value + "]");
                        // Entries with an empty key or value are logged but not sent.
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                            conn.setRequestProperty(key, value);
                        }
                    }
                    // Every fetched body is labelled UTF-8, whatever the server sends.
                    return new WebResourceResponse(mimeType, "UTF-8", conn.getInputStream());
                } catch (Throwable e) {
                    LogUtils.printStackTrace(e);
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // The Callback's answer decides; without one the URL loads in the same view and
                // true is returned.
                if (mCallback != null) {
                    return mCallback.shouldOverrideUrlLoading(view, url);
                }

                view.loadUrl(url);
                return true;
            } catch (Throwable e) {
                LogUtils.e("DSP_BANNER", "<DSP点击>点击跳转失败.", e);
            }
            // Also returns true after an exception, so WebView never handles the URL itself on
            // this path.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A new page clears the error flag that onReceivedError sets.
            mIsInErrorPage = false;
            // On KITKAT and later, network images wait until onPageFinished; on older releases
            // they load at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getSettings().setBlockNetworkImage(true);
            } else {
                getSettings().setBlockNetworkImage(false);
            }
            if (mCallback != null) {
                mCallback.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Lifts the image block and, on older releases, turns on the automatic image loading
            // switched off in setWebSetting.
            getSettings().setBlockNetworkImage(false);
            if (!getSettings().getLoadsImagesAutomatically()) {
                getSettings().setLoadsImagesAutomatically(true);
            }
            if (mCallback != null) {
                mCallback.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Loading stops before mIsInErrorPage is set, and the flag is readable by subclasses.
            stopLoading();
            mIsInErrorPage = true;
            if (mCallback != null) {
                mCallback.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书校验失败时不继续加载
            if (handler != null) {
                // Any certificate error cancels the load; nothing is reported to the Callback.
                handler.cancel();
            }
        }
    }
}

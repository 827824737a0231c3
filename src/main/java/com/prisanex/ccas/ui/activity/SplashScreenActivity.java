/*
 * Shows a full-screen splash that closes itself, optionally showing a splash ad from one of two ad
 * sources in between. onCreate registers a close receiver, starts a background lookup of the
 * public IP, copies the device WebView user agent into UA, builds the layout and starts a
 * six-second fallback timer. Each onResume starts a one-second skip countdown that updates the
 * skip label, and its first tick may request an ad. The countdown, the fallback timer, the close
 * broadcast and ad dismissal all end in jumpNextActivity, which isToMain limits to one finish.
 * isOnPause freezes both timers while the activity is not in front.
 */
package com.prisanex.ccas.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dbs.DspShowManager;
import com.dbs.Logger;
import com.dbs.RequestManager;
import com.dbs.ScreenOnView;
import com.dbs.ShareprefereUtil;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.prisanex.ccas.R;
import com.zz.sdk.core.DspAdApi;
import com.zz.sdk.core.DspAdManager;
import com.zz.sdk.core.common.Constants;
import com.zz.sdk.core.common.dsp.ZZAdEntity;
import com.zz.sdk.core.common.http.ZZHttpParameUtils;
import com.zz.sdk.core.common.http.ZZHttpRequestUtils;
import com.zz.sdk.framework.thread.ThreadExecutorProxy;
import com.zz.sdk.framework.utils.DeviceUtils;
import com.zz.sdk.framework.utils.LogUtils;
import com.zz.sdk.framework.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the results of RequestManager ad requests through onSuccess and onFail.
 */
public class SplashScreenActivity extends Activity implements View.OnClickListener, DspAdApi.ICallback {

    /**
     * Set as the result in onCreate, so a caller that used startActivityForResult gets 1109
     * whenever the splash finishes.
     */
    public static final int RESULT_CODE = 1109;
    private ScreenOnView contentView;
    private RelativeLayout container;
    /**
     * The first countdown tick turns 6 into 5, which triggers the ad request; the tick that
     * reaches 0 closes the splash, about six seconds after resume.
     */
    private int skipSeconds = 6;
    /**
     * Set by onPause and onStop and cleared by onResume; ticks of either timer that run while it
     * is set do nothing.
     */
    boolean isOnPause = false;
    /**
     * The fallback timer counts 6 down to 0 at one tick per second from onCreate.
     */
    int timeoutSeconds = 6;
    /**
     * Set once the splash has finished, so further calls to jumpNextActivity do nothing and the
     * fallback timer stops rescheduling.
     */
    boolean isToMain = false;

    /**
     * Holds this default until onCreate replaces it with the user agent of the device WebView.
     */
    public static String UA = "Mozilla/5.0 (Linux; Android 6.0.1; Nexus 4 Build/MOB31K; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/51.0.2704.106 Mobile Safari/537.36";
    public static final String APPID = "YOUR_GDT_APP_ID";
    public static final String AD_ID = "YOUR_GDT_SPLASH_POS_ID";

    private RelativeLayout rootView;
    ImageView imgBg;
    LinearLayout ll_bottom_pra;

    /**
     * Starts as the local host IP and is replaced by the "ip" field if the request in getIP
     * succeeds.
     */
    public static String IP = DeviceUtils.getHostIP();


    /**
     * Runs on the main thread, so onSuccess can reveal the ad views from whatever thread calls it.
     */
    Handler jumpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(rootView!=null){
                rootView.setVisibility(View.VISIBLE);
                container.setBackgroundColor(getResources().getColor(R.color.white));
            }
        }
    };
    /**
     * Static reference to the most recently created instance, set in onCreate and cleared when it
     * is destroyed.
     */
    public static SplashScreenActivity splashScreenActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Registered before super.onCreate; this works because closerReceiver is a field that
        // already exists at construction.
        closeReceiver();

        changeRequestPackage();
        splashScreenActivity = this;
        getIP();
        // A throwaway WebView is created only to read its user agent, then destroyed so it holds
        // no resources.
        WebView webView = new WebView(this);
        UA = webView.getSettings().getUserAgentString();
        webView.destroy();
        super.onCreate(savedInstanceState);

        setMainView();

        // Started here rather than in onResume, so only one fallback chain exists per instance.
        timeOut();
        DspAdApi.onPolling();
        setResult(RESULT_CODE);


    }

    private void changeRequestPackage() {
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            // Reads the "xxpad_screen" meta-data of the application entry into the SDK constant;
            // an absent key stores null.
            Constants.SDK_PLUGIN_PACKAGENAME = appInfo.metaData.getString("xxpad_screen");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    private void setMainView() {
        RelativeLayout mainLayout = new RelativeLayout(this);
        // Children are stacked in add order: the bottom bar, then rootView with the splash image,
        // then llContent holding the ScreenOnView on top.
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams paramsBottom = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        View viewBottom = LayoutInflater.from(this).inflate(R.layout.view_splash_bottom, null);
        ll_bottom_pra = viewBottom.findViewById(R.id.ll_bottom_pra);
        paramsBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        viewBottom.setLayoutParams(paramsBottom);

        rootView = new RelativeLayout(this);
        rootView.setBackgroundColor(Color.WHITE);

        imgBg = new ImageView(this);
        imgBg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        RelativeLayout.LayoutParams paramsImg = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imgBg.setLayoutParams(paramsImg);


        imgBg.setImageResource(R.drawable.splash);
        rootView.addView(imgBg);

        RelativeLayout.LayoutParams paramsRoot = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(paramsRoot);
        // The rule is added after setLayoutParams but still applies, because rootView holds this
        // same params object.
        paramsRoot.addRule(RelativeLayout.ABOVE, R.id.splash_bottom);

        LinearLayout llContent = new LinearLayout(this);
        RelativeLayout.LayoutParams paramsContent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        paramsContent.addRule(RelativeLayout.ABOVE, ll_bottom_pra.getId());

        llContent.setLayoutParams(paramsContent);
        contentView = new ScreenOnView(this);
        llContent.addView(contentView);

        mainLayout.addView(viewBottom);
        mainLayout.addView(rootView);
        mainLayout.addView(llContent);

        setContentView(mainLayout);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before starting a chain, so its first tick is not dropped as paused. A tick still
        // pending from before the pause is dropped, so only one chain counts down.
        isOnPause = false;
        skipHandler.removeCallbacksAndMessages(null);
        try {
            if (!isOnPause) {
                autoMainScreen();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isOnPause = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnPause = true;
    }

    private final Handler skipHandler = new Handler();

    // Skip countdown, ticking once per second; the splash ad is requested on the first tick
    private void autoMainScreen() {
        skipHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // A tick that runs while paused neither counts nor reschedules, so its chain ends
                // and the next onResume starts a new one.
                if (!isOnPause) {
                    skipSeconds--;
                    if (skipSeconds <= 0) {
                        jumpNextActivity();
                    } else {
                        try {
                            contentView.getSkipTxt().setText("跳过" + skipSeconds + "秒");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Rescheduled before the ad logic, so an early return below does not stop
                        // the countdown.
                        autoMainScreen();

                        // True only on the first tick of a chain (6 to 5), unless a previous chain
                        // already lowered the count.
                        if (skipSeconds == 5) {

                            // If the manager refuses a splash ad for type 3, no ad is requested
                            // and the countdown simply runs out.
                            if (!DspShowManager.getInstance(SplashScreenActivity.this).show(3)) {
                                return;
                            }

                            int gdtCount = ShareprefereUtil.getInstance(SplashScreenActivity.this).getData(DspShowManager.KEY_OPTIONG_GDT, 0);
                            int iadCount = ShareprefereUtil.getInstance(SplashScreenActivity.this).getData(DspShowManager.KEY_OPTIONG_IAD, 0);

                            // The first source is used while its stored count is below 2, else the
                            // second while its count is below 3, else no ad; for example gdt 2 and
                            // iad 1 picks requestAd.
                            if (gdtCount < 2 ) {
                                DspShowManager.current_option_type = DspShowManager.OPTIONG_GDT;
                                Logger.e("开始请求开屏广告[GDT]");
                                gdtAD();
                            } else if(iadCount  < 3){
                                DspShowManager.current_option_type = DspShowManager.OPTIONG_IAD;
                                Logger.e("开始请求开屏广告[IAD]");
                                requestAd();
                            }

                        }
                    }
                }



            }
        }, 1000);
    }


    /**
     * Only finishes this activity and starts no other; canUpload is turned off first.
     */
    private void jumpNextActivity() {
        try {
            if (!isToMain) {
                DspAdManager.getInstance();
                DspAdManager.canUpload = false;

                finish();
                isToMain = true;
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses are consumed, so the splash cannot be left with the back key.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static Drawable getDrawableByAssets(Context context, String fileNameOfAssets) {

        Bitmap bitmap = getAssetsBitmap(context, fileNameOfAssets);
        Drawable drawable;
        // ".9." must appear after the first character; for "btn.9.png" the chunk is checked, and
        // only a valid chunk yields a NinePatchDrawable with empty padding.
        if (fileNameOfAssets.indexOf(".9.") > 0) {
            byte[] chunk = bitmap.getNinePatchChunk();
            boolean result = NinePatch.isNinePatchChunk(chunk);
            if (result) {
                drawable = new NinePatchDrawable(context.getResources(), bitmap, chunk, new Rect(), fileNameOfAssets);
            } else {
                drawable = new BitmapDrawable(context.getResources(), bitmap);
            }
        } else {
            drawable = new BitmapDrawable(context.getResources(), bitmap);
        }

        return drawable;
    }

    /**
     * Returns null for a null context or name, or when the asset cannot be opened.
     */
    public static Bitmap getAssetsBitmap(Context ctx, String fileNameOfAssets) {
        if (ctx == null) {
            return null;
        }
        if (fileNameOfAssets == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            InputStream istr = ctx.getResources().getAssets().open(fileNameOfAssets);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public void requestAd() {
        // Created here, so container is null until the first requestAd.
        container = new RelativeLayout(this);

        container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        rootView.addView(container);
        // The result arrives through onSuccess or onFail of this activity, with the ad views
        // placed inside container.
        RequestManager.commonRequest(3, container, this);

    }


    // Fallback timer that closes the splash even if no ad finishes it
    public void timeOut() {

        // Each tick posts the next one; a tick that runs while paused ends the chain, and nothing
        // but onCreate starts a new one.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!isOnPause) {
                    timeoutSeconds--;
                    if (timeoutSeconds <= 0) {
                        jumpNextActivity();
                    } else {
                        if (!isToMain) {
                            timeOut();

                        }
                    }
                }
            }
        }, 1000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points to this instance, so a newer splash
        // is not cleared.
        if (splashScreenActivity == this) {
            splashScreenActivity = null;
        }
        try {
            // Wrapped because unregisterReceiver throws if the receiver is not registered.
            unregisterReceiver(closerReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    BroadcastReceiver closerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with INTER_VIEW_CLOSE_ACTION closes the splash.
            jumpNextActivity();
        }
    };

    @Override
    public void onSuccess(String s, Bundle bundle) {
        if (bundle != null) {
            ZZAdEntity adEntity = (ZZAdEntity) bundle.getSerializable("zzAdEntity");
            // Only entities with DSP type 3 reveal rootView; other types leave the splash image
            // showing.
            if (null != adEntity && adEntity.getDspType() == 3) {
                Logger.e("<展示开屏>" + " 广告: " + " " + " getDspType:" + adEntity.getDspType());
                jumpHandler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    public void onFail(String s, Bundle bundle) {

    }



    /**
     * On a background thread, posts device identifiers and a fixed version string over HTTPS to
     * the config endpoint. Only the "ip" field of a JSONObject response is kept, in IP.
     */
    public void getIP() {
        ThreadExecutorProxy.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("imei", ZZHttpParameUtils.getIMEI(SplashScreenActivity.this));
                    jsonObject.put("imsi", ZZHttpParameUtils.getIMSI(SplashScreenActivity.this));
                    jsonObject.put("mid", ZZHttpParameUtils.getMId(SplashScreenActivity.this));
                    jsonObject.put("appid", ZZHttpParameUtils.getAppId(SplashScreenActivity.this));
                    jsonObject.put("version", "2.3.9");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The body is built even if a put failed, so fields may be missing.
                String param = StringUtils.toString(jsonObject);
                LogUtils.i("DSP_CONFIG", "<DSP配置>DSP配置信息请求链接[https://config.example/domain/domainConfig.do], 参数::->" + param);
                ZZHttpRequestUtils.sendAGHttpRequestForPost(SplashScreenActivity.this, null, "https://config.example/domain/domainConfig.do",
                        param, new ZZHttpRequestUtils.HttpRequestCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                // Non-JSONObject results are ignored; a response without "ip" sets
                                // IP to an empty string, because optString returns "" for a
                                // missing key.
                                if (null != result && result instanceof JSONObject) {
                                    try {
                                        IP = ((JSONObject) result).optString("ip");
                                        Logger.e("[配置公网IP onSuccess] " + " " + IP);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailed(Object object) {
                                Logger.e("[配置公网IP onFailed] " + " " + object);
                            }

                            @Override
                            public void onException(String object) {
                                Logger.e("[配置公网IP onException] " + " " + object);

                            }
                        });
            }
        });
    }


    /**
     * Broadcast with this action to close any running splash.
     */
    public static String INTER_VIEW_CLOSE_ACTION = "com.action.CLOSE_INTER_VIEW";

    public void closeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(INTER_VIEW_CLOSE_ACTION);
        registerReceiver(closerReceiver, filter);
    }

    public void gdtAD(){
        // The ad is shown inside rootView, over the splash image.
        new SplashAD(this, rootView, APPID, AD_ID, new SplashADListener() {
            @Override
            public void onADDismissed() {
                jumpNextActivity();
            }

            @Override
            public void onNoAD(AdError adError) {
                // No ad is only logged, so the countdown and fallback timer close the splash.
                Logger.e("[GDT_ERRROR  code：" + adError.getErrorCode()+"]  "+ adError.getErrorMsg());
            }

            @Override
            public void onADPresent() {
                // Counts the shown ad in the DspShowManager counters, passing the option type set
                // just before the request.
                DspShowManager.getInstance(SplashScreenActivity.this).addSplashCount();
                DspShowManager.getInstance(SplashScreenActivity.this).addSplashOptionCount(DspShowManager.current_option_type);
            }

            @Override
            public void onADClicked() {
            }

            @Override
            public void onADTick(long l) {
            }

            @Override
            public void onADExposure() {
            }
        });
    }
}

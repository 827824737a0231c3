/*
 * Runs the main screen: a left menu drawer, a body fragment, title buttons, a double back press to
 * quit, and banner or interstitial ads. On a fresh start, init shows the introduction once, starts
 * the splash screen for a result, starts the wallpaper service, adds the menu and body fragments
 * and reports the app start on a pool thread. When the splash screen returns its result code,
 * showAd requests one kind of ad. A successful interstitial result makes the overlay ll_interParam
 * visible through a main-thread Handler. The close button, or a broadcast of
 * INTER_VIEW_CLOSE_ACTION, hides the overlay again. Both broadcast receivers are registered in
 * init and unregistered in onDestroy.
 */
package com.prisanex.ccas.ui.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dbs.DspShowManager;
import com.dbs.Logger;
import com.dbs.RequestManager;
import com.dbs.ShareprefereUtil;
import com.prisanex.ccas.R;
import com.prisanex.ccas.model.dao.SystemDAO;
import com.prisanex.ccas.service.WallpaperService;
import com.prisanex.ccas.ui.fragment.MainBodyFragment;
import com.prisanex.ccas.ui.fragment.MainMenuFragment;
import com.prisanex.ccas.ui.fragment.WallpaperDataFragment;
import com.prisanex.ccas.util.BitmapLoader;
import com.prisanex.ccas.util.LOG;
import com.prisanex.ccas.util.MobclickAgentUtils;
import com.prisanex.ccas.util.SystemUtils;
import com.prisanex.ccas.util.ThreadPool;
import com.zz.sdk.core.DspAdApi;
import com.zz.sdk.core.common.dsp.ZZAdEntity;
import com.zz.sdk.core.common.view.CloseView;
import com.zz.sdk.framework.utils.DrawUtils;

public class MainActivity extends BaseActivity implements View.OnClickListener, DspAdApi.ICallback {

    public static final String TAG = "MainActivity";
    private DrawerLayout drawerLayout;
    private ImageView btnLeft;
    RelativeLayout ll_bannerAd;
    RelativeLayout ll_interAd;
    RelativeLayout ll_interParam;
    TextView txt_close;
    public int dsp_type = -1;
    RelativeLayout ll_adMainContain;
    /**
     * Broadcasting this action reaches closerReceiver, which hides the interstitial overlay.
     */
    public static String INTER_VIEW_CLOSE_ACTION = "com.action.CLOSE_INTER_VIEW";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        DspShowManager.getInstance(this).addDayOpen();
        init(savedInstanceState);
    }

    private void showAd() {
        String KEY_SHOW_SCREEN_BANNER = "KEY_SHOW_SCREEN_BANNER";
        // When the key is unset, the default 10268 is used, so the first call can only take the
        // banner branch.
        int data = ShareprefereUtil.getInstance(this).getData(KEY_SHOW_SCREEN_BANNER, 10268);
        if (DspShowManager.getInstance(this).show(1) && data == 10268) {
            dsp_type = 1;
            RequestManager.commonRequest(1, ll_bannerAd, this);

        }
        if (DspShowManager.getInstance(this).show(2) && data == 10269) {
            dsp_type = 2;
            RequestManager.commonRequest(2, ll_interAd, this);
        }
        // The stored value flips after each call, so the banner and interstitial branches take
        // turns. For example, reading 10268 saves 10269, so the next call tries the interstitial
        // branch and saves 10268 again.
        if (data == 10268)
            ShareprefereUtil.getInstance(this).saveData(KEY_SHOW_SCREEN_BANNER, 10269);
        else
            ShareprefereUtil.getInstance(this).saveData(KEY_SHOW_SCREEN_BANNER, 10268);
    }

    private void init(Bundle savedInstanceState) {
        /**
         * setup checkversion broadcast
         */
        final String BROADCAST_CHECK_VERSION = "BROADCAST_CHECK_VERSION";
        IntentFilter intentFilter = new IntentFilter(BROADCAST_CHECK_VERSION);
        // This registration is paired with the unregisterReceiver in onDestroy. It runs in init on
        // every onCreate, recreation included, so the pair stays balanced.
        registerReceiver(broadcastReceiver, intentFilter);
        closeReceiver();
        ll_bannerAd = findViewById(R.id.ll_bannerAd);
        ll_interAd = findViewById(R.id.ll_interAd);
        ll_adMainContain = findViewById(R.id.ll_adMainContain);
        ll_interParam = findViewById(R.id.ll_interParam);
        // The empty listener makes the overlay clickable, so taps on it are taken by the overlay
        // instead of reaching the views beneath it.
        ll_interParam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // The overlay stays hidden until handlerMainThread shows it after an interstitial
        // succeeds.
        ll_interParam.setVisibility(View.GONE);
        txt_close = new CloseView(this);
        txt_close.setOnClickListener(this);
        int dp40_w = DrawUtils.calculateWidth(this, 40);
        // The close view is a square whose side is dp40_w.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dp40_w, dp40_w);
        // These two rules pin the close button to the top right corner.
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        lp.setMargins(0, 0, 0, 0);
        txt_close.setLayoutParams(lp);
        ll_interParam.addView(txt_close);
        /**
         * setup ui
         */
        btnLeft = findViewById(R.id.title_btn_left);
        btnLeft.setOnClickListener(this);
        findViewById(R.id.title_btn_right).setOnClickListener(this);
        drawerLayout = findViewById(R.id.main_drawer);

        // The introduction, splash screen, service, fragments and start report run only on a fresh
        // start, not when the activity is recreated from saved state.
        if (savedInstanceState == null) {

            /**
             * setup analytics
             */
            MobclickAgentUtils.init(this);

            // The flag is set before the introduction starts, so the introduction is shown once
            // only.
            if (!SystemDAO.getInstance().checkIntroduce()) {
                SystemDAO.getInstance().setHasIntroduce();
                startActivity(new Intent(this, IntroduceActivity.class));
            }
            // The splash result comes back in onActivityResult, and that call is what starts
            // showAd.
            startActivityForResult(new Intent(this, SplashScreenActivity.class), 0);

            /**
             * setup wallpaper service
             */
            Intent serviceIntent = new Intent(this, WallpaperService.class);
            serviceIntent.setAction(Intent.ACTION_BOOT_COMPLETED);
            startService(serviceIntent);

            /**
             * setup fragment
             */
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.main_menu_container, new MainMenuFragment());
            transaction.add(R.id.main_body_container, new MainBodyFragment());
            transaction.commit();

            // The start report runs on ThreadPool, and its exceptions are logged rather than
            // thrown.
            appStart();

            /**
             * setup sdcard check
             */
            if (!SystemUtils.isSDCardMount()) {
                Toast.makeText(this, R.string.sdcard_invalid, Toast.LENGTH_SHORT).show();
            } else if (SystemUtils.getSDAvailableSize() < 1024 * 1024) {
                Toast.makeText(this, R.string.space_not_enough, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @TargetApi(14)
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers must be unregistered here because init registers both on every create.
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(closerReceiver);
        BitmapLoader.getInstance().clearCache();
    }

    /**
     * An intent extra "code" equal to 1 switches the menu button to its unread icon. Any other
     * value, including a missing extra (read as 0), sets the normal icon.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("BROADCAST_CHECK_VERSION".equals(action)) {
                int code = intent.getIntExtra("code", 0);
                if (code == 1) {
                    btnLeft.setImageResource(R.drawable.btn_icon_menu_unread);
                } else {
                    btnLeft.setImageResource(R.drawable.btn_icon_menu);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The close view is checked by reference, not by id, because it is created in code.
        if (txt_close == v) {
            ll_interParam.setVisibility(View.GONE);
        }
        switch (v.getId()) {
            case R.id.title_btn_left:
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
                break;
            case R.id.title_btn_right:
                // When the drawer is open, the right button only closes it, and the wallpaper
                // screen does not open.
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    return;
                }
                Intent intent = new Intent(this, WallpaperActivity.class);
                // The action carries WallpaperDataFragment's simple name.
                intent.setAction(WallpaperDataFragment.class.getSimpleName());
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Holds the time of the last back press that showed the quit hint. Its starting value of 0
     * means the first press always shows the hint.
     */
    private long backTimestamp = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FragmentManager manager = getSupportFragmentManager();
            // The double-press rule applies only when no fragment is on the back stack. Otherwise
            // the default handling runs.
            if (manager.getBackStackEntryCount() == 0) {
                // For example, presses at 10,000 ms and 11,500 ms differ by 1,500, which is under
                // 2,000, so the activity finishes. Presses at 10,000 ms and 12,500 ms show the
                // hint again and reset the timestamp.
                if (System.currentTimeMillis() - backTimestamp < 2000) {
                    finish();
                } else {
                    backTimestamp = System.currentTimeMillis();
                    Toast.makeText(this, R.string.main_back_to_quit, Toast.LENGTH_SHORT).show();
                }
                // The back key is consumed here, so the default handling does not close the
                // activity on the first press.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void appStart() {
        // The app-start call runs off the UI thread.
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    SystemDAO.getInstance().appStart();
                } catch (Exception e) {
                    LOG.error(TAG, "Upload App Start Failed!", e);
                }
            }
        });

    }

    @Override
    public void onSuccess(String s, Bundle bundle) {
        if (null != bundle) {
            ZZAdEntity adEntity = (ZZAdEntity) bundle.getSerializable("zzAdEntity");
            if (null != adEntity) {
                // Only DSP type 2, the type showAd uses for the interstitial request, shows the
                // overlay. Other successes do nothing.
                if (adEntity.getDspType() == 2) {
                    handlerMainThread.sendEmptyMessage(adEntity.getDspType());
                }
            }
        }

    }

    /**
     * 显示插屏
     */
    Handler handlerMainThread = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The message contents are ignored, because any message shows the overlay.
            ll_interParam.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onFail(String s, Bundle bundle) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // showAd runs only when the splash screen returns its own RESULT_CODE. Other results, such
        // as a back press out of the splash screen, request no ad.
        if (resultCode == SplashScreenActivity.RESULT_CODE) {
            Logger.e("开屏界面回调 开始请求主页广告");
            showAd();
        }
    }

    BroadcastReceiver closerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast that matches the filter hides the overlay, whatever extras it carries.
            ll_interParam.setVisibility(View.GONE);
        }
    };

    /**
     * Registers closerReceiver for INTER_VIEW_CLOSE_ACTION. init calls this, and onDestroy
     * unregisters the receiver.
     */
    public void closeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(INTER_VIEW_CLOSE_ACTION);
        registerReceiver(closerReceiver, filter);
    }
}

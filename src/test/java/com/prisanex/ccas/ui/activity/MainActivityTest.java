/*
 * Drives the main activity in Robolectric against a stub server. On start it opens a splash screen
 * for result (plus the introduction on the first run), starts the wallpaper service, checks
 * storage and reports an app start; the splash result then adds a banner or an interstitial ad.
 * The drawer menu leads to login, cache clearing and update checks with their dialogs and install
 * intent, and back must be pressed twice close together to quit. start() keeps the splash intent
 * so tests can hand results back, then drains the other started activities. texts() flattens
 * visible text so that dialog() and the assertions can search it.
 */
package com.prisanex.ccas.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dbs.RequestManager;
import com.dbs.ShareprefereUtil;
import com.prisanex.ccas.R;
import com.prisanex.ccas.TestSupport;
import com.prisanex.ccas.model.dao.UserDAO;
import com.prisanex.ccas.model.dto.UserDTO;
import com.prisanex.ccas.service.WallpaperService;
import com.prisanex.ccas.ui.fragment.LoginInfoFragment;
import com.prisanex.ccas.ui.fragment.LoginPhoneFragment;
import com.zz.sdk.core.common.view.CloseView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StubServer server;
    private MainActivity main;
    private Intent splashIntent;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityController<MainActivity> start() {
        // setup takes the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The first activity started for result is the splash; its intent is kept so receiveResult
        // can answer it later.
        splashIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        while (shadowOf(main).getNextStartedActivity() != null) ; // the splash and, at first, the introduction
        idle(100);
        return controller;
    }

    private static String started(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Short class names are relative to the package, for example
        // ".ui.activity.SplashScreenActivity".
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the drawer's slide as frames would (Robolectric draws no frames). */
    private static void slide(DrawerLayout drawer) {
        // 40 steps of 16 ms give about 640 ms of animation, and computeScroll advances the drawer
        // once per step.
        for (int i = 0; i < 40; i++) {
            idle(16);
            drawer.computeScroll();
        }
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A view that is not visible adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        // TextView subclasses such as buttons count as well; each text is followed by a space, so
        // a single "AD" label yields "AD ".
        if (view instanceof TextView)
            out.append(((TextView) view).getText()).append(' ');
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** The last dialog still showing whose texts hold the given text, or null. */
    private static Dialog dialog(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches newest first and skips dialogs that have already been dismissed.
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing() && texts(dialogs.get(i).getWindow().getDecorView()).contains(text))
                return dialogs.get(i);
        return null;
    }

    private View menuItem(int position) {
        ListView menu = main.findViewById(R.id.menu_list);
        // Header views are skipped, so position 0 is the first menu entry; going by the texts
        // checked below, 1 is clear cache and 2 is check for updates.
        return menu.getChildAt(position + menu.getHeaderViewsCount());
    }

    private int menuIcon() {
        return shadowOf(((ImageView) main.findViewById(R.id.title_btn_left)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startOpensTheSplashWhoseResultRequestsTheBanner() throws Exception {
        RequestManager.deliverAds(1);
        start();
        assertEquals(SplashScreenActivity.class.getName(), splashIntent.getComponent().getClassName());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WallpaperService.class.getName(), service.getComponent().getClassName());
        assertEquals(Intent.ACTION_BOOT_COMPLETED, service.getAction());
        // The test leaves external storage unmounted, so start warns that the card is invalid.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.sdcard_invalid)));
        // The day-open counter in shared preferences reads 1 after this first start.
        assertEquals(1, ShareprefereUtil.getInstance(main).getData("KEY_DSP_DAY_OPEN", 0));
        // The app start reaches the server from a background thread, hence the wait.
        TestSupport.waitFor(() -> server.appStarts() == 1);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, splashIntent).setup().get();
        idle(1000);
        // One second in, the skip label reads 5 seconds; five seconds later the splash finishes
        // with RESULT_CODE.
        assertTrue(texts(splash.getWindow().getDecorView()).contains("跳过5秒"));
        assertFalse(splash.isFinishing());
        idle(5000);
        assertTrue(splash.isFinishing());
        assertEquals(SplashScreenActivity.RESULT_CODE, shadowOf(splash).getResultCode());

        ViewGroup banner = main.findViewById(R.id.ll_bannerAd);
        assertEquals(0, banner.getChildCount());
        // Handing the splash result back to the main activity is what adds the banner.
        shadowOf(main).receiveResult(splashIntent, shadowOf(splash).getResultCode(), null);
        idle(0);
        assertEquals("AD ", texts(banner));
        assertEquals(View.GONE, main.findViewById(R.id.ll_interParam).getVisibility());
    }

    @Test
    public void onlyTheFirstStartOpensTheIntroductionUnderTheSplash() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On the first start the splash and then the introduction open; on the second only the
        // splash opens, because the first-run state persists within the test's application.
        assertEquals(".ui.activity.SplashScreenActivity", started(main));
        assertEquals(".ui.activity.IntroduceActivity", started(main));
        assertNull(started(main));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(".ui.activity.SplashScreenActivity", started(main));
        assertNull(started(main));
    }

    @Test
    public void drawerHeaderOpensThePhoneLoginForAGuestAndTheInfoOnceLoggedIn() {
        ActivityController<MainActivity> controller = start();
        DrawerLayout drawer = main.findViewById(R.id.main_drawer);
        View head = ((ListView) main.findViewById(R.id.menu_list)).getChildAt(0);
        main.findViewById(R.id.title_btn_left).performClick();
        slide(drawer);
        head.performClick();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginPhoneFragment);

        UserDTO user = new UserDTO();
        user.setType(1);
        user.setUuid("u-local");
        user.setUserId("13800000000");
        UserDAO.getInstance().saveUser(user);
        // Cycling through stop, restart and resume makes the activity reread the saved user, so
        // the header then shows its id.
        controller.pause().stop().restart().start().resume();
        assertEquals("13800000000 ", texts(head));
        head.performClick();
        login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginInfoFragment);
    }

    @Test
    public void mountedStorageWarnsOnlyWhenUnderOneMegabyte() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String storage = Environment.getExternalStorageDirectory().toString();
        // The arguments are path, total, free and available blocks; at Robolectric's 4096-byte
        // block size, 100 blocks is about 400 KB, under one megabyte, while 300 blocks is about
        // 1.2 MB.
        ShadowStatFs.registerStats(storage, 1000, 100, 100);
        start();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.space_not_enough)));
        ShadowToast.reset();
        ShadowStatFs.registerStats(storage, 1000, 300, 300);
        start();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void backTwiceQuitsOnceShowsTheHint() throws Exception {
        start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.main_back_to_quit), ShadowToast.getTextOfLatestToast());
        // The wait is a real sleep, not looper time; after 2.1 s the first press has lapsed, so
        // the next press only shows the hint again.
        Thread.sleep(2100);
        ShadowToast.reset();
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.main_back_to_quit), ShadowToast.getTextOfLatestToast());
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerMenuClearsTheBitmapCache() throws Exception {
        // The bitmap cache folder sits under external storage, in a folder named after the
        // package.
        File folder = new File(Environment.getExternalStorageDirectory() + "/" + RuntimeEnvironment.getApplication().getPackageName(), ".Bitmap");
        File cached = new File(folder, "thumb");
        assertTrue(folder.mkdirs() && cached.createNewFile());
        start();
        DrawerLayout drawer = main.findViewById(R.id.main_drawer);
        main.findViewById(R.id.title_btn_left).performClick();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        assertTrue(texts(main.findViewById(R.id.main_menu_container)).startsWith("登录 定时更换 清除缓存 检查更新 更多 V1.0"));

        menuItem(1).performClick();
        // Clearing runs off the main thread, so the test waits for its done toast.
        TestSupport.waitFor(() -> ShadowToast.showedToast(main.getString(R.string.toast_clear_cache_done)));
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertFalse(cached.exists());
        // By now the progress dialog is no longer showing.
        assertNull(dialog(main.getString(R.string.dialog_clear_ing)));
        boolean told = false;
        // Clearing also broadcasts BROADCAST_CLEAR_CACHE to whoever listens for it.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            told |= "BROADCAST_CLEAR_CACHE".equals(sent.getAction());
        assertTrue(told);
    }

    @Test
    public void updateOfferedAtStartAndByTheMenuInstallsTheDownload() throws Exception {
        server.setLatestVersion(5, "5.0", 0, false);
        start();
        TestSupport.waitFor(() -> dialog("新版本 5.0") != null);
        // A newer version marks the menu icon as unread and shows the point on the update entry
        // only.
        assertEquals(R.drawable.btn_icon_menu_unread, menuIcon());
        assertEquals(View.VISIBLE, menuItem(2).findViewById(R.id.menu_item_point).getVisibility());
        assertEquals(View.INVISIBLE, menuItem(1).findViewById(R.id.menu_item_point).getVisibility());
        // The left button dismisses the offer; the update can still be reached from the menu.
        dialog("新版本 5.0").findViewById(R.id.confirm_btn_left).performClick();

        menuItem(2).performClick();
        TestSupport.waitFor(() -> dialog("新版本 5.0") != null);
        dialog("新版本 5.0").findViewById(R.id.confirm_btn_right).performClick();
        // The download finishes on another thread before the install activity is started.
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at a downloaded file that is not empty.
        assertTrue(new File(install.getData().getPath()).length() > 0);
    }

    @Test
    public void updateActionsAndTheUnreadMark() throws Exception {
        // Action 2: downloaded at start, then installing is forced.
        server.setLatestVersion(5, "5.0", 2, false);
        start();
        TestSupport.waitFor(() -> dialog("新版本 5.0") != null);
        Dialog force = dialog("新版本 5.0");
        // The forced dialog has no dismiss button, and it stays showing after the install has been
        // started.
        assertNull(force.findViewById(R.id.confirm_btn_left));
        force.findViewById(R.id.confirm_btn_ok).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(force.isShowing());

        // Action 1 offers the install; a wrong MD5 offers nothing; no update by the menu says so.
        server.setLatestVersion(6, "6.0", 1, false);
        // Each start() builds a new activity, and main now refers to that one.
        start();
        TestSupport.waitFor(() -> dialog("新版本 6.0") != null);
        assertEquals(main.getString(R.string.dialog_install_now), ((TextView) dialog("新版本 6.0").findViewById(R.id.confirm_btn_right)).getText());
        server.setLatestVersion(7, "7.0", 1, true);
        start();
        TestSupport.waitFor(() -> menuIcon() == R.drawable.btn_icon_menu_unread);
        // The real sleep and the flush give a dialog time to appear, so its absence means it was
        // never offered.
        Thread.sleep(500);
        idle(0);
        assertNull(dialog("新版本 7.0"));
        // With the server now reporting an older version, a check from the menu clears the unread
        // icon and the point.
        server.setLatestVersion(1, "1.0", 0, false);
        menuItem(2).performClick();
        TestSupport.waitFor(() -> ShadowToast.showedToast(main.getString(R.string.toast_not_update)));
        assertEquals(R.drawable.btn_icon_menu, menuIcon());
        assertEquals(View.INVISIBLE, menuItem(2).findViewById(R.id.menu_item_point).getVisibility());
    }

    @Test
    public void splashResultsAlternateBannerAndInterstitial() {
        RequestManager.deliverAds(1);
        RequestManager.deliverAds(2);
        start();
        ViewGroup banner = main.findViewById(R.id.ll_bannerAd);
        ViewGroup inter = main.findViewById(R.id.ll_interAd);
        ViewGroup overlay = main.findViewById(R.id.ll_interParam);
        shadowOf(main).receiveResult(splashIntent, 0, null);
        idle(0);
        // Result code 0 adds neither ad.
        assertEquals(0, banner.getChildCount() + inter.getChildCount());

        // Results of 1109 alternate: the first adds a banner and the second an interstitial shown
        // in the overlay.
        shadowOf(main).receiveResult(splashIntent, 1109, null);
        idle(0);
        assertEquals(1, banner.getChildCount());
        assertEquals(View.GONE, overlay.getVisibility());

        shadowOf(main).receiveResult(splashIntent, 1109, null);
        idle(0);
        assertEquals(1, inter.getChildCount());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay's last child is its close view; clicking it hides the overlay.
        View close = overlay.getChildAt(overlay.getChildCount() - 1);
        assertTrue(close instanceof CloseView);
        close.performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        // Two more results add a second banner and then the interstitial again.
        shadowOf(main).receiveResult(splashIntent, 1109, null);
        shadowOf(main).receiveResult(splashIntent, 1109, null);
        idle(0);
        assertEquals(2, banner.getChildCount());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The INTER_VIEW_CLOSE_ACTION broadcast also hides the overlay.
        main.sendBroadcast(new Intent(MainActivity.INTER_VIEW_CLOSE_ACTION));
        idle(0);
        assertEquals(View.GONE, overlay.getVisibility());
    }
}

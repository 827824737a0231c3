/*
 * Tests MoreActivity, whose intent action names the fragment to open first (MoreTimerFragment), or
 * is null to show the item list, with a stub server running for each test. The checks cover timer
 * choices saved in SystemDAO and passed to WallpaperService, feedback that is sent, refused when
 * blank or kept when sending fails, the FAQ page offline and online, and the about page's version
 * and channel. open() and click() both idle the main looper afterwards, so the assertions see the
 * work each step posted.
 */
package com.prisanex.ccas.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.prisanex.ccas.R;
import com.prisanex.ccas.TestSupport;
import com.prisanex.ccas.model.dao.SystemDAO;
import com.prisanex.ccas.model.dao.UserDAO;
import com.prisanex.ccas.service.WallpaperService;
import com.prisanex.ccas.ui.widget.SelectListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A null action opens the list of items rather than a fragment.
     */
    private MoreActivity open(String action) {
        MoreActivity activity = Robolectric.buildActivity(MoreActivity.class, new Intent(action)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void click(MoreActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MoreActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void timerChoiceIsSavedAndHandedToWallpaperService() {
        // 1800000 ms is 30 minutes, the option at index 2; index 3 is one hour, 3600000 ms.
        SystemDAO.getInstance().setTimerConfig(1800000);
        MoreActivity activity = open("MoreTimerFragment");
        SelectListView list = activity.findViewById(R.id.more_timer_select_list);
        assertEquals(2, list.getSelection());
        assertEquals("每30分钟更换壁纸", text(activity, R.id.more_timer_date));

        list.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("每1小时更换壁纸", text(activity, R.id.more_timer_date));
        click(activity, R.id.timer_btn_save);

        assertEquals(3600000, SystemDAO.getInstance().getTimerConfig());
        // The service start is read from the application's shadow and must carry the timer change
        // action.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("INTENT_TIMER_CONFIG_CHANGE", started.getAction());
        assertEquals(WallpaperService.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedbackIsSentToTheServer() throws Exception {
        MoreActivity activity = open(null);
        click(activity, R.id.more_item_feedback);
        ((EditText) activity.findViewById(R.id.feedback_input_content)).setText("  希望多一些风景壁纸 ");
        ((EditText) activity.findViewById(R.id.feedback_input_attach)).setText("QQ 10086");
        click(activity, R.id.feedback_btn_commit);

        // Sending completes asynchronously, so the test polls until the success toast appears.
        TestSupport.waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject sent = server.feedbacks().get(0);
        // Leading and trailing spaces are trimmed from the content, while the contact field is
        // sent as typed.
        assertEquals("希望多一些风景壁纸", sent.getString("content"));
        assertEquals("QQ 10086", sent.getString("attach"));
        assertEquals(UserDAO.getInstance().getUser().getUuid(), sent.getString("uid"));
        // the feedback page is closed and the list shown again
        assertEquals(View.VISIBLE, activity.findViewById(R.id.more_item_feedback).getVisibility());
        // Once the feedback page closes, its commit button is no longer in the view tree.
        assertNull(activity.findViewById(R.id.feedback_btn_commit));
    }

    @Test
    public void faqShowsReloadLayoutOfflineAndLoadsThePageOnline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that it can be put back to go online again.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network is how the test makes the device offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        MoreActivity activity = open(null);
        click(activity, R.id.more_item_faq);
        WebView web = activity.findViewById(R.id.faq_web_view);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.faq_reload_layout).getVisibility());

        shadowOf(cm).setActiveNetworkInfo(online);
        click(activity, R.id.faq_reload);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.faq_reload_layout).getVisibility());
        assertEquals("http://faq.example/help/wenti.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsVersionAndLongPressShowsChannel() {
        MoreActivity activity = open(null);
        click(activity, R.id.more_item_about);
        assertEquals("V1.0", text(activity, R.id.more_about_version));
        activity.findViewById(R.id.about_logo).performLongClick();
        // The long press shows the channel and the version joined by an underscore.
        assertEquals("local_dev_V1.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timerListTakesNewDataOnceShownAnEmptyListToo() {
        MoreActivity activity = open("MoreTimerFragment");
        SelectListView list = activity.findViewById(R.id.more_timer_select_list);
        // An empty list is given first, and the two-item list after it must still be taken and
        // selected from 0.
        list.setData(new ArrayList<>());
        list.setData(new ArrayList<>(Arrays.asList("甲", "乙")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, list.getSelection());
    }

    @Test
    public void timerKeepsTheServiceWhenTheChoiceIsUnchanged() {
        MoreActivity activity = open("MoreTimerFragment");
        // Index 0 means the timer is off, stored as 0 in SystemDAO.
        assertEquals(0, ((SelectListView) activity.findViewById(R.id.more_timer_select_list)).getSelection());
        assertEquals("已停止自动更换", text(activity, R.id.more_timer_date));
        click(activity, R.id.timer_btn_save);
        // Saving an unchanged choice starts no service but still closes the screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(0, SystemDAO.getInstance().getTimerConfig());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedbackRefusedWhenEmptyAndKeptWhenSendingFails() throws Exception {
        MoreActivity activity = open(null);
        click(activity, R.id.more_item_feedback);
        EditText content = activity.findViewById(R.id.feedback_input_content);
        // Content made only of spaces and line breaks counts as empty.
        content.setText(" \n ");
        click(activity, R.id.feedback_btn_commit);
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());

        // Stopping the stub server makes the send fail.
        server.stop();
        content.setText("壁纸不错");
        click(activity, R.id.feedback_btn_commit);
        TestSupport.waitFor(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.feedbacks().isEmpty());
        // After a failure the text stays and the commit button stays visible, so the user can send
        // again.
        assertEquals("壁纸不错", content.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.feedback_btn_commit).getVisibility());
    }
}

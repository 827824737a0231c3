package com.prisanex.ccas.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.prisanex.ccas.R;
import com.prisanex.ccas.TestSupport;
import com.prisanex.ccas.model.dao.UserDAO;
import com.prisanex.ccas.model.dto.UserDTO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private StubServer server;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open(String action) {
        activity = Robolectric.buildActivity(LoginActivity.class, new Intent(action)).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks and waits for the toast the reply (or the check) brings. */
    private void clickExpect(int id, String toast) throws Exception {
        ShadowToast.reset();
        click(id);
        TestSupport.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A phone user made on the server through the app's DAO. */
    private UserDTO registered(String phone, String pwd) throws Exception {
        UserDAO.getInstance().fetchVerifyCode(phone, "register");
        return UserDAO.getInstance().register(phone, pwd, server.lastSms(phone));
    }

    private void loggedIn(String phone, String pwd) throws Exception {
        UserDAO.getInstance().saveUser(registered(phone, pwd));
    }

    // ---- the jobs ----

    @Test
    public void phoneLogin() throws Exception {
        registered("13912345678", "abc123");
        open(null);
        type(R.id.login_input_phone, "13912345678");
        type(R.id.login_input_pwd, "abc123");
        clickExpect(R.id.login_btn_login, "登录成功");
        assertTrue(activity.isFinishing());
        UserDTO user = UserDAO.getInstance().getUser();
        assertEquals(1, user.getType());
        assertEquals("13912345678", user.getUserId());
    }

    @Test
    public void registerWithTheIssuedCodeAndTheCodeButtonWaits120Seconds() throws Exception {
        open(null);
        click(R.id.login_btn_register);
        type(R.id.register_input_phone, "15800001111");
        clickExpect(R.id.register_btn_get, "验证码已发送");
        TextView get = activity.findViewById(R.id.register_btn_get);
        assertFalse(get.isEnabled());
        assertEquals("119秒后重试", get.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("59秒后重试", get.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(get.isEnabled());
        assertEquals("获取验证码", get.getText().toString());

        type(R.id.register_input_verify, server.lastSms("15800001111"));
        type(R.id.register_input_pwd, "pw_2024");
        type(R.id.register_input_pwd_again, "pw_2024");
        clickExpect(R.id.register_btn_commit, "注册成功");
        assertTrue(activity.isFinishing());
        assertEquals("15800001111", UserDAO.getInstance().getUser().getUserId());
        UserDAO.getInstance().loginPhone("15800001111", "pw_2024");
    }

    @Test
    public void forgottenPasswordIsReset() throws Exception {
        registered("13600002222", "oldpass1");
        open(null);
        click(R.id.login_btn_forget);
        type(R.id.forget_input_phone, "13600002222");
        clickExpect(R.id.forget_btn_get, "验证码已发送");
        assertFalse(activity.findViewById(R.id.forget_btn_get).isEnabled());
        type(R.id.forget_input_verify, server.lastSms("13600002222"));
        type(R.id.forget_input_pwd, "newpass2");
        type(R.id.forget_input_pwd_again, "newpass2");
        clickExpect(R.id.forget_btn_commit, "提交成功");
        assertTrue(activity.isFinishing());
        assertEquals("13600002222", UserDAO.getInstance().getUser().getUserId());
        UserDAO.getInstance().loginPhone("13600002222", "newpass2");
    }

    @Test
    public void qqLoginWithTheAuthorisedAccount() throws Exception {
        open(null);
        activity.findViewById(R.id.login_btn_qq).performClick();
        ShareSDK.getPlatform(activity, QQ.NAME).authorizeForTest("qq-7788", "小企鹅", "");
        TestSupport.waitFor(activity::isFinishing);
        assertTrue(ShadowToast.showedToast("授权成功"));
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        UserDTO user = UserDAO.getInstance().getUser();
        assertEquals(2, user.getType());
        assertEquals("qq-7788", user.getUserId());
        assertEquals("小企鹅", user.getNickname());
    }

    @Test
    public void nicknameChange() throws Exception {
        loggedIn("13700003333", "pass1234");
        open("LoginInfoFragment");
        assertEquals("ID：13700003333", text(R.id.info_nickname));
        assertEquals("13700003333", text(R.id.info_input_nickname));
        View save = activity.findViewById(R.id.title_btn_right);
        assertEquals(View.INVISIBLE, save.getVisibility());
        click(R.id.info_btn_clear);
        assertEquals("", text(R.id.info_input_nickname));
        type(R.id.info_input_nickname, " 阿星 ");
        assertEquals(View.VISIBLE, save.getVisibility());

        clickExpect(R.id.title_btn_right, "提交成功");
        assertTrue(activity.isFinishing());
        assertEquals("阿星", UserDAO.getInstance().getUser().getNickname());
        assertEquals("阿星", UserDAO.getInstance().loginPhone("13700003333", "pass1234").getNickname());
    }

    @Test
    public void passwordChange() throws Exception {
        loggedIn("13700004444", "pass1234");
        open("LoginInfoFragment");
        click(R.id.login_btn_modify);
        type(R.id.modify_pwd_old, "pass1234");
        type(R.id.modify_pwd_new, "word5678");
        type(R.id.modify_pwd_new_again, "word5678");
        clickExpect(R.id.modify_btn_commit, "提交成功");
        // back on the info screen
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_input_nickname).getVisibility());
        UserDAO.getInstance().loginPhone("13700004444", "word5678");
    }

    @Test
    public void logout() throws Exception {
        loggedIn("13700005555", "pass1234");
        open("LoginInfoFragment");
        click(R.id.login_btn_logout);
        assertTrue(activity.isFinishing());
        UserDTO user = UserDAO.getInstance().getUser();
        assertEquals(0, user.getType());
        assertEquals("游客", user.getNickname());
    }
}

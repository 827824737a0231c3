/*
 * Drives the login activity in Robolectric against a stub server that each test starts and stops.
 * The tests cover phone login, registration with an SMS code, password reset, QQ login, nickname
 * and password changes and logout, then the local form checks and the server's error replies.
 * Helpers type into fields, click and run the main looper, and wait for the toast a background
 * reply brings. Accounts are made directly through the UserDAO singleton, using the code the stub
 * server recorded, and the user that singleton saves is what the assertions read back.
 */
package com.prisanex.ccas.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
        // Each test gets a fresh stub server, and tearDown stops it, so accounts never carry over
        // between tests.
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open(String action) {
        // A null action opens the phone login form and "LoginInfoFragment" opens the info screen,
        // as the tests use them; setup runs create through resume, and idle then flushes posted
        // work.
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
        // Idling after the click lets handlers posted to the main looper run; replies from other
        // threads still need the polling wait in clickExpect.
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks and waits for the toast the reply (or the check) brings. */
    private void clickExpect(int id, String toast) throws Exception {
        // Clearing the toasts first keeps an earlier, identical toast from satisfying the wait.
        ShadowToast.reset();
        click(id);
        // Polls, because the reply that triggers the toast arrives from another thread.
        TestSupport.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A phone user made on the server through the app's DAO. */
    private UserDTO registered(String phone, String pwd) throws Exception {
        // Registration needs a code the server issued; the stub records the SMS it would send, so
        // lastSms hands back that code.
        UserDAO.getInstance().fetchVerifyCode(phone, "register");
        return UserDAO.getInstance().register(phone, pwd, server.lastSms(phone));
    }

    private void loggedIn(String phone, String pwd) throws Exception {
        // Saving the registered user puts the app in the logged-in state without going through the
        // UI.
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
        // A phone login leaves the saved user with type 1, where QQ login leaves 2 and logout
        // leaves 0, as the later tests assert.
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
        // The label counts down from the click: it reads 119 at once, 59 after 60 more seconds,
        // and after 59 further seconds (119 in all) the button is enabled again with its original
        // text.
        assertEquals("119秒后重试", get.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("59秒后重试", get.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(get.isEnabled());
        assertEquals("获取验证码", get.getText().toString());

        // The code typed is the one the stub server actually sent to this number.
        type(R.id.register_input_verify, server.lastSms("15800001111"));
        type(R.id.register_input_pwd, "pw_2024");
        type(R.id.register_input_pwd_again, "pw_2024");
        clickExpect(R.id.register_btn_commit, "注册成功");
        assertTrue(activity.isFinishing());
        assertEquals("15800001111", UserDAO.getInstance().getUser().getUserId());
        // Logging in through the DAO with the chosen password checks that the server stored the
        // new account.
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
        // Simulates QQ authorising with this id and nickname; the activity then logs in in the
        // background, hence the wait for it to finish.
        ShareSDK.getPlatform(activity, QQ.NAME).authorizeForTest("qq-7788", "小企鹅", "");
        TestSupport.waitFor(activity::isFinishing);
        // The authorisation toast shows first and the login toast last.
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
        // For this freshly registered account, the nickname field starts out holding the phone
        // number.
        assertEquals("ID：13700003333", text(R.id.info_nickname));
        assertEquals("13700003333", text(R.id.info_input_nickname));
        View save = activity.findViewById(R.id.title_btn_right);
        // The save button stays hidden until the nickname is edited.
        assertEquals(View.INVISIBLE, save.getVisibility());
        click(R.id.info_btn_clear);
        assertEquals("", text(R.id.info_input_nickname));
        // The surrounding spaces are trimmed before saving, as the stored "阿星" shows.
        type(R.id.info_input_nickname, " 阿星 ");
        assertEquals(View.VISIBLE, save.getVisibility());

        clickExpect(R.id.title_btn_right, "提交成功");
        assertTrue(activity.isFinishing());
        assertEquals("阿星", UserDAO.getInstance().getUser().getNickname());
        // Logging in again returns the server's copy of the user, proving the nickname reached the
        // server and not just local storage.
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

    // ---- the rules they rest on ----

    /** Types the given id/text pairs, clicks and expects the check's toast at once. */
    private void check(int button, String toast, Object... idsAndTexts) {
        // idsAndTexts alternates view id and text; an odd count would index past the end.
        for (int i = 0; i < idsAndTexts.length; i += 2)
            type((Integer) idsAndTexts[i], (String) idsAndTexts[i + 1]);
        ShadowToast.reset();
        click(button);
        // No waiting is needed: these checks run locally and show their toast during the click
        // itself.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginAndRegisterFormChecks() {
        open(null);
        int login = R.id.login_btn_login, phone = R.id.login_input_phone, pwd = R.id.login_input_pwd;
        // Each call adds one field on top of the earlier values, so each call trips the next rule
        // in turn: empty phone, a number starting 12, ten digits, no password, a space, then only
        // five characters.
        check(login, "请输入手机号");
        check(login, "手机号格式不正确", phone, "12812345678");
        check(login, "手机号格式不正确", phone, "1381234567");
        check(login, "请输入密码", phone, "13812345678");
        check(login, "密码须为6到20位，不含空格", pwd, "abc 123");
        check(login, "密码须为6到20位，不含空格", pwd, "abc12");

        click(R.id.login_btn_register);
        check(R.id.register_btn_get, "请输入手机号");
        check(R.id.register_btn_get, "手机号格式不正确", R.id.register_input_phone, "19812345678");
        // A failed check starts no countdown, so the code button stays enabled.
        assertTrue(activity.findViewById(R.id.register_btn_get).isEnabled());
        int commit = R.id.register_btn_commit;
        check(commit, "请输入验证码", R.id.register_input_phone, "13812345678");
        check(commit, "验证码格式不正确", R.id.register_input_verify, "12345a");
        check(commit, "请输入密码", R.id.register_input_verify, "123456");
        check(commit, "两次输入的密码不一致", R.id.register_input_pwd, "abcdef", R.id.register_input_pwd_again, "abcdeg");
        // None of the failed checks reached the server: no SMS was sent to the number used.
        assertNull(server.lastSms("13812345678"));
    }

    @Test
    public void passwordFormChecks() throws Exception {
        UserDTO user = new UserDTO();
        user.setType(1);
        user.setUuid("u-local");
        user.setUserId("13800000000");
        // The user exists only locally, which is enough because every check below fails before any
        // request is made.
        UserDAO.getInstance().saveUser(user);
        open("LoginInfoFragment");
        click(R.id.login_btn_modify);
        int commit = R.id.modify_btn_commit;
        check(commit, "请输入原密码");
        check(commit, "原密码格式不正确", R.id.modify_pwd_old, "12345");
        check(commit, "请输入新密码", R.id.modify_pwd_old, "123456");
        // The new password is 21 characters, one over the 20 allowed.
        check(commit, "新密码须为6到20位，不含空格", R.id.modify_pwd_new, "1234567890abcdefghijk");
        check(commit, "两次输入的密码不一致", R.id.modify_pwd_new, "654321", R.id.modify_pwd_new_again, "65432");
        // A new password equal to the old one is the last rule checked, once all the others pass.
        check(commit, "新密码不能与原密码相同", R.id.modify_pwd_new, "123456", R.id.modify_pwd_new_again, "123456");
    }

    @Test
    public void loginErrorCodesAndThirdPartyFailures() throws Exception {
        registered("13912340000", "right1");
        open(null);
        type(R.id.login_input_phone, "13512340000");
        type(R.id.login_input_pwd, "right1");
        // An unregistered number and a wrong password each bring their own server message.
        clickExpect(R.id.login_btn_login, "该手机号尚未注册");
        type(R.id.login_input_phone, "13912340000");
        type(R.id.login_input_pwd, "wrong1");
        clickExpect(R.id.login_btn_login, "密码错误");

        // The Weibo failure toast carries the platform's own error text after the prefix.
        clickExpect(R.id.login_btn_weibo, "授权失败：SinaWeibo: no sign-in service in this build");
        clickExpect(R.id.login_btn_wechat, "请先安装微信");
        // With the server gone the request fails, only the generic failure shows, and the user
        // stays a guest (type 0).
        server.stop();
        clickExpect(R.id.login_btn_login, "登录失败");
        assertFalse(activity.isFinishing());
        assertEquals(0, UserDAO.getInstance().getUser().getType());
    }

    @Test
    public void registerAndForgetErrorCodes() throws Exception {
        registered("13911112222", "pass1234");
        open(null);
        click(R.id.login_btn_register);
        type(R.id.register_input_phone, "13911112222");
        // Asking for a code for a number that is already registered is refused, and no countdown
        // starts.
        clickExpect(R.id.register_btn_get, "该手机号已注册，请直接登录");
        assertTrue(activity.findViewById(R.id.register_btn_get).isEnabled());
        type(R.id.register_input_verify, "123456");
        type(R.id.register_input_pwd, "pass5678");
        type(R.id.register_input_pwd_again, "pass5678");
        // The registered number is refused first; with a fresh number the invented code 123456 is
        // rejected instead.
        clickExpect(R.id.register_btn_commit, "该手机号已注册");
        type(R.id.register_input_phone, "13933334444");
        clickExpect(R.id.register_btn_commit, "验证码错误");

        // Leaves the register form for the login form so that the forget button is present.
        activity.getSupportFragmentManager().popBackStack();
        click(R.id.login_btn_forget);
        type(R.id.forget_input_phone, "13955556666");
        clickExpect(R.id.forget_btn_get, "该手机号尚未注册");
        assertTrue(activity.findViewById(R.id.forget_btn_get).isEnabled());
        type(R.id.forget_input_verify, "123456");
        type(R.id.forget_input_pwd, "pass5678");
        type(R.id.forget_input_pwd_again, "pass5678");
        clickExpect(R.id.forget_btn_commit, "该手机号尚未注册");
        type(R.id.forget_input_phone, "13911112222");
        clickExpect(R.id.forget_btn_commit, "验证码错误");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void infoErrors() throws Exception {
        loggedIn("13700006666", "pass1234");
        open("LoginInfoFragment");
        click(R.id.login_btn_modify);
        // The server rejects a wrong old password.
        type(R.id.modify_pwd_old, "notmine");
        type(R.id.modify_pwd_new, "word5678");
        type(R.id.modify_pwd_new_again, "word5678");
        clickExpect(R.id.modify_btn_commit, "原密码错误");

        // a guest (unknown to the server) has no password to change, and its nickname is refused
        UserDAO.getInstance().logout();
        // After logout the reopened info screen belongs to the guest.
        open("LoginInfoFragment");
        assertEquals(View.GONE, activity.findViewById(R.id.login_btn_modify).getVisibility());
        assertEquals("游客", text(R.id.info_input_nickname));
        type(R.id.info_input_nickname, "新名字");
        // The server refuses the guest's nickname, so the locally saved nickname stays as it was.
        clickExpect(R.id.title_btn_right, "提交失败");
        assertEquals("游客", UserDAO.getInstance().getUser().getNickname());
        assertFalse(activity.isFinishing());
    }
}

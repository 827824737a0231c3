/*
 * Runs the UserDAO account flows against a StubServer created for each test: verify codes,
 * registration, phone login, password reset and change, nickname change and third-party login. The
 * server's refusals surface as CodeErrorException, and assertCode compares the numeric code. Codes
 * are read back with lastSms, so fetchVerifyCode must be called before register or forgetPwd.
 */
package com.prisanex.ccas.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.prisanex.ccas.TestSupport;
import com.prisanex.ccas.model.dto.UserDTO;
import com.prisanex.ccas.model.exception.CodeErrorException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The user jobs through UserDAO against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserDAOServerTest {

    private StubServer server;
    private UserDAO dao;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        dao = UserDAO.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Passes only if the call throws CodeErrorException with the given code. A normal return
     * reaches fail(), whose AssertionError is not caught here. Any other exception propagates and
     * fails the test.
     */
    private static void assertCode(int code, Callable<?> call) throws Exception {
        try {
            call.call();
            fail("expected code " + code);
        } catch (CodeErrorException e) {
            assertEquals(code, e.getCode());
        }
    }

    /**
     * Asks for a "register" code and then registers with the code the server last sent to that
     * phone.
     */
    private UserDTO register(String phone, String password) throws Exception {
        dao.fetchVerifyCode(phone, "register");
        return dao.register(phone, password, server.lastSms(phone));
    }

    @Test
    public void registerWithIssuedCodeThenLogin() throws Exception {
        dao.fetchVerifyCode("13800000001", "register");
        // A wrong code ("x") is refused with code 2.
        assertCode(2, () -> dao.register("13800000001", "secret1", "x"));
        UserDTO user = dao.register("13800000001", "secret1", server.lastSms("13800000001"));
        // A phone-registered user has type 1. The third-party logins below give 2 and 3.
        assertEquals(1, user.getType());
        assertEquals("13800000001", user.getPhoneNum());

        UserDTO login = dao.loginPhone("13800000001", "secret1");
        assertEquals(user.getUuid(), login.getUuid());
        // A wrong password gives code 2, and an unknown phone gives code 1.
        assertCode(2, () -> dao.loginPhone("13800000001", "wrong"));
        assertCode(1, () -> dao.loginPhone("13900000000", "secret1"));
    }

    @Test
    public void verifyCodeStatusCodesSurfaceAsCodeErrors() throws Exception {
        register("13800000002", "secret1");
        // Asking for a "register" code for a phone that is already registered gives 201. Asking
        // for a "passBack" code for an unknown phone gives 202.
        assertCode(201, () -> dao.fetchVerifyCode("13800000002", "register"));
        assertCode(202, () -> dao.fetchVerifyCode("13900000000", "passBack"));
    }

    @Test
    public void forgottenPasswordResetWithCode() throws Exception {
        UserDTO user = register("13800000003", "secret1");
        dao.fetchVerifyCode("13800000003", "passBack");
        assertEquals(user.getUuid(), dao.forgetPwd("13800000003", "secret2", server.lastSms("13800000003")).getUuid());
        // After the reset, the old password is refused with code 2.
        assertCode(2, () -> dao.loginPhone("13800000003", "secret1"));
        assertEquals(user.getUuid(), dao.loginPhone("13800000003", "secret2").getUuid());
    }

    @Test
    public void passwordAndNicknameChange() throws Exception {
        String uid = register("13800000004", "secret1").getUuid();
        // The block lambda returns null so that it fits Callable. A wrong old password gives code
        // 1.
        assertCode(1, () -> { dao.modifyPwd(uid, "wrong", "secret2"); return null; });
        dao.modifyPwd(uid, "secret1", "secret2");
        dao.modifyInfo(uid, "小红");
        // The new nickname is read back through a fresh login with the new password.
        UserDTO login = dao.loginPhone("13800000004", "secret2");
        assertEquals("小红", login.getNickname());
    }

    @Test
    public void thirdPartyLoginKeepsTheAccount() throws Exception {
        UserDTO first = dao.loginThirdParty("qq-openid-1", "QQ用户", "http://127.0.0.1/h.png", 2);
        assertEquals("QQ用户", first.getNickname());
        assertEquals(2, first.getType());
        // The same openid and type give the same account even when the avatar is empty. The same
        // openid with type 3 gives a different account.
        assertEquals(first.getUuid(), dao.loginThirdParty("qq-openid-1", "QQ用户", "", 2).getUuid());
        assertNotEquals(first.getUuid(), dao.loginThirdParty("qq-openid-1", "微信用户", "", 3).getUuid());
    }
}

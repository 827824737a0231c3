/*
 * Checks how UserDAO keeps the current user in CacheDAO. A reset app yields a temporary user, and
 * a saved user is stored as JSON whose payload does not show the nickname in plain text. Logout
 * replaces the user with a new temporary one. Reflection clears UserDAO's in-memory user, so the
 * next getUser has to decode the stored text.
 */
package com.prisanex.ccas.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.prisanex.ccas.AppContext;
import com.prisanex.ccas.TestSupport;
import com.prisanex.ccas.model.dto.UserDTO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserDAOTest {

    @Test
    public void storesUserEncryptedAndLogoutGivesNewTempUser() throws Exception {
        TestSupport.resetApp();
        UserDTO temp = UserDAO.getInstance().getUser();
        // The temporary user has type 0, the fixed nickname and a uuid equal to getTempId.
        assertEquals(0, temp.getType());
        assertEquals("游客", temp.getNickname());
        assertEquals(temp.getUuid(), UserDAO.getInstance().getTempId());

        UserDTO user = new UserDTO();
        user.setType(1);
        user.setUuid("u1");
        user.setUserId("13800000000");
        user.setNickname("小明");
        UserDAO.getInstance().saveUser(user);

        JSONObject stored = new JSONObject(CacheDAO.getString("UserDAO.USER_INFO", null));
        // The stored wrapper marks the payload as encrypted, and the nickname does not appear in
        // the payload as plain text.
        assertTrue(stored.getBoolean("isEncrypted"));
        assertFalse(stored.getString("user").contains("小明"));

        // a fresh read goes through the stored, encrypted text
        java.lang.reflect.Field field = UserDAO.class.getDeclaredField("user");
        field.setAccessible(true);
        // Nulls the private field "user" on the singleton. Renaming that field breaks this test
        // with NoSuchFieldException.
        field.set(UserDAO.getInstance(), null);
        UserDTO read = UserDAO.getInstance().getUser();
        assertEquals("u1", read.getUuid());
        assertEquals("13800000000", read.getUserId());
        assertEquals("小明", read.getNickname());
        assertEquals(1, read.getType());

        UserDAO.getInstance().logout();
        UserDTO after = UserDAO.getInstance().getUser();
        assertEquals(0, after.getType());
        // Logout yields a type 0 user whose uuid differs from the first temporary one.
        assertNotEquals(temp.getUuid(), after.getUuid());
    }

    @Test
    public void userIsEncryptedOnADeviceWithoutAnAndroidId() throws Exception {
        TestSupport.resetApp();
        // With ANDROID_ID set to null, getUser must still store the user encrypted. The cache is
        // then expected to hold a DEVICE_ID of 32 lowercase hex characters.
        Settings.Secure.putString(AppContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        UserDAO.getInstance().getUser();
        assertTrue(new JSONObject(CacheDAO.getString("UserDAO.USER_INFO", null)).getBoolean("isEncrypted"));
        assertTrue(CacheDAO.getString("UserDAO.DEVICE_ID", null).matches("[0-9a-f]{32}"));
    }
}

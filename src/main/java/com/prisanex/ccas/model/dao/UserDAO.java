/*
 * Manages the current user: a copy cached in memory and persisted in CacheDAO as JSON, normally
 * AES-encrypted with a key derived from a stable device ID, plus server calls for verification
 * codes, login, registration, password changes, profile edits and account binding. When no user
 * can be loaded, a temporary user with a fresh UUID is created and saved. Login-style calls post
 * through BaseDAO, parse the returned data as JSON, throw CodeErrorException when its "code" is
 * not 0 and return the "qtUserBean" as a UserDTO; they do not call saveUser themselves. Per-key
 * scores are also cached under "UserDAO.SCORE." plus the given key.
 */
package com.prisanex.ccas.model.dao;

import android.content.Context;

import com.prisanex.ccas.AppContext;
import com.prisanex.ccas.Config;
import com.prisanex.ccas.R;
import com.prisanex.ccas.model.dto.UserDTO;
import com.prisanex.ccas.model.exception.CodeErrorException;
import com.prisanex.ccas.util.LOG;
import com.prisanex.ccas.util.StringUtils;
import com.prisanex.ccas.util.SystemUtils;

import org.json.JSONObject;

public class UserDAO extends BaseDAO {
    
    public static final String TAG = "UserDAO";
    
    private static UserDAO instance;
    
    private Context mContext;
    
    /**
     * In-memory copy, set only by a successful saveUser and cleared to null when saving fails.
     */
    private UserDTO user;
    
    // 获取用户访问单例
    public static synchronized UserDAO getInstance() {
        if (instance == null)
            instance = new UserDAO();
        
        return instance;
    }
    
    // 构造函数
    private UserDAO() {
        mContext = AppContext.getContext();
    }
    
    // 获取设备标识
    private String getDeviceId() {
        // The ID is read from SystemUtils only once and then reused from the cache, so the AES key
        // derived from it stays the same even if the device value later changes; losing this entry
        // would make stored encrypted users unreadable.
        String deviceId = CacheDAO.getString("UserDAO.DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = SystemUtils.getDeviceId();
            CacheDAO.saveString("UserDAO.DEVICE_ID", deviceId);
        }
        return deviceId;
    }
    
    // 获取用户信息
    public UserDTO getUser() {
        // A user loaded from the cache is returned without being stored in this field, so until
        // saveUser runs each call decodes the cache again.
        if (user != null)
            return user;
        
        String content = CacheDAO.getString("UserDAO.USER_INFO", null);
        if (content != null) {
            try {
                JSONObject json = new JSONObject(content);
                String text = json.getString("user");
                // isEncrypted is written by saveUser and tells whether the text is AES ciphertext
                // under the MD5 of the device ID or plain user JSON.
                if (json.getBoolean("isEncrypted")) {
                    String key = StringUtils.encryptByMD5(getDeviceId());
                    text = StringUtils.decryptByAES(text, key);
                }
                json = new JSONObject(text);
                return UserDTO.parse(json);
                
            } catch (Exception e) {
                // Any failure here, such as a wrong key, corrupt text or missing field, falls
                // through to creating a new temporary user.
                LOG.error(TAG, "Get User Failed!", e);
            }
        }
        
        // Reached when nothing is cached or decoding failed; the new temporary user overwrites the
        // stored entry and its UUID becomes the saved temp ID.
        UserDTO temp = createTempUser();
        saveUser(temp);
        return temp;
    }
    
    // 保存用户信息
    public void saveUser(UserDTO user) {
        String text = null;
        boolean isEncrypted = true;
        try {
            String key = StringUtils.encryptByMD5(getDeviceId());
            // Encryption is tried first; only if it throws is the plain JSON stored, with
            // isEncrypted false so getUser skips decryption.
            text = StringUtils.encryptByAES(user.toJsonString(), key);
            
        } catch (Exception e) {
            LOG.error(TAG, "Save User Failed!", e);
            try {
                text = user.toJsonString();
                isEncrypted = false;
            } catch (Exception e1) {
                LOG.error(TAG, "Save User Failed!", e1);
                // Both encrypted and plain serialization failed, so the cache is left unchanged
                // and the in-memory user cleared.
                this.user = null;
                return;
            }
        }
        
        try {
            JSONObject json = new JSONObject();
            json.put("isEncrypted", isEncrypted);
            json.put("user", text);
            CacheDAO.saveString("UserDAO.USER_INFO", json.toString());
            // The field is updated only after the cache write succeeds, so memory never holds a
            // user that was not saved.
            this.user = user;
            return;
            
        } catch (Exception e) {
            LOG.error(TAG, "Save User Failed!", e);
        }
        
        this.user = null;
    }
    
    public String getTempId() {
        // Defaults to an empty string when createTempUser has never run.
        return CacheDAO.getString("UserDAO.TEMP_ID", "");
    }
    
    public void saveTempId(String tempId) {
        CacheDAO.saveString("UserDAO.TEMP_ID", tempId);
    }
    
    private UserDTO createTempUser() {
        String uuid = StringUtils.randomUUID();
        
        UserDTO temp = new UserDTO();
        // 临时用户
        temp.setType(0);
        temp.setUuid(uuid);
        temp.setUserId("");
        temp.setNickname(mContext.getString(R.string.temp_user_nickname));
        temp.setPhotoUrl("");
        temp.setPhoneNum("");
        temp.setSecretId(null);
        temp.setSecretKey(null);
        
        // The same UUID is stored as the temp ID, which getTempId returns and bindAccount accepts
        // as tempId.
        saveTempId(uuid);
        
        return temp;
    }
    
    public void logout() {
        UserDTO temp = createTempUser();
        saveUser(temp);
    }
    
    public String fetchVerifyCode(String phoneNum, String action) throws Exception {
        JSONObject data = new JSONObject();
        data.put("phoneNum", phoneNum);
        data.put("action", action);
        
        String api = "/qtuser/api/v1/getCheckCode";
        // Uses the strict request, so a non-200 statusCode in the response fails before success is
        // checked.
        return executeStrictPostRequest(Config.getServerUrl() + api, data);
    }
    
    public UserDTO loginPhone(String phoneNum, String password) throws Exception {
        JSONObject data = new JSONObject();
        data.put("phoneNum", phoneNum);
        // Only the MD5 hash of the password is sent; register, forgetPwd and modifyPwd hash
        // passwords the same way.
        data.put("password", StringUtils.encryptByMD5(password));
        
        String api = "/qtuser/api/v1/login";
        String result = executePostRequest(Config.getServerUrl() + api, data);
        
        JSONObject json = new JSONObject(result);
        
        int errorCode = json.getInt("code");
        
        // A non-zero code inside the data is an error separate from the success flag, and the
        // numeric code is carried in the exception.
        if (errorCode != 0) {
            throw new CodeErrorException(errorCode);
        }
        
        return UserDTO.parse(json.getJSONObject("qtUserBean"));
    }
    
    public UserDTO loginThirdParty(String openId, String name, String photo, int type) throws Exception {
        JSONObject data = new JSONObject();
        data.put("openId", openId);
        data.put("nickName", name);
        data.put("headImg", photo);
        data.put("loginType", type);
        data.put("machineType", SystemUtils.getDeviceModel());
        data.put("pVersion", SystemUtils.getAppVersionName());
        data.put("channelCode", SystemUtils.getChannelId());
        data.put("subChannelCode", SystemUtils.getSubChannelId());
        data.put("mid", SystemUtils.getDeviceMID());
        
        String api = "/qtuser/api/v1/otherLogin";
        String result = executePostRequest(Config.getServerUrl() + api, data);
        
        JSONObject json = new JSONObject(result);
        
        int errorCode = json.getInt("code");
        
        if (errorCode != 0) {
            throw new CodeErrorException(errorCode);
        }
        
        return UserDTO.parse(json.getJSONObject("qtUserBean"));
    }
    
    public UserDTO register(String phoneNum, String password, String verifyCode) throws Exception {
        JSONObject data = new JSONObject();
        data.put("phoneNum", phoneNum);
        data.put("password", StringUtils.encryptByMD5(password));
        data.put("checkCode", verifyCode);
        data.put("loginType", 1);
        data.put("machineType", SystemUtils.getDeviceModel());
        data.put("pVersion", SystemUtils.getAppVersionName());
        data.put("channelCode", SystemUtils.getChannelId());
        data.put("subChannelCode", SystemUtils.getSubChannelId());
        data.put("mid", SystemUtils.getDeviceMID());
        
        String api = "/qtuser/api/v1/phoneRegister";
        String result = executePostRequest(Config.getServerUrl() + api, data);
        
        JSONObject json = new JSONObject(result);
        
        int errorCode = json.getInt("code");
        
        if (errorCode != 0) {
            throw new CodeErrorException(errorCode);
        }
        
        return UserDTO.parse(json.getJSONObject("qtUserBean"));
    }
    
    public UserDTO forgetPwd(String phoneNum, String password, String verifyCode) throws Exception {
        JSONObject data = new JSONObject();
        data.put("phoneNum", phoneNum);
        data.put("password", StringUtils.encryptByMD5(password));
        data.put("checkCode", verifyCode);
        
        String api = "/qtuser/api/v1/findPwd";
        String result = executePostRequest(Config.getServerUrl() + api, data);
        
        JSONObject json = new JSONObject(result);
        
        int errorCode = json.getInt("code");
        
        if (errorCode != 0) {
            throw new CodeErrorException(errorCode);
        }
        
        return UserDTO.parse(json.getJSONObject("qtUserBean"));
    }
    
    public void modifyPwd(String uid, String oldPwd, String newPwd) throws Exception {
        JSONObject data = new JSONObject();
        data.put("uid", uid);
        data.put("oldPwd", StringUtils.encryptByMD5(oldPwd));
        data.put("password", StringUtils.encryptByMD5(newPwd));
        
        String api = "/qtuser/api/v1/modifyPwd";
        String result = executePostRequest(Config.getServerUrl() + api, data);
        
        JSONObject json = new JSONObject(result);
        
        int errorCode = json.getInt("code");
        
        if (errorCode != 0) {
            throw new CodeErrorException(errorCode);
        }
    }
    
    public void modifyInfo(String uid, String name) throws Exception {
        JSONObject data = new JSONObject();
        data.put("uid", uid);
        data.put("nickName", name);
        
        String api = "/qtuser/api/v1/modifyUser";
        executePostRequest(Config.getServerUrl() + api, data);
    }
    
    public UserDTO bindAccount(String uid, String tempId, String secretId, String secretKey) throws Exception {
        JSONObject data = new JSONObject();
        data.put("uid", uid);
        data.put("tempId", tempId);
        data.put("secretId", secretId);
        data.put("secretKey", secretKey);
        
        String api = "/qtuser/api/v1/bindIntegral";
        String result = executePostRequest(Config.getServerUrl() + api, data);
        
        JSONObject json = new JSONObject(result);
        // Unlike the login methods, no "code" field is checked here; the user bean is parsed
        // directly.
        return UserDTO.parse(json.getJSONObject("qtUserBean"));
    }
    
    // 获取个人中心的积分
    public int getMyScore(String fkey) {
        // Each fkey gets its own cache entry; with fkey "week" the key is "UserDAO.SCORE.week",
        // and a key never saved reads as 0.
        String key = "UserDAO.SCORE." + fkey;
        return CacheDAO.getInt(key, 0);
    }
    
    // 保存个人中心的积分
    public void saveMyScore(String fkey, int score) {
        String key = "UserDAO.SCORE." + fkey;
        CacheDAO.saveInt(key, score);
    }
}

/*
 * Maps the server's user object and the app's saved copy onto one class: parse reads both, and
 * toJsonString writes the same keys, so a saved user parses back with its values. Setters let
 * callers change fields before saving again.
 */
package com.prisanex.ccas.model.dto;

import org.json.JSONObject;

/**
 * The signed-in user, or a temporary one. type: 0 temporary, 1 phone, other values a third-party
 * login type. uuid is the id the server keys the user's data by; userId is the id shown.
 */
public class UserDTO {

    private int type;
    private String uuid;
    private String userId;
    private String nickname;
    private String photoUrl;
    private String phoneNum;
    private String secretId;
    private String secretKey;

    // 解析服务器的qtUserBean，或toJsonString保存的内容
    public static UserDTO parse(JSONObject json) throws Exception {
        UserDTO dto = new UserDTO();
        // A missing loginType reads as 0, the temporary type.
        dto.type = json.optInt("loginType");
        // uid is the only required key; other missing strings become empty, except the secrets
        // below.
        dto.uuid = json.getString("uid");
        dto.userId = json.optString("userId");
        dto.nickname = json.optString("nickName");
        dto.photoUrl = json.optString("headImg");
        dto.phoneNum = json.optString("phoneNum");
        // The secrets stay null when the key is absent, so null means never given while an empty
        // string means given as empty.
        dto.secretId = json.has("secretId") ? json.optString("secretId") : null;
        dto.secretKey = json.has("secretKey") ? json.optString("secretKey") : null;
        return dto;
    }

    public String toJsonString() throws Exception {
        JSONObject json = new JSONObject();
        json.put("loginType", type);
        json.put("uid", uuid);
        json.put("userId", userId);
        json.put("nickName", nickname);
        json.put("headImg", photoUrl);
        json.put("phoneNum", phoneNum);
        // Putting a null value removes the key in org.json, so null secrets are left out and read
        // back as null; a null uid would likewise be dropped and make parse throw.
        json.put("secretId", secretId);
        json.put("secretKey", secretKey);
        return json.toString();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getSecretId() {
        return secretId;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}

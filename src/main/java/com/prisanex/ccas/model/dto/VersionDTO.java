package com.prisanex.ccas.model.dto;

import org.json.JSONObject;

/**
 * A newer app version offered by the server. action: 0 offer, 1 download then offer install,
 * 2 download then force install. path is the downloaded APK, set by DownloadAPKAction.
 */
public class VersionDTO {

    private String versionName;
    private int versionCode;
    private String description;
    private String url;
    private String md5;
    private int action;
    private String path;

    public static VersionDTO parse(JSONObject json) throws Exception {
        VersionDTO dto = new VersionDTO();
        dto.versionName = json.optString("versionName");
        dto.versionCode = json.optInt("versionCode");
        dto.description = json.optString("description");
        dto.url = json.getString("url");
        dto.md5 = json.optString("md5");
        dto.action = json.optInt("action");
        return dto;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public int getAction() {
        return action;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}

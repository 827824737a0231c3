/*
 * Keeps small app settings in CacheDAO under fixed string keys, calls the update, feedback and
 * app-open endpoints through BaseDAO, and opens the OnekeyShare dialog for sharing an image or the
 * app. getLBS and getUpdateUrl are static so other code reads them without the singleton;
 * CountDAO.packCountData reads the LBS value this way. Network methods build a JSON body from
 * SystemUtils device and channel fields and let BaseDAO's exceptions propagate to the caller,
 * while the share methods only configure and show the dialog.
 */
package com.prisanex.ccas.model.dao;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.prisanex.ccas.AppContext;
import com.prisanex.ccas.Config;
import com.prisanex.ccas.R;
import com.prisanex.ccas.model.dto.VersionDTO;
import com.prisanex.ccas.util.SystemUtils;

import java.util.Set;

import org.json.JSONObject;

public class SystemDAO extends BaseDAO {
    public static final String TAG = "SystemDAO";


    /**
     * Lazily created once by the synchronized getInstance; the private constructor only stores the
     * context used for string resources and for showing the share dialog.
     */
    private static SystemDAO instance;

    private Context mContext;

    // 获取系统管理单例
    public static synchronized SystemDAO getInstance() {
        if (instance == null)
            instance = new SystemDAO();

        return instance;
    }


    private SystemDAO() {
        mContext = AppContext.getContext();
    }

    public boolean checkIntroduce() {
        // Defaults to false until setHasIntroduce writes true; nothing in this class resets the
        // flag.
        return CacheDAO.getBoolean("SystemDAO.HAS_INTRODUCE", false);
    }

    public void setHasIntroduce() {
        CacheDAO.saveBoolean("SystemDAO.HAS_INTRODUCE", true);
    }

    public long getTimerConfig() {
        return CacheDAO.getLong("SystemDAO.TIMER_CONFIG", 0);
    }

    public void setTimerConfig(long config) {
        CacheDAO.saveLong("SystemDAO.TIMER_CONFIG", config);
    }

    public int getTimerPosition() {
        return CacheDAO.getInt("SystemDAO.TIMER_POSITION", 0);
    }

    public void setTimerPosition(int position) {
        CacheDAO.saveInt("SystemDAO.TIMER_POSITION", position);
    }

    public Set<String> getTimerSet() {
        // Returns null, not an empty set, when no set was ever saved, so callers must handle null.
        return CacheDAO.getStringSet("SystemDAO.TIMER_SET", null);
    }

    public void setTimerSet(Set<String> set) {
        CacheDAO.saveStringSet("SystemDAO.TIMER_SET", set);
    }

    public static String getLBS() {
        // Stored under a "SystemUtils." key prefix, unlike the "SystemDAO." keys above; changing
        // any key string makes earlier saved values unreadable.
        return CacheDAO.getString("SystemUtils.LBS", null);
    }

    public static void saveLBS(String lbs) {
        CacheDAO.saveString("SystemUtils.LBS", lbs);
    }

    public static String getUpdateUrl() {
        return CacheDAO.getString("SystemUtils.UPDATE_URL", null);
    }

    public static void saveUpdateUrl(String url) {
        CacheDAO.saveString("SystemUtils.UPDATE_URL", url);
    }

    public VersionDTO checkUpgrade() throws Exception {
        JSONObject update = new JSONObject();
        update.put("channelCode", SystemUtils.getChannelId());
        update.put("subChannelCode", SystemUtils.getSubChannelId());
        update.put("version", SystemUtils.getAppVersionName());
        update.put("versionCode", SystemUtils.getAppVersionCode());

        String api = "/updateManager/api/v1/update";
        // The returned data string is itself JSON holding a "code" field and, when an update is
        // offered, a "versionInfo" object.
        String result = executePostRequest(Config.getServerUrl() + api, update);

        JSONObject json = new JSONObject(result);
        // Only code 3 leads to parsing versionInfo into a VersionDTO; every other code returns
        // null.
        if (json.getInt("code") == 3) {
            JSONObject info = json.getJSONObject("versionInfo");
            return VersionDTO.parse(info);
        }

        return null;
    }

    public void feedback(String uid, String content, String attach) throws Exception {
        JSONObject data = new JSONObject();
        data.put("uid", uid);
        data.put("content", content);
        data.put("attach", attach);
        data.put("phoneModel", SystemUtils.getDeviceModel());
        data.put("pVersion", SystemUtils.getAppVersionName());
        data.put("sysVersion", SystemUtils.getSDKVersion());

        String api = "/qt/api/v1/feedback";
        executePostRequest(Config.getServerUrl() + api, data);
    }

    public void appStart() throws Exception {
        JSONObject data = new JSONObject();
        data.put("channelId", SystemUtils.getChannelId());
        data.put("subChannelId", SystemUtils.getSubChannelId());
        data.put("mid", SystemUtils.getDeviceMID());
        data.put("appid", SystemUtils.getAppID());
        data.put("pVersion", SystemUtils.getAppVersionName());
        data.put("sdkVersion", "");
        data.put("mac", SystemUtils.getDeviceMAC());
        // activeType is 1 when SystemUtils.isSystemApp() is true, otherwise 0.
        data.put("activeType", SystemUtils.isSystemApp() ? 1 : 0);
        data.put("protocolVersion", "");

        String api = "/qtuser/api/v1/qtOpen";
        executePostRequest(Config.getServerUrl() + api, data);
    }

    public void shareImage(Platform platform, String imageTitle, String imageUrl) {
        OnekeyShare oks = new OnekeyShare();
        oks.setSilent(false);
        // 主题
        oks.setTheme(OnekeyShareTheme.SKYBLUE);
        oks.setPlatform(platform.getName());
        // The message is the title followed by the app share text and the share redirect link in
        // parentheses, e.g. title "Sunset" gives "Sunset( <share text>
        // <server>/qtshare/api/v1/redishare )".
        oks.setText(imageTitle + "( " + mContext.getString(R.string.share_text_app)
                + " " + Config.getServerUrl() + "/qtshare/api/v1/redishare" + " )");
        oks.setImageUrl(imageUrl);
        // 启动分享GUI
        oks.show(mContext);
    }

    public void shareApp(Platform platform) {
        OnekeyShare oks = new OnekeyShare();
        oks.setSilent(false);
        // 主题
        oks.setTheme(OnekeyShareTheme.SKYBLUE);
        oks.setPlatform(platform.getName());
        oks.setText(mContext.getString(R.string.share_text_app) + " " + Config.getServerUrl() + "/qtshare/api/v1/redishare");
        oks.setImageUrl("http://cdn.example/iad/jpg/introduce.jpg");

        // The callback runs for the chosen platform and overrides the defaults set above: Wechat
        // and WechatMoments share a web page with the redirect URL and icon image, QQ links the
        // title to that URL, and QZone does the same plus a site name and site URL; any other
        // platform keeps the text and image set on oks.
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                if (Wechat.NAME.equals(platform.getName())) {    // 微信好友
                    paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
                    paramsToShare.setUrl(Config.getServerUrl() + "/qtshare/api/v1/redishare");
                    paramsToShare.setTitle(mContext.getString(R.string.share_text_app));
                    paramsToShare.setText(mContext.getString(R.string.share_text_app));
                    paramsToShare.setImageUrl("http://cdn.example/iad/jpg/icon.png");

                } else if (WechatMoments.NAME.equals(platform.getName())) {// 微信朋友圈
                    paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
                    paramsToShare.setUrl(Config.getServerUrl() + "/qtshare/api/v1/redishare");
                    paramsToShare.setTitle(mContext.getString(R.string.share_text_app));
                    paramsToShare.setText(mContext.getString(R.string.share_text_app));
                    paramsToShare.setImageUrl("http://cdn.example/iad/jpg/icon.png");

                } else if (QQ.NAME.equals(platform.getName())) {  // QQ分享
                    paramsToShare.setTitle(mContext.getString(R.string.share_text_app));
                    // The QQ and QZone branches set no share type and carry the link through
                    // setTitleUrl instead of setUrl.
                    paramsToShare.setTitleUrl(Config.getServerUrl() + "/qtshare/api/v1/redishare");
                    paramsToShare.setText(mContext.getString(R.string.share_text_app));
                    paramsToShare.setImageUrl("http://cdn.example/iad/jpg/icon.png");

                } else if (QZone.NAME.equals(platform.getName())) {  // QQ空间分享
                    paramsToShare.setTitle(mContext.getString(R.string.share_text_app));
                    paramsToShare.setTitleUrl(Config.getServerUrl() + "/qtshare/api/v1/redishare");
                    paramsToShare.setText(mContext.getString(R.string.share_text_app));
                    paramsToShare.setImageUrl("http://cdn.example/iad/jpg/icon.png");
                    // setSite and setSiteUrl are set only in this QZone branch.
                    paramsToShare.setSite(mContext.getString(R.string.app_name));
                    paramsToShare.setSiteUrl(Config.getServerUrl() + "/qtshare/api/v1/redishare");
                }
            }
        });
        // 启动分享GUI
        oks.show(mContext);
    }
}

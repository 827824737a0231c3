// Stand-in for ShareSDK's OnekeyShare: only the members the app calls; a share is only logged.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {

    private static final String TAG = "OnekeyShare";

    private boolean silent;
    private OnekeyShareTheme theme;
    private String platform;
    private String text;
    private String imageUrl;
    private ShareContentCustomizeCallback customizeCallback;

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setTheme(OnekeyShareTheme theme) {
        this.theme = theme;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.customizeCallback = callback;
    }

    /** Shares nothing: logs what would be shared, including what the customize callback sets. */
    public void show(Context context) {
        Log.i(TAG, "share (not sent, no sharing service): platform=" + platform + ", text=" + text
                + ", imageUrl=" + imageUrl + ", silent=" + silent + ", theme=" + theme);
        // The callback runs only when a platform was set; without one, OnekeyShare shows a share
        // menu and calls it for the chosen platform, which never happens here.
        if (customizeCallback != null && platform != null) {
            Platform.ShareParams params = new Platform.ShareParams();
            customizeCallback.onShare(ShareSDK.getPlatform(context, platform), params);
            Log.i(TAG, "customized share params for " + platform + ": " + params);
        }
    }
}

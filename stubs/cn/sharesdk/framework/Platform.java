// Stand-in for ShareSDK's Platform: only the members the app calls; no sign-in service here.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {

    public static final int SHARE_WEBPAGE = 4;

    private static final int ACTION_USER_INFOR = 8;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** True while the platform holds an account, which only authorizeForTest gives it. */
    public boolean isValid() {
        return db.userId != null;
    }

    /**
     * removeCookie is ignored and only the three account fields are cleared, whereas ShareSDK's
     * removeAccount(true) also clears the platform's web login cookies.
     */
    public void removeAccount(boolean removeCookie) {
        db.userId = null;
        db.userName = null;
        db.userIcon = null;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Empty body: the flag has no effect here, whereas ShareSDK's SSOSetting(true) stops sign-in
     * going through the platform's installed client.
     */
    public void SSOSetting(boolean disableSSO) {
    }

    /**
     * Posts the result to the main looper. It looks at the account when it runs: with one,
     * onComplete gets the account's fields; without one (the default), onError.
     */
    public void showUser(String account) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (isValid()) {
                    HashMap<String, Object> res = new HashMap<String, Object>();
                    res.put("userId", db.userId);
                    res.put("userName", db.userName);
                    res.put("userIcon", db.userIcon);
                    listener.onComplete(Platform.this, ACTION_USER_INFOR, res);
                } else {
                    listener.onError(Platform.this, ACTION_USER_INFOR,
                            new IllegalStateException(name + ": no sign-in service in this build"));
                }
            }
        });
    }

    /** Test hook: gives this platform an authorised account, as a sign-in would. */
    public void authorizeForTest(String userId, String userName, String userIcon) {
        db.userId = userId;
        db.userName = userName;
        db.userIcon = userIcon;
    }

    public static class ShareParams {

        private int shareType;
        private String title;
        private String titleUrl;
        private String text;
        private String imageUrl;
        private String url;
        private String site;
        private String siteUrl;

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setSite(String site) {
            this.site = site;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }

        @Override
        public String toString() {
            return "shareType=" + shareType + ", title=" + title + ", titleUrl=" + titleUrl + ", text=" + text
                    + ", imageUrl=" + imageUrl + ", url=" + url + ", site=" + site + ", siteUrl=" + siteUrl;
        }
    }
}

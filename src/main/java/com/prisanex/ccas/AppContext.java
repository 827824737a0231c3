package com.prisanex.ccas;

import android.app.Application;
import android.content.Context;

import com.prisanex.ccas.util.EXPORT;

/**
 * The application: holds the context that the DAOs and utils read statically, and registers the
 * data export receiver.
 */
public class AppContext extends Application {

    private static Context mContext;

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        mContext = getApplicationContext();
        super.onCreate();
        EXPORT.init(this);
    }
}

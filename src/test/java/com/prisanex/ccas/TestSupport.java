package com.prisanex.ccas;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.dbs.RequestManager;
import com.prisanex.ccas.model.action.CheckVersionAction;
import com.prisanex.ccas.model.action.CountDataAction;
import com.prisanex.ccas.model.action.DownloadAPKAction;
import com.prisanex.ccas.model.action.MyPaperAction;
import com.prisanex.ccas.model.dao.CacheDAO;
import com.prisanex.ccas.model.dao.CountDAO;
import com.prisanex.ccas.model.dao.SystemDAO;
import com.prisanex.ccas.model.dao.UserDAO;
import com.prisanex.ccas.model.dao.WallpaperDAO;
import com.prisanex.ccas.util.SystemUtils;
import com.qq.e.ads.splash.SplashAD;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Test set-up: the app's singletons and the stand-ins' static switches outlive a Robolectric
 * test's application, so each test starts them afresh; the server stand-in runs on this machine
 * and the app's server setting points at it.
 */
public class TestSupport {

    public static void resetApp() throws Exception {
        for (Class<?> c : new Class<?>[]{UserDAO.class, WallpaperDAO.class, CountDAO.class, SystemDAO.class,
                CountDataAction.class, MyPaperAction.class, CheckVersionAction.class, DownloadAPKAction.class}) {
            setStatic(c, "instance", null);
        }
        setStatic(SystemUtils.class, "mContext", AppContext.getContext());
        RequestManager.reset();
        SplashAD.presentAds(false);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    public static StubServer startServer() throws Exception {
        resetApp();
        StubServer server = StubServer.start(0);
        CacheDAO.saveString("Config.SERVER_URL", server.url());
        return server;
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until CountDataAction's upload (one at a time; a send meanwhile is skipped) has ended. */
    public static void waitUploadDone() throws Exception {
        Field running = CountDataAction.class.getSuperclass().getDeclaredField("running");
        running.setAccessible(true);
        waitFor(() -> !running.getBoolean(CountDataAction.getInstance()));
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}

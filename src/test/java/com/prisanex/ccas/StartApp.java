/*
 * Drives the whole app inside Robolectric against the local server that TestSupport starts: the
 * main screen launches the splash for a result, the splash runs on its own controller and its
 * result is handed back by hand, then the code waits for both content lists to fill and prints
 * what a user would read. The server is stopped whatever fails.
 */
package com.prisanex.ccas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.prisanex.ccas.ui.activity.MainActivity;
import com.prisanex.ccas.ui.activity.SplashScreenActivity;
import com.prisanex.ccas.ui.widget.PullGridView;
import com.prisanex.ccas.ui.widget.PullListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.StubServer;

/**
 * The start command (not part of the test run): mvn -q -B test -Dtest=StartApp. Starts the server
 * stand-in, launches MainActivity, follows its splash screen to the end and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = TestSupport.startServer();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The intent MainActivity started for a result; the splash is built from it so the
            // result can later be matched to it.
            Intent splashIntent = shadowOf(main).getNextStartedActivityForResult().intent;
            for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; )
                System.out.println("打开: " + started.getComponent().getShortClassName());
            ActivityController<SplashScreenActivity> splash =
                    Robolectric.buildActivity(SplashScreenActivity.class, splashIntent).setup();
            // Advancing the simulated clock one second runs the splash's work due by then, before
            // its texts are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("闪屏: " + texts(splash.get().getWindow().getDecorView()));
            // Six more seconds, seven in all, then the splash's finishing state and result code
            // are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            System.out.println("闪屏结束: finishing=" + splash.get().isFinishing()
                    + " result=" + shadowOf(splash.get()).getResultCode());
            // Separately built activities are not linked, so the result is delivered to
            // MainActivity explicitly with the same intent.
            shadowOf(main).receiveResult(splashIntent, shadowOf(splash.get()).getResultCode(), null);
            splash.pause().stop().destroy();

            ListView list = ((PullListView) main.findViewById(R.id.recommend_list)).getListView();
            AdapterView<?> grid = ((PullGridView) main.findViewById(R.id.category_grid)).getGridView();
            // Background loading fills the adapters; the list's count includes header views, so
            // with one header it needs a count of at least 2.
            TestSupport.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() && grid.getAdapter().getCount() > 0);

            System.out.println("标题栏: " + texts(main.findViewById(R.id.title_btn_right).getParent()));
            System.out.println("标签: " + texts(main.findViewById(R.id.main_tag_recommend).getParent()));
            System.out.println("推荐:");
            print(list);
            System.out.println("分类:");
            print(grid);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing())
                System.out.println("对话框: " + texts(dialog.getWindow().getDecorView()));
        } finally {
            server.stop();
        }
    }

    private static void print(AdapterView<?> view) {
        Adapter adapter = view.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            System.out.println("  " + texts(adapter.getView(i, null, view)));
    }

    /** The texts of the visible text views under a view, in layout order. */
    private static String texts(Object view) {
        StringBuilder out = new StringBuilder();
        // Takes Object because getParent() yields a ViewParent; anything neither TextView nor
        // ViewGroup adds nothing, and a hidden view hides its whole subtree.
        if (view instanceof View && ((View) view).getVisibility() != View.VISIBLE)
            return "";
        // Buttons extend TextView, so their labels are included too.
        if (view instanceof TextView)
            out.append(((TextView) view).getText()).append(' ');
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}

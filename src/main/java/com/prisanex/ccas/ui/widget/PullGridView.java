/*
 * Wraps a grid in a vertical scroll view that stacks a header, the grid and a footer, each as tall
 * as the view, and rests scrolled down by one header height so only the grid shows. Touches go to
 * the inner PullGrid. Once the grid is at its top or bottom and the finger passes the touch slop,
 * the grid stops scrolling itself and moves the outer view instead, revealing the header or
 * footer. On release, dropHeader and dropFooter either fire onRefresh or onLoad and hold the
 * refresh or load bar in view, or slide back to rest; the caller then calls refreshFinish or
 * loadFinish to reset the bar and return to rest. Outer slides and grid flings run as timed steps
 * on one background thread that posts each step to scrollHandler, and the last refresh time is
 * kept in SharedPreferences under the key given to setKey.
 */
package com.prisanex.ccas.ui.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.prisanex.ccas.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PullGridView extends ScrollView {

    /**
     * Callbacks fired on release: onRefresh from dropHeader once the header is pulled past its
     * pull bar, and onLoad from dropFooter once the footer is pulled past its load bar while no
     * load is running.
     */
    public interface OnPullListChangeListener {
        void onRefresh();

        void onLoad();
    }

    /**
     * The header's enabled flag doubles as the showHeader switch; every pull and drop method
     * checks it before changing header state.
     */
    private View headerView;
    /**
     * Height of the refreshing bar; while refreshing, the view rests at headerView height minus
     * this, so only the bar stays visible. This height and the other two bar heights stay zero
     * until the post runnable in init has measured them.
     */
    private int headerRefreshLayoutHeight;
    private PullGrid pullGrid;
    /**
     * Its tag holds the drawable id of the arrow now shown; pullHeaderBy compares against it so
     * the image only changes when the threshold is crossed.
     */
    private ImageView headerPullArrow;
    private TextView headerPullMsg;
    /**
     * Its enabled flag marks whether the last-update text has been filled for the current pull;
     * setKey and dropHeader clear it so the next pull fills the text again.
     */
    private TextView headerPullDate;
    /**
     * Height of the pull bar; the outer offset must fall to headerView height minus this value for
     * a release to start a refresh.
     */
    private int headerPullLayoutHeight;
    private View headerRefreshLayout;
    private TextView headerRefreshMsg;
    /**
     * Enabled means the header is in pull state; disabled, with headerRefreshLayout enabled, means
     * a refresh is in progress.
     */
    private View headerPullLayout;
    private OnPullListChangeListener onPullListChangeListener;
    private View footerView;
    /**
     * Enabled while a load is running; pullFooterBy and dropFooter check it so a second load does
     * not start before loadFinish.
     */
    private View footerRefreshProgress;
    private View footerRefreshLayout;
    private TextView footerRefreshMsg;
    /**
     * Height of the load bar; an offset at or past headerView height plus this starts a load, and
     * the view rests there while loading.
     */
    private int footerRefreshLayoutHeight;
    private RelativeDateFormat dateFormat;
    private SharedPreferences sp;
    /**
     * Preference key for the last refresh time; null hides the date line and skips saving.
     */
    private String key;

    /**
     * The edit-mode check keeps the layout preview from inflating the parts and opening
     * preferences.
     */
    public PullGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    private void init() {
        setVerticalScrollBarEnabled(false);
        setVerticalFadingEdgeEnabled(false);

        headerView = LayoutInflater.from(getContext()).inflate(
                R.layout.pull_scroll_view_header, null);
        // Kept invisible until the post runnable has measured the layout and scrolled the header
        // out of sight, so it does not flash on screen.
        headerView.setVisibility(View.INVISIBLE);
        headerPullLayout = headerView.findViewById(R.id.header_pull_layout);
        headerPullArrow = headerView
                .findViewById(R.id.header_pull_arrow);
        headerPullMsg = headerView
                .findViewById(R.id.header_pull_msg);
        headerPullDate = headerView
                .findViewById(R.id.header_pull_date);

        headerRefreshLayout = headerView
                .findViewById(R.id.header_refresh_layout);
        headerRefreshMsg = headerView
                .findViewById(R.id.header_refresh_msg);

        footerView = LayoutInflater.from(getContext()).inflate(
                R.layout.pull_scroll_view_footer, null);
        footerView.setVisibility(View.INVISIBLE);
        footerRefreshLayout = footerView
                .findViewById(R.id.footer_refresh_layout);
        footerRefreshProgress = footerView
                .findViewById(R.id.footer_refresh_progress);
        footerRefreshMsg = footerView
                .findViewById(R.id.footer_refresh_msg);

        // The cast holds because getGridView only ever creates a PullGrid.
        pullGrid = (PullGrid) getGridView();

        // A ScrollView holds a single child, so the header, grid and footer go into one vertical
        // column.
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(headerView);
        root.addView(pullGrid);
        root.addView(footerView);
        addView(root);

        // Measure the header/footer parts once laid out, then hide the header above the grid
        post(new Runnable() {

            public void run() {
                headerPullLayoutHeight = headerPullLayout.getHeight();
                headerRefreshLayoutHeight = headerRefreshLayout.getHeight();
                footerRefreshLayoutHeight = footerRefreshLayout.getHeight();

                headerPullLayout.setVisibility(View.VISIBLE);
                headerPullLayout.setEnabled(true);
                headerRefreshLayout.setVisibility(View.GONE);
                headerRefreshLayout.setEnabled(false);
                footerRefreshProgress.setVisibility(View.GONE);
                footerRefreshProgress.setEnabled(false);

                // headerView height becomes the resting offset that every pull, drop and finish
                // method measures against; for example, with a 1000 px header the grid sits at
                // offset 1000.
                scrollTo(0, headerView.getHeight());

                // Visibility follows the enabled flags only here, so showHeader and showFooter
                // change what is drawn only when called before this first run; later calls still
                // turn pulling on or off.
                if (headerView.isEnabled()) {
                    headerView.setVisibility(View.VISIBLE);
                } else {
                    headerView.setVisibility(View.INVISIBLE);
                }
                if (footerView.isEnabled()) {
                    footerView.setVisibility(View.VISIBLE);
                } else {
                    footerView.setVisibility(View.INVISIBLE);
                }
            }
        });

        // A single worker thread, so scroll animations and flings run one after another, never
        // overlapping. It ends after a second idle, so a view that is gone leaves no thread.
        threadPool = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        // One preferences file is named after this class, and separate lists tell their times
        // apart by key.
        sp = getContext().getSharedPreferences(
                PullGridView.class.getSimpleName(), Context.MODE_PRIVATE);

        dateFormat = new RelativeDateFormat(getContext());
    }

    /**
     * Only sets the enabled flag, which the pull and drop methods read to decide whether the
     * header reacts.
     */
    public void showHeader(boolean show) {
        headerView.setEnabled(show);
    }

    public void showFooter(boolean show) {
        footerView.setEnabled(show);
    }

    /**
     * Disabling the date line marks its text stale, so the next header pull fills it from
     * getUpdateTime.
     */
    public void setKey(String key) {
        this.key = key;
        if (key != null) {
            headerPullDate.setVisibility(View.VISIBLE);
        } else {
            headerPullDate.setVisibility(View.GONE);
        }
        headerPullDate.setEnabled(false);
    }

    /**
     * commit writes synchronously on the calling thread; refreshFinish is the caller.
     */
    private void saveUpdateTime(long milliSecond) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, milliSecond);
        editor.commit();
    }

    /**
     * With no saved time it formats the current time. It is only reached when key is non-null.
     */
    private String getUpdateTime() {
        return dateFormat.format(sp.getLong(key, System.currentTimeMillis()));
    }

    /**
     * Posted so it runs after the measuring runnable queued by init. Scrolling up by exactly the
     * pull bar height puts the offset on the threshold that dropHeader tests with <=, so the drop
     * starts a refresh as if the user had pulled; a 1000 px header and an 80 px bar give offset
     * 920.
     */
    public void toRefresh() {
        post(new Runnable() {

            public void run() {
                if (pullGrid.getCount() > 0) {
                    pullGrid.setSelection(0);
                }
                pullHeaderBy(0, -headerPullLayoutHeight);
                dropHeader();
            }
        });
    }

    /**
     * Same as toRefresh, run after delay milliseconds.
     */
    public void toDelayRefresh(long delay) {
        postDelayed(new Runnable() {

            public void run() {
                if (pullGrid.getCount() > 0) {
                    pullGrid.setSelection(0);
                }
                pullHeaderBy(0, -headerPullLayoutHeight);
                dropHeader();
            }
        }, delay);
    }

    /**
     * Puts the header back into pull state and resets the arrow tag to down, so the next pull
     * flips it from a known state, then slides to rest over 250 ms. The time is saved only when
     * the header is enabled and a key is set.
     */
    public void refreshFinish() {
        headerPullLayout.setVisibility(View.VISIBLE);
        headerPullLayout.setEnabled(true);
        headerPullArrow.setImageResource(R.drawable.pull_scroll_arrow_down);
        headerPullArrow.setTag(R.drawable.pull_scroll_arrow_down);
        headerPullMsg.setText(R.string.pull_view_pull_to_refresh);
        headerRefreshLayout.setVisibility(View.GONE);
        headerRefreshLayout.setEnabled(false);

        scrollViewTo(headerView.getHeight(), 250);

        if (headerView.isEnabled() && key != null) {
            saveUpdateTime(System.currentTimeMillis());
        }
    }

    /**
     * Jumps the grid to its last item and pushes the offset to headerView height plus the load bar
     * height. That is exactly the threshold dropFooter tests with >=, so it starts a load and
     * calls onLoad unless a load is already running.
     */
    public void toLoad() {
        post(new Runnable() {

            public void run() {
                if (pullGrid.getCount() > 0) {
                    pullGrid.setSelection(pullGrid.getCount() - 1);
                }
                pullFooterBy(0, footerRefreshLayoutHeight);
                dropFooter();
            }
        });
    }

    /**
     * Same as toLoad, run after delay milliseconds.
     */
    public void toDelayLoad(long delay) {
        postDelayed(new Runnable() {

            public void run() {
                if (pullGrid.getCount() > 0) {
                    pullGrid.setSelection(pullGrid.getCount() - 1);
                }
                pullFooterBy(0, footerRefreshLayoutHeight);
                dropFooter();
            }
        }, delay);
    }

    /**
     * Clearing the progress flag lets the next footer pull start a load again; the view then
     * slides back to rest over 250 ms.
     */
    public void loadFinish() {
        footerRefreshProgress.setVisibility(View.GONE);
        footerRefreshProgress.setEnabled(false);
        footerRefreshMsg.setText(R.string.pull_view_pull_to_load);

        scrollViewTo(headerView.getHeight(), 250);
    }

    /**
     * Creates the grid on the first call and returns the same instance afterwards, so init and
     * callers share one grid.
     */
    public GridView getGridView() {
        if (pullGrid == null) {
            pullGrid = new PullGrid(getContext());
        }
        return pullGrid;
    }

    public void setOnPullListChangeListener(
            OnPullListChangeListener onPullListChangeListener) {
        this.onPullListChangeListener = onPullListChangeListener;
    }

    /**
     * An offset below the resting point means part of the header is on screen.
     */
    private boolean isHeaderPulling() {
        return headerView.getHeight() - computeVerticalScrollOffset() > 0;
    }

    /**
     * An offset past the resting point means part of the footer is on screen.
     */
    private boolean isFooterPulling() {
        return computeVerticalScrollOffset() - headerView.getHeight() > 0;
    }

    /**
     * Scrolls the outer view by y, clamped at rest: at offset 990 with a 1000 px header, y = 30
     * scrolls by only 10. It then updates the header bar. Past the threshold the arrow flips to up
     * with the drop-to-refresh text, and back above it the arrow flips to down. The tag check
     * makes each flip happen once per crossing, and no rotation plays while the tag is still null.
     */
    private void pullHeaderBy(int x, int y) {
        // Never scroll past the resting position (header fully hidden)
        scrollBy(
                x,
                computeVerticalScrollOffset() + y > headerView.getHeight() ? headerView
                        .getHeight() - computeVerticalScrollOffset() : y);
        if (headerView.isEnabled() && headerPullLayout.isEnabled()) {
            if (computeVerticalScrollOffset() <= headerView.getHeight()
                    - headerPullLayoutHeight) {
                if (headerPullArrow.getTag() == null
                        || ((Integer) headerPullArrow.getTag()) != R.drawable.pull_scroll_arrow_up) {
                    headerPullArrow
                            .setImageResource(R.drawable.pull_scroll_arrow_up);
                    headerPullMsg.setText(R.string.pull_view_drop_can_refresh);
                    if (headerPullArrow.getTag() != null) {
                        RotateAnimation animation = new RotateAnimation(-180,
                                0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                        animation.setDuration(200);
                        headerPullArrow.startAnimation(animation);
                    }
                    headerPullArrow.setTag(R.drawable.pull_scroll_arrow_up);
                }
            } else if (computeVerticalScrollOffset() < headerView.getHeight()) {
                if (headerPullArrow.getTag() == null
                        || ((Integer) headerPullArrow.getTag()) != R.drawable.pull_scroll_arrow_down) {
                    headerPullArrow
                            .setImageResource(R.drawable.pull_scroll_arrow_down);
                    headerPullMsg.setText(R.string.pull_view_pull_to_refresh);
                    if (headerPullArrow.getTag() != null) {
                        RotateAnimation animation = new RotateAnimation(180, 0,
                                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                        animation.setDuration(200);
                        headerPullArrow.startAnimation(animation);
                    }
                    headerPullArrow.setTag(R.drawable.pull_scroll_arrow_down);
                }
            }
            // Fills the last-update text once per pull; dropHeader disables it again on release.
            if (key != null && !headerPullDate.isEnabled()) {
                headerPullDate.setEnabled(true);
                headerPullDate.setText(getResources().getString(
                        R.string.pull_view_last_update, getUpdateTime()));
            }
        }
    }

    /**
     * Mirror of pullHeaderBy for the footer. The clamp stops at rest, so offset 1010 with y = -30
     * scrolls by only -10. While no load is running, the message switches as the offset crosses
     * headerView height plus the load bar height.
     */
    private void pullFooterBy(int x, int y) {
        // Never scroll back above the resting position
        scrollBy(
                x,
                computeVerticalScrollOffset() + y < headerView.getHeight() ? headerView
                        .getHeight() - computeVerticalScrollOffset() : y);
        if (footerView.isEnabled() && !footerRefreshProgress.isEnabled()) {
            if (computeVerticalScrollOffset() >= headerView.getHeight()
                    + footerRefreshLayoutHeight) {
                if (footerRefreshMsg.getTag() == null
                        || (Integer) footerRefreshMsg.getTag() != R.string.pull_view_drop_can_load) {
                    footerRefreshMsg
                            .setText(R.string.pull_view_drop_can_load);
                }
            } else if (computeVerticalScrollOffset() > headerView.getHeight()) {
                if (footerRefreshMsg.getTag() == null
                        || (Integer) footerRefreshMsg.getTag() != R.string.pull_view_pull_to_load) {
                    footerRefreshMsg.setText(R.string.pull_view_pull_to_load);
                }
            }
        }
    }

    /**
     * Decides where the header settles on release, based on the current offset and on whether a
     * refresh is already running.
     */
    private void dropHeader() {
        if (headerView.isEnabled()) {
            if (headerPullLayout.isEnabled()) {
                headerPullDate.setEnabled(false);
                // Past the threshold it switches to the refreshing bar, fires onRefresh, then
                // slides to headerView height minus the refresh bar height so only that bar shows;
                // short of it, it slides back to rest.
                if (computeVerticalScrollOffset() <= headerView.getHeight()
                        - headerPullLayoutHeight) {
                    headerPullLayout.setVisibility(View.GONE);
                    headerPullLayout.setEnabled(false);
                    headerRefreshLayout.setVisibility(View.VISIBLE);
                    headerRefreshLayout.setEnabled(true);
                    headerRefreshMsg.setText(R.string.pull_view_refresh_now);
                    if (onPullListChangeListener != null) {
                        onPullListChangeListener.onRefresh();
                    }
                    scrollViewTo(headerView.getHeight()
                            - headerRefreshLayoutHeight, 250);
                } else if (computeVerticalScrollOffset() < headerView.getHeight()) {
                    scrollViewTo(headerView.getHeight(), 250);
                }
            } else {
                // During a refresh, a drag that opened more than the refresh bar snaps back to
                // showing just the bar, and a smaller opening hides the header fully while the
                // refresh keeps running.
                if (headerRefreshLayout.isEnabled()) {
                    if (computeVerticalScrollOffset() <= headerView.getHeight()
                            - headerRefreshLayoutHeight) {
                        scrollViewTo(headerView.getHeight()
                                - headerRefreshLayoutHeight, 250);
                    } else if (computeVerticalScrollOffset() < headerView.getHeight()) {
                        scrollViewTo(headerView.getHeight(), 250);
                    }
                }
            }
        } else {
            // With the header turned off, any exposure slides straight back to rest.
            scrollViewTo(headerView.getHeight(), 250);
        }
    }

    /**
     * Decides where the footer settles on release.
     */
    private void dropFooter() {
        if (footerView.isEnabled()) {
            if (computeVerticalScrollOffset() >= headerView.getHeight()
                    + footerRefreshLayoutHeight) {
                // Starts a load only if none is running, but slides to show the load bar either
                // way, so a repeated pull while loading settles on the bar again.
                if (!footerRefreshProgress.isEnabled()) {
                    footerRefreshProgress.setVisibility(View.VISIBLE);
                    footerRefreshProgress.setEnabled(true);
                    footerRefreshMsg.setText(R.string.pull_view_load_now);
                    if (onPullListChangeListener != null) {
                        onPullListChangeListener.onLoad();
                    }
                }
                scrollViewTo(headerView.getHeight() + footerRefreshLayoutHeight,
                        250);
            } else if (computeVerticalScrollOffset() > headerView.getHeight()) {
                // Short of the threshold, the footer slides back out of view.
                scrollViewTo(headerView.getHeight(), 250);
            }
        } else {
            scrollViewTo(headerView.getHeight(), 250);
        }
    }

    private ExecutorService threadPool;
    // Animates the outer scroll to toY in fixed steps posted to the UI thread
    private void scrollViewTo(final int toY, final long duration) {
        threadPool.execute(new Runnable() {

            public void run() {
                int interval = 25;
                int times = (int) (duration / interval);
                // The offset is read when the task starts running, not when it was queued, so
                // steps begin from wherever an earlier task left the view.
                int startY = computeVerticalScrollOffset();
                // The distance is split into duration / 25 steps, which is 10 steps for 250 ms.
                // Integer division truncates toward zero, so the steps can fall short: from 1000
                // to 925 each step is -7 and the tenth lands at 930. The message after the loop
                // then sends the exact target.
                int spaceY = (toY - startY) / times;
                for (int i = 0; i < times; i++) {
                    // Each step goes through scrollHandler so the scroll runs on the view's
                    // thread; arg2 carries the target y.
                    scrollHandler.obtainMessage(WHAT_SCROLL_OUTSIDE, 0,
                            spaceY * (i + 1) + startY).sendToTarget();
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                scrollHandler.obtainMessage(WHAT_SCROLL_OUTSIDE, 0, toY)
                        .sendToTarget();
            }
        });
    }

    /**
     * Limits the sizing in onMeasure to the first pass; later passes keep those sizes.
     */
    private boolean isMeasureDone = false;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size header, grid and footer to the full view once
        if (!isMeasureDone && !isInEditMode()) {
            isMeasureDone = true;
            // Header, grid and footer each take the full inner size, so the content is three view
            // heights and the header can be pulled down across the whole screen. Their
            // LayoutParams exist because addView in init gave each part defaults.
            int viewWidth = MeasureSpec.getSize(widthMeasureSpec)
                    - getPaddingLeft() - getPaddingRight();
            int viewHeight = MeasureSpec.getSize(heightMeasureSpec)
                    - getPaddingTop() - getPaddingBottom();

            ViewGroup.LayoutParams headerLayoutParams = headerView
                    .getLayoutParams();
            headerLayoutParams.width = viewWidth;
            headerLayoutParams.height = viewHeight;
            headerView.setLayoutParams(headerLayoutParams);

            ViewGroup.LayoutParams gridLayoutParams = pullGrid
                    .getLayoutParams();
            gridLayoutParams.width = viewWidth;
            gridLayoutParams.height = viewHeight;
            pullGrid.setLayoutParams(gridLayoutParams);

            ViewGroup.LayoutParams footerLayoutParams = footerView
                    .getLayoutParams();
            footerLayoutParams.width = viewWidth;
            footerLayoutParams.height = viewHeight;
            footerView.setLayoutParams(footerLayoutParams);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The outer view never takes touches; every gesture reaches PullGrid, which moves this view
     * through pullHeaderBy and pullFooterBy.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Returning false keeps ScrollView from scrolling on any touch that reaches it directly.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Message codes for scrollHandler: INSIDE scrolls the grid by arg1 px over arg2 ms, and
     * OUTSIDE scrolls this view to y arg2.
     */
    final private int WHAT_SCROLL_OUTSIDE = 10000, WHAT_SCROLL_INSIDE = 10001;

    /**
     * Created during construction, so it is bound to that thread's looper and runs the steps sent
     * from the worker thread there.
     */
    private Handler scrollHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case WHAT_SCROLL_INSIDE:
                pullGrid.smoothScrollBy(msg.arg1, msg.arg2);
                break;
            case WHAT_SCROLL_OUTSIDE:
                PullGridView.this.smoothScrollTo(msg.arg1, msg.arg2);
                break;
            default:
                break;
            }
        }
    };

    /**
     * An inner class so it can read and move the outer scroll. While isIntercept is set, it stops
     * its own scrolling and drives the outer view instead.
     */
    class PullGrid extends GridView {
        private boolean isIntercept = false;
        /**
         * The slop and fling limits come from ViewConfiguration, in pixels scaled for screen
         * density.
         */
        protected int touchSlop = ViewConfiguration.get(getContext())
                .getScaledTouchSlop();
        private VelocityTracker velocityTracker;
        private int maxVelocity = ViewConfiguration.get(getContext())
                .getScaledMaximumFlingVelocity();
        private int minVelocity = ViewConfiguration.get(getContext())
                .getScaledMinimumFlingVelocity();
        /**
         * Raw screen Y of the last handled point. Raw coordinates stay put while the outer scroll
         * moves the grid on screen, so deltas track only the finger.
         */
        private float touchY;

        public PullGrid(Context context) {
            super(context);
        }

        /**
         * An empty grid counts as being at the top, so an empty list can still be pulled to
         * refresh.
         */
        protected boolean isScrollTop() {
            if (getCount() == 0) {
                return true;
            } else {
                return getFirstVisiblePosition() == 0
                        && getChildAt(0) != null
                        && getChildAt(0).getTop() >= 0;
            }
        }

        /**
         * An empty grid also counts as being at the bottom; otherwise the last item must be shown
         * with its bottom inside the grid.
         */
        protected boolean isScrollBottom() {
            if (getCount() == 0) {
                return true;
            } else {
                return getLastVisiblePosition() == getCount() - 1
                        && getChildAt(getChildCount() - 1).getBottom() <= getHeight();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // In intercept mode the grid handles the gesture itself and never hands it to
            // GridView.
            if (isIntercept) {
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                }
                velocityTracker.addMovement(ev);
                switch (ev.getAction()) {
                // On release, an exposed header or footer settles through dropHeader or
                // dropFooter; otherwise the tracked speed, in px per second capped at maxVelocity,
                // feeds toFling.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isIntercept = false;
                    if (isHeaderPulling()) {
                        dropHeader();
                    } else if (isFooterPulling()) {
                        dropFooter();
                    } else {
                        velocityTracker.computeCurrentVelocity(1000,
                                maxVelocity);
                        toFling(velocityTracker.getYVelocity());
                    }
                    velocityTracker.recycle();
                    velocityTracker = null;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A positive distance means the finger moved down. Each branch resets touchY,
                    // so the next move uses only the new delta.
                    int moveDistance = (int) (ev.getRawY() - touchY);
                    if (moveDistance > 0) {
                        if (isFooterPulling()) {
                            touchY = ev.getRawY();
                            pullFooterBy(0, -moveDistance);
                        } else if (isHeaderPulling() || isScrollTop()) {
                            touchY = ev.getRawY();
                            pullHeaderBy(0,
                                    -Math.round((float) moveDistance / 2));
                        } else {
                            touchY = ev.getRawY();
                            // With nothing exposed and not at an edge, the grid scrolls itself by
                            // the finger's delta with zero duration.
                            smoothScrollBy(-moveDistance, 0);
                        }
                    } else {
                        if (isHeaderPulling()) {
                            touchY = ev.getRawY();
                            pullHeaderBy(0, -moveDistance);
                        } else if (isFooterPulling() || isScrollBottom()) {
                            touchY = ev.getRawY();
                            pullFooterBy(0,
                                    -Math.round((float) moveDistance / 2));
                        } else {
                            touchY = ev.getRawY();
                            smoothScrollBy(-moveDistance, 0);
                        }
                    }
                    break;
                }
                return true;
            } else {
                // In normal mode GridView scrolls as usual while this watches for the moment to
                // take over.
                switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchY = ev.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float distance = ev.getRawY() - touchY;
                    // If a bar is already showing, as during a refresh, any drag past touchSlop
                    // takes over.
                    if (isFooterPulling() || isHeaderPulling()) {
                        if (Math.abs(distance) > touchSlop) {
                            isIntercept = true;
                            touchY = ev.getRawY();
                            // Turning the event into a cancel makes GridView drop its own press
                            // and scroll state for this gesture.
                            ev.setAction(MotionEvent.ACTION_CANCEL);
                        }
                    } else {
                        // At an edge and moving away from the content, the distance builds up from
                        // the last point until it passes touchSlop.
                        if ((isScrollTop() && distance > 0)
                                || (isScrollBottom() && distance < 0)) {
                            if (Math.abs(distance) > touchSlop) {
                                isIntercept = true;
                                touchY = ev.getRawY();
                                ev.setAction(MotionEvent.ACTION_CANCEL);
                            }
                        } else {
                            // Otherwise the reference follows the finger, so the slop is counted
                            // from where the grid reached its edge rather than from the start of
                            // the gesture.
                            touchY = ev.getRawY();
                        }
                    }
                    break;
                }
                return super.onTouchEvent(ev);
            }
        }

        // Emulates a decelerating fling of the grid by posting shrinking scroll steps
        private void toFling(final float velocityY) {
            threadPool.execute(new Runnable() {

                public void run() {
                    float absVelocityY = Math.abs(velocityY);
                    // direction is +1 or -1. A downward finger (positive velocity)
                    // scrolls toward the top.
                    int direction = (int) (velocityY / absVelocityY);
                    // Flings slower than minVelocity do nothing.
                    if (absVelocityY > minVelocity) {
                        absVelocityY = Math.min(absVelocityY, maxVelocity);
                        // The grid's total scroll range caps the distance: the loop stops once the
                        // steps add up past it.
                        int offset = pullGrid.computeVerticalScrollRange();
                        // Duration rises linearly from 0 ms at minVelocity to 1000 ms at
                        // maxVelocity. With a minimum of 50 and a maximum of 8000, a 4025 px/s
                        // fling gives 500 ms, 25 steps of 20 ms, and a first step of 198 px.
                        int duration = (int) ((absVelocityY - minVelocity)
                                / (maxVelocity - minVelocity) * 1000);
                        int interval = 20;
                        int times = duration / interval;
                        int space = (int) (-direction
                                * (absVelocityY - minVelocity) / interval);
                        for (int i = 0; i < times
                                && offset > 0; i++) {
                            // Steps shrink linearly toward zero: 198, then 198 * 24 / 25 = 190,
                            // down to 7 for the last.
                            int spaceY = space
                                    * (times - i) / times;
                            offset -= Math.abs(spaceY);
                            // Each step asks the grid for smoothScrollBy over one 20 ms interval,
                            // run on the view's thread by scrollHandler.
                            scrollHandler.obtainMessage(
                                    WHAT_SCROLL_INSIDE, spaceY,
                                    interval).sendToTarget();
                            try {
                                Thread.sleep(interval);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }
}

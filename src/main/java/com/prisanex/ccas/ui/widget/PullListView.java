/*
 * A vertical ScrollView stacks a header, a ListView and a footer, each sized to the full viewport,
 * and rests scrolled down by one header height so only the list shows. The inner list takes every
 * touch, and when a drag runs past its top or bottom it scrolls the outer view instead, revealing
 * the header or footer. On release, dropHeader or dropFooter either fires onRefresh or onLoad and
 * parks at the refresh row, or slides back to rest. Scroll animations and flings run on one worker
 * thread that posts each step to scrollHandler, so views are only moved on the UI thread. The
 * refreshing and loading states persist until refreshFinish or loadFinish resets them.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.prisanex.ccas.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PullListView extends ScrollView {
	private View headerView;
	private View headerPullLayout;
	private ImageView headerPullArrow;
	private TextView headerPullMsg;
	private TextView headerPullDate;
	private View headerRefreshLayout;
	private TextView headerRefreshMsg;

	private View footerView;
	private View footerRefreshLayout;
	private View footerRefreshProgress;
	private TextView footerRefreshMsg;
	private PullList pullList;

	/**
	 * Read in the runnable posted by init; they stay zero until the first layout pass, so pull
	 * thresholds computed before then use zero.
	 */
	private int headerPullLayoutHeight;
	private int headerRefreshLayoutHeight;
	private int footerRefreshLayoutHeight;

	/**
	 * Set on the first onMeasure, so the child sizes are fixed once and later measure passes keep
	 * them.
	 */
	private boolean isMeasureDone = false;

	private OnPullListChangeListener onPullListChangeListener;

	private final int WHAT_SCROLL_OUTSIDE = 10000;
	private final int WHAT_SCROLL_INSIDE = 10001;
	/**
	 * The worker thread cannot move views, so it sends messages here: OUTSIDE scrolls this view to
	 * (arg1, arg2), and INSIDE scrolls the list by arg1 pixels over arg2 milliseconds.
	 */
	private Handler scrollHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_SCROLL_OUTSIDE:
				PullListView.this.smoothScrollTo(msg.arg1, msg.arg2);
				break;
			case WHAT_SCROLL_INSIDE:
				pullList.smoothScrollBy(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	private ExecutorService threadPool;

	/**
	 * Preference key under which the last refresh time is stored; while null, no date is shown or
	 * saved.
	 */
	private String key;
	private SharedPreferences sp;

	private RelativeDateFormat dateFormat;

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In edit mode init is skipped, so a layout preview shows an empty scroll view.
		if (!isInEditMode()) {
			init();
		}
	}

	private void init() {
		setVerticalScrollBarEnabled(false);
		setVerticalFadingEdgeEnabled(false);

		headerView = LayoutInflater.from(getContext()).inflate(R.layout.pull_scroll_view_header, null);
		headerView.setVisibility(View.INVISIBLE);
		headerPullLayout = headerView.findViewById(R.id.header_pull_layout);
		headerPullArrow = headerView.findViewById(R.id.header_pull_arrow);
		headerPullMsg = headerView.findViewById(R.id.header_pull_msg);
		headerPullDate = headerView.findViewById(R.id.header_pull_date);
		headerRefreshLayout = headerView.findViewById(R.id.header_refresh_layout);
		headerRefreshMsg = headerView.findViewById(R.id.header_refresh_msg);

		footerView = LayoutInflater.from(getContext()).inflate(R.layout.pull_scroll_view_footer, null);
		footerView.setVisibility(View.INVISIBLE);
		footerRefreshLayout = footerView.findViewById(R.id.footer_refresh_layout);
		footerRefreshProgress = footerView.findViewById(R.id.footer_refresh_progress);
		footerRefreshMsg = footerView.findViewById(R.id.footer_refresh_msg);

		// getListView creates the list here, so it already exists when a caller fetches it to set
		// an adapter.
		pullList = (PullList) getListView();

		LinearLayout root = new LinearLayout(getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(headerView);
		root.addView(pullList);
		root.addView(footerView);

		addView(root);

		// Heights are zero until layout, so they are read in a posted runnable; the header and
		// footer stay invisible until the first scroll parks the view at its rest offset of one
		// header height.
		post(new Runnable() {
			@Override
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

				/** 初始化滑动位置 **/
				PullListView.this.scrollTo(0, headerView.getHeight());

				// The enabled flags from showHeader and showFooter set visibility only here;
				// called later, they change only whether a pull can trigger, because drops on a
				// disabled header or footer always spring back.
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

		// A single thread runs scroll animations and flings one after another, never interleaved.
		// It ends after a second idle, so a view that is gone leaves no thread.
		threadPool = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

		sp = getContext().getSharedPreferences(PullListView.class.getSimpleName(), Context.MODE_PRIVATE);

		dateFormat = new RelativeDateFormat(getContext());
	}

	public void showHeader(boolean show) {
		headerView.setEnabled(show);
	}

	public void showFooter(boolean show) {
		footerView.setEnabled(show);
	}

	/**
	 * A null key hides the date row and turns off saving the update time.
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
	 * The time is stored under key in preferences named after this class; commit writes
	 * synchronously.
	 */
	private void saveUpdateTime(long updateTime) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(key, updateTime);
		editor.commit();
	}

	/**
	 * When nothing has been saved yet the default is the current time, so the first pull shows the
	 * just-now label.
	 */
	private String getUpdateTime() {
		return dateFormat.format(sp.getLong(key, System.currentTimeMillis()));
	}

	/**
	 * Selects the first item, pulls the header by exactly its pull-row height so the offset
	 * reaches the refresh threshold, then drops it, which fires onRefresh as a user pull would.
	 * Posting runs this after init's height-reading runnable.
	 */
	public void toRefresh() {
		post(new Runnable() {
			@Override
			public void run() {
				if (pullList.getCount() > 0) {
					pullList.setSelection(0);
				}
				pullHeaderBy(0, -headerPullLayoutHeight);
				dropHeader();
			}
		});
	}

	/**
	 * Same steps as toRefresh, run after delay milliseconds.
	 */
	public void toDelayRefresh(long delay) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (pullList.getCount() > 0) {
					pullList.setSelection(0);
				}
				pullHeaderBy(0, -headerPullLayoutHeight);
				dropHeader();
			}
		}, delay);
	}

	/**
	 * Restores the idle pull row with the down arrow and matching tag, so the next pull's arrow
	 * checks start from the down state, then slides back to rest over 250 ms.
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
			// 保存刷新时间
			saveUpdateTime(System.currentTimeMillis());
		}
	}

	/**
	 * Selects the last item and pulls the footer from rest offset H to H plus its refresh-row
	 * height, which meets dropFooter's threshold and fires onLoad.
	 */
	public void toLoad() {
		post(new Runnable() {
			@Override
			public void run() {
				if (pullList.getCount() > 0) {
					pullList.setSelection(pullList.getCount() - 1);
				}
				pullFooterBy(0, footerRefreshLayoutHeight);
				dropFooter();
			}
		});
	}

	public void toDelayLoad(long delay) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (pullList.getCount() > 0) {
					pullList.setSelection(pullList.getCount() - 1);
				}
				pullFooterBy(0, footerRefreshLayoutHeight);
				dropFooter();
			}
		}, delay);
	}

	/**
	 * Clearing the progress flag lets the next drag past the threshold fire onLoad again.
	 */
	public void loadFinish() {
		footerRefreshProgress.setVisibility(View.GONE);
		footerRefreshProgress.setEnabled(false);
		footerRefreshMsg.setText(R.string.pull_view_pull_to_load);

		scrollViewTo(headerView.getHeight(), 250);
	}

	/**
	 * Created lazily; init calls this first, so every later call returns that same list.
	 */
	public ListView getListView() {
		if (pullList == null) {
			pullList = new PullList(getContext());
		}
		return pullList;
	}

	public void setOnPullListChangeListener(OnPullListChangeListener onPullListChangeListener) {
		this.onPullListChangeListener = onPullListChangeListener;
	}

	/**
	 * The rest offset equals the header height, so a smaller offset means part of the header is on
	 * screen: with a header of 800 and offset 700, 100 pixels show.
	 */
	private boolean isHeaderPulling() {
		return headerView.getHeight() - computeVerticalScrollOffset() > 0;
	}

	private boolean isFooterPulling() {
		return computeVerticalScrollOffset() - headerView.getHeight() > 0;
	}

	/**
	 * Scrolls by y but clamps the offset at the rest position: from offset 780 with a header of
	 * 800, y = 50 becomes 20.
	 */
	private void pullHeaderBy(int x, int y) {
		scrollBy(x, computeVerticalScrollOffset() + y > headerView.getHeight() ? headerView.getHeight()
				- computeVerticalScrollOffset() : y);

		// Arrow and date updates happen only while the header is enabled and in its idle pull
		// state, not while the refresh row is shown.
		if (!headerView.isEnabled() || !headerPullLayout.isEnabled()) {
			return;
		}
		// Once the pull row is fully shown the arrow points up; between there and rest it points
		// down. The tag records the current image so each change is applied once per crossing, and
		// a null tag skips the flip animation on first use.
		if (computeVerticalScrollOffset() <= headerView.getHeight() - headerPullLayoutHeight) {
			if (headerPullArrow.getTag() == null || (Integer) headerPullArrow.getTag() != R.drawable.pull_scroll_arrow_up) {
				headerPullArrow.setImageResource(R.drawable.pull_scroll_arrow_up);
				headerPullMsg.setText(R.string.pull_view_drop_can_refresh);
				if (headerPullArrow.getTag() != null) {
					RotateAnimation animation = new RotateAnimation(-180f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
							RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					animation.setDuration(200);
					headerPullArrow.startAnimation(animation);
				}
				headerPullArrow.setTag(R.drawable.pull_scroll_arrow_up);
			}
		} else if (computeVerticalScrollOffset() < headerView.getHeight()) {
			if (headerPullArrow.getTag() == null || (Integer) headerPullArrow.getTag() != R.drawable.pull_scroll_arrow_down) {
				headerPullArrow.setImageResource(R.drawable.pull_scroll_arrow_down);
				headerPullMsg.setText(R.string.pull_view_pull_to_refresh);
				if (headerPullArrow.getTag() != null) {
					RotateAnimation animation = new RotateAnimation(180f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
							RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					animation.setDuration(200);
					headerPullArrow.startAnimation(animation);
				}
				headerPullArrow.setTag(R.drawable.pull_scroll_arrow_down);
			}
		}

		/** 如果有上一次刷新时间，则显示 **/
		if (key == null || headerPullDate.isEnabled()) {
			return;
		}

		// The date row's enabled flag marks it as filled for this pull; dropHeader and setKey
		// clear it, so the saved time is read once per pull.
		headerPullDate.setEnabled(true);
		headerPullDate.setText(getResources().getString(R.string.pull_view_last_update, getUpdateTime()));
	}

	/**
	 * Mirrors pullHeaderBy: the offset is clamped so it never drops below the rest position, and
	 * labels are left alone while loading is in progress.
	 */
	private void pullFooterBy(int x, int y) {
		scrollBy(x, computeVerticalScrollOffset() + y < headerView.getHeight() ? headerView.getHeight()
				- computeVerticalScrollOffset() : y);

		if (!footerView.isEnabled() || footerRefreshProgress.isEnabled()) {
			return;
		}
		// The threshold is the footer's refresh row fully shown, an offset of at least the header
		// height plus that row's height.
		if (computeVerticalScrollOffset() >= headerView.getHeight() + footerRefreshLayoutHeight) {
			if (footerRefreshMsg.getTag() == null || (Integer) footerRefreshMsg.getTag() != R.string.pull_view_drop_can_load) {
				footerRefreshMsg.setText(R.string.pull_view_drop_can_load);
			}
		} else if (computeVerticalScrollOffset() > headerView.getHeight()) {
			if (footerRefreshMsg.getTag() == null || (Integer) footerRefreshMsg.getTag() != R.string.pull_view_pull_to_load) {
				footerRefreshMsg.setText(R.string.pull_view_pull_to_load);
			}
		}
	}

	/**
	 * From the idle state, a pull past the threshold switches to the refresh row, notifies the
	 * listener and parks so just that row shows, while a shorter pull springs back. While already
	 * refreshing, a longer pull parks at the refresh row and a shorter one hides the header
	 * without ending the refresh.
	 */
	private void dropHeader() {
		if (headerView.isEnabled()) {
			if (headerPullLayout.isEnabled()) {
				headerPullDate.setEnabled(false);

				if (computeVerticalScrollOffset() <= headerView.getHeight() - headerPullLayoutHeight) {
					headerPullLayout.setVisibility(View.GONE);
					headerPullLayout.setEnabled(false);

					headerRefreshLayout.setVisibility(View.VISIBLE);
					headerRefreshLayout.setEnabled(true);
					headerRefreshMsg.setText(R.string.pull_view_refresh_now);

					if (onPullListChangeListener != null) {
						onPullListChangeListener.onRefresh();
					}

					scrollViewTo(headerView.getHeight() - headerRefreshLayoutHeight, 250);
				} else if (computeVerticalScrollOffset() < headerView.getHeight()) {
					scrollViewTo(headerView.getHeight(), 250);
				}
			} else if (headerRefreshLayout.isEnabled()) {
				if (computeVerticalScrollOffset() <= headerView.getHeight() - headerRefreshLayoutHeight) {
					scrollViewTo(headerView.getHeight() - headerRefreshLayoutHeight, 250);
				} else if (computeVerticalScrollOffset() < headerView.getHeight()) {
					scrollViewTo(headerView.getHeight(), 250);
				}
			}
		} else {
			scrollViewTo(headerView.getHeight(), 250);
		}
	}

	/**
	 * Past the threshold the footer parks with its refresh row shown, and onLoad fires only if
	 * loading is not already in progress; a shorter pull springs back to rest.
	 */
	private void dropFooter() {
		if (footerView.isEnabled()) {
			if (computeVerticalScrollOffset() >= headerView.getHeight() + footerRefreshLayoutHeight) {
				if (!footerRefreshProgress.isEnabled()) {
					footerRefreshProgress.setVisibility(View.VISIBLE);
					footerRefreshProgress.setEnabled(true);
					footerRefreshMsg.setText(R.string.pull_view_load_now);

					if (onPullListChangeListener != null) {
						onPullListChangeListener.onLoad();
					}
				}
				scrollViewTo(headerView.getHeight() + footerRefreshLayoutHeight, 250);
			} else if (computeVerticalScrollOffset() > headerView.getHeight()) {
				scrollViewTo(headerView.getHeight(), 250);
			}
		} else {
			scrollViewTo(headerView.getHeight(), 250);
		}
	}

	/**
	 * Splits the move into duration/25 steps sent 25 ms apart, then sends y itself so rounding
	 * leaves no gap: from 500 to 1000 over 250 ms, count is 10 and each step is 50, giving 550
	 * through 1000. The start offset is read when the task starts running, not when it is queued.
	 */
	private void scrollViewTo(final int y, final long duration) {
		threadPool.execute(new Runnable() {
			public void run() {
				int count = (int) (duration / 25);
				int startY = computeVerticalScrollOffset();
				int offsetY = (y - startY) / count;
				for (int i = 0; i < count; i++) {
					scrollHandler.obtainMessage(WHAT_SCROLL_OUTSIDE, 0, startY + offsetY * (i + 1)).sendToTarget();
					try {
						Thread.sleep(25);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				scrollHandler.obtainMessage(WHAT_SCROLL_OUTSIDE, 0, y).sendToTarget();
			}
		});
	}

	/**
	 * The outer view ignores touches; the inner list handles every drag and moves this view
	 * through pullHeaderBy and pullFooterBy.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	/**
	 * On the first measure only, the header, list and footer are each sized to the inner viewport,
	 * making the content three viewports tall, so the rest offset of one header height shows
	 * exactly the list.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!isMeasureDone && !isInEditMode()) {
			isMeasureDone = true;

			int w = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
			int h = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

			ViewGroup.LayoutParams headerViewLayoutParams = headerView.getLayoutParams();
			headerViewLayoutParams.width = w;
			headerViewLayoutParams.height = h;
			headerView.setLayoutParams(headerViewLayoutParams);

			ViewGroup.LayoutParams pullListLayoutParams = pullList.getLayoutParams();
			pullListLayoutParams.width = w;
			pullListLayoutParams.height = h;
			pullList.setLayoutParams(pullListLayoutParams);

			ViewGroup.LayoutParams footerViewLayoutParams = footerView.getLayoutParams();
			footerViewLayoutParams.width = w;
			footerViewLayoutParams.height = h;
			footerView.setLayoutParams(footerViewLayoutParams);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Called from dropHeader or dropFooter when a pull starts a refresh or a load.
	 */
	public interface OnPullListChangeListener {
		void onRefresh();

		void onLoad();
	}

	/**
	 * Until a drag leaves its scroll range this behaves as a normal ListView; after that it takes
	 * over the gesture and scrolls the outer view to reveal the header or footer.
	 */
	class PullList extends ListView {
		private float touchY;
		private boolean isIntercept = false;

		protected int touchSlop;
		private int maxVelocity;
		private int minVelocity;
		private VelocityTracker velocityTracker;

		public PullList(Context context) {
			super(context);
			touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			maxVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
			minVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
		}

		/**
		 * An empty list counts as both top and bottom, so a drag in either direction starts a
		 * pull.
		 */
		protected boolean isScrollTop() {
			if (getCount() == 0) {
				return true;
			}
			return getFirstVisiblePosition() == 0 && (getChildAt(0).getTop() == 0 || computeVerticalScrollOffset() == 0);
		}

		protected boolean isScrollBottom() {
			if (getCount() == 0) {
				return true;
			}
			return getLastVisiblePosition() == getCount() - 1 && getChildAt(getChildCount() - 1).getBottom() <= getHeight();
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// In intercept mode every later event of the gesture is consumed here and never
			// reaches ListView.
			if (isIntercept) {
				if (velocityTracker == null) {
					velocityTracker = VelocityTracker.obtain();
				}
				velocityTracker.addMovement(ev);

				switch (ev.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					isIntercept = false;
					// On release, a shown header or footer settles; otherwise the tracked
					// velocity, in pixels per second capped at maxVelocity, drives a fling.
					if (isHeaderPulling()) {
						dropHeader();
					} else if (isFooterPulling()) {
						dropFooter();
					} else {
						velocityTracker.computeCurrentVelocity(1000, maxVelocity);
						toFling(velocityTracker.getYVelocity());
					}
					velocityTracker.recycle();
					velocityTracker = null;
					break;
				case MotionEvent.ACTION_MOVE:
					int offsetY;
					// A positive offsetY means the finger moved down. touchY is reset on every move, so
					// offsets are per-event deltas.
					if ((offsetY = (int) (ev.getRawY() - touchY)) > 0) {
						// Finger moving down: a shown footer is pushed back at the full finger
						// distance, the header is pulled at half distance (31 pixels become 16),
						// and otherwise the list scrolls by the delta.
						if (isFooterPulling()) {
							touchY = ev.getRawY();
							pullFooterBy(0, -offsetY);
						} else if (isHeaderPulling() || isScrollTop()) {
							touchY = ev.getRawY();
							pullHeaderBy(0, -Math.round(offsetY / 2f));
						} else {
							touchY = ev.getRawY();
							smoothScrollBy(-offsetY, 0);
						}
					} else {
						// Finger moving up: a shown header is pushed back at the full distance,
						// the footer is pulled at half distance, and otherwise the list scrolls.
						if (isHeaderPulling()) {
							touchY = ev.getRawY();
							pullHeaderBy(0, -offsetY);
						} else if (isFooterPulling() || isScrollBottom()) {
							touchY = ev.getRawY();
							pullFooterBy(0, -Math.round(offsetY / 2f));
						} else {
							touchY = ev.getRawY();
							smoothScrollBy(-offsetY, 0);
						}
					}
					break;
				}
				return true;
			}
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchY = ev.getRawY();
				break;
			// Once a move beyond touchSlop goes outward from an edge, or a header or footer is
			// already shown, the event becomes ACTION_CANCEL so ListView ends its own gesture, and
			// touchY restarts from this point.
			case MotionEvent.ACTION_MOVE:
				float dY = ev.getRawY() - touchY;
				if (PullListView.this.isHeaderPulling() || PullListView.this.isFooterPulling()) {
					if (Math.abs(dY) > touchSlop) {
						isIntercept = true;
						touchY = ev.getRawY();
						ev.setAction(MotionEvent.ACTION_CANCEL);
					}
				} else if ((isScrollTop() && dY > 0) || (isScrollBottom() && dY < 0)) {
					if (Math.abs(dY) > touchSlop) {
						isIntercept = true;
						touchY = ev.getRawY();
						ev.setAction(MotionEvent.ACTION_CANCEL);
					}
				} else {
					// Following the finger here measures the slop from where the list reached its
					// edge, not from the touch-down point.
					touchY = ev.getRawY();
				}
				break;
			}
			return super.onTouchEvent(ev);
		}

		/**
		 * At or below minVelocity nothing happens. Otherwise the fling lasts up to one second, in
		 * proportion to the speed above minVelocity, in 20 ms steps that shrink linearly, and the
		 * list's scroll range caps the total distance. With minVelocity 100 and maxVelocity 8100,
		 * a velocity of -4100 gives time 500, count 25 and avg 200, so steps of 200, 192 and so on
		 * down to 8 pixels, each scrolling toward later items.
		 */
		private void toFling(final float velocity) {
			threadPool.execute(new Runnable() {
				@Override
				public void run() {
					float absVelocity;
					if ((absVelocity = Math.abs(velocity)) > minVelocity) {
						int direction = (int) (velocity / absVelocity);
						absVelocity = Math.min(absVelocity, maxVelocity);
						int offsetY = pullList.computeVerticalScrollRange();
						int time = (int) ((absVelocity - minVelocity) / (maxVelocity - minVelocity) * 1000);
						int avg = (int) (-direction * (absVelocity - minVelocity) / 20);
						int count = time / 20;
						for (int i = 0; i < count; i++) {
							int dy = (count - i) * avg / count;
							if (offsetY <= 0) {
								break;
							}
							offsetY -= Math.abs(dy);
							scrollHandler.obtainMessage(WHAT_SCROLL_INSIDE, dy, 20).sendToTarget();
							try {
								Thread.sleep(20);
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

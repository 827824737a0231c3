/*
 * Shows one category's wallpapers as a pull-to-refresh list where each row holds three thumbnails,
 * with feed ads placed into even rows. A refresh or load-more gesture queues a mode in
 * pullOrderList. The single background PullTask waits on that list, fetches a page through
 * WallpaperDAO, drops ids it has already seen and posts the result to handler. On the main thread,
 * handler ends the pull animation and updates CategoryAdapter. Ads are requested by getDspAD at
 * start-up and after each non-empty extra page, arrive through uiUpdate, and are bound into rows
 * by the adapter, while setClickAdEvent records touch coordinates that are reported when an ad is
 * clicked.
 */
package com.prisanex.ccas.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dbs.AdShow;
import com.dbs.Logger;
import com.dbs.RequestManager;
import com.prisanex.ccas.R;
import com.prisanex.ccas.model.dao.WallpaperDAO;
import com.prisanex.ccas.model.dto.CategoryDTO;
import com.prisanex.ccas.model.dto.WallpaperDTO;
import com.prisanex.ccas.ui.widget.LayoutHelper;
import com.prisanex.ccas.ui.widget.PullListView;
import com.prisanex.ccas.util.BitmapLoader;
import com.prisanex.ccas.util.LOG;
import com.prisanex.ccas.util.NetworkUtils;
import com.prisanex.ccas.util.ThreadPool;
import com.zz.sdk.core.DspAdApi;
import com.zz.sdk.core.DspAdManager;
import com.zz.sdk.core.common.dsp.ZZAdEntity;
import com.zz.sdk.core.common.statistics.StatisticsUtils;
import com.zz.sdk.framework.utils.LogUtils;
import com.zz.sdk.framework.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

public class WallpaperCategoryFragment extends BaseFragment implements PullListView.OnPullListChangeListener
        , View.OnClickListener {

    public static final String TAG = "WallpaperCategoryFragment";

    /**
     * Queue of pending fetch requests, 0 for refresh and 1 for load more, and also the monitor
     * PullTask waits on, so every read or write happens inside synchronized (pullOrderList).
     */
    private final ArrayList<Integer> pullOrderList = new ArrayList<Integer>();

    private PullListView pullListView;
    private CategoryAdapter adapter;
    /**
     * Ids of wallpapers delivered since the last page-1 fetch, used only on the worker thread to
     * drop repeats across pages; cleared whenever page 1 is fetched again.
     */
    private Set<String> wallpaperSet = new HashSet<String>();

    private int width;
    private int height;
    /**
     * Set on the main thread when a gesture starts and cleared by handler when its result arrives,
     * so handler knows whether to end the header or the footer animation.
     */
    private boolean isRefresh = false;
    private boolean isLoad = false;
    /**
     * Last page fetched without error; 0 means nothing has been fetched yet, which forces the next
     * fetch into refresh mode.
     */
    private int lastPage = 0;
    /**
     * Handle of the running PullTask; cancelling it in onDestroyView interrupts the worker thread.
     */
    private Future pullFuture;
    private CategoryDTO categoryDTO;
    private float density;

    /**
     * Message codes sent from fetchWallpaperList to handler: REFRESH codes follow a page-1 fetch,
     * LOAD codes follow any later page.
     */
    private final int WHAT_REFRESH_DONE = 10000;
    private final int WHAT_REFRESH_FAILED = 10001;
    private final int WHAT_LOAD_DONE = 10002;
    private final int WHAT_LOAD_FAILED = 10003;

    /**
     * Keys for mClickCoordinatesMap: D marks the touch-down event and U the up or cancel event, X
     * and Y give the axis, A holds raw screen coordinates and R holds coordinates relative to the
     * ad view.
     */
    public static final String DX_R = "DX_R";
    public static final String DY_R = "DY_R";
    public static final String DX_A = "DX_A";
    public static final String DY_A = "DY_A";
    public static final String UX_R = "UX_R";
    public static final String UY_R = "UY_R";
    public static final String UX_A = "UX_A";
    public static final String UY_A = "UY_A";

    /***
     * 要被填充到ad坐标信息里面的值
     */
    private Map<String, Integer> mClickCoordinatesMap = null;


    /**
     * Built in a field initializer, so it is bound to the looper of the thread that constructs the
     * fragment; results from the worker thread are applied here.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Results can arrive after the fragment is detached, and then getActivity and the
            // views may no longer be usable, so they are dropped.
            if (!isAdded()) return;
            switch (msg.what) {
                // A load gesture can produce a REFRESH result when fetchWallpaperList forces page
                // 1, so this branch ends whichever animation is running; refreshData then replaces
                // the whole list.
                case WHAT_REFRESH_DONE:
                    if (isRefresh) {
                        isRefresh = false;
                        pullListView.refreshFinish();
                    } else if (isLoad) {
                        isLoad = false;
                        pullListView.loadFinish();
                    }
                    ArrayList<WallpaperDTO> wallpaperRefreshDTOList = msg.getData().getParcelableArrayList("WallpaperDTO");
                    adapter.refreshData(wallpaperRefreshDTOList);
                    break;
                case WHAT_REFRESH_FAILED:
                    if (isRefresh) {
                        isRefresh = false;
                        pullListView.refreshFinish();
                    } else if (isLoad) {
                        isLoad = false;
                        pullListView.loadFinish();
                    }
                    // The toast tells a general failure apart from a missing network, based on the
                    // network state at the time the message is handled.
                    if (NetworkUtils.isNetworkValid()) {
                        Toast.makeText(getActivity(), R.string.toast_refresh_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.toast_network_invalid, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case WHAT_LOAD_DONE:
                    if (isLoad) {
                        isLoad = false;
                        pullListView.loadFinish();
                    }
                    ArrayList<WallpaperDTO> wallpaperLoadDTOList = msg.getData().getParcelableArrayList("WallpaperDTO");
                    // Appends the page; when the page is non-empty a further ad is requested, so
                    // the number of ads grows as the list grows.
                    adapter.loadData(wallpaperLoadDTOList);

                    if (wallpaperLoadDTOList != null && wallpaperLoadDTOList.size() > 0) {//加载更多时加载广告
                        getDspAD();
                    }


                    break;
                case WHAT_LOAD_FAILED:
                    if (isLoad) {
                        isLoad = false;
                        pullListView.loadFinish();
                    }
                    if (NetworkUtils.isNetworkValid()) {
                        Toast.makeText(getActivity(), R.string.toast_load_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.toast_network_invalid, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * onActivityCreated reads the "CategoryDTO" argument back, so the fragment needs to be created
     * through this method.
     */
    public static WallpaperCategoryFragment getInstance(CategoryDTO category) {
        Bundle args = new Bundle();
        args.putParcelable("CategoryDTO", category);
        WallpaperCategoryFragment fragment = new WallpaperCategoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_wallpaper_category;
    }

    @Override
    protected String getFragmentName() {
        return TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Screen size in pixels is sent with every wallpaper request.
        width = getResources().getDisplayMetrics().widthPixels;
        height = getResources().getDisplayMetrics().heightPixels;
        categoryDTO = getArguments().getParcelable("CategoryDTO");

        // The adapter has to exist before any fetch runs, because fetchWallpaperList reads
        // adapter.data.
        adapter = new CategoryAdapter();
        // Starts the one worker; it blocks until onRefresh or onLoad queues a mode.
        pullFuture = ThreadPool.submit(new PullTask());

        findViewById(R.id.title_btn_left).setOnClickListener(this);
        ((TextView) findViewById(R.id.category_title)).setText(categoryDTO.getName());

        pullListView = (PullListView) findViewById(R.id.wallpaper_category_list);
        pullListView.setOnPullListChangeListener(this);
        pullListView.showHeader(true);
        pullListView.showFooter(true);
        pullListView.setKey(null);

        pullListView.getListView().setDivider(null);
        pullListView.getListView().setCacheColorHint(Color.TRANSPARENT);
        pullListView.getListView().setVerticalScrollBarEnabled(false);
        pullListView.getListView().setAdapter(adapter);
        // Posted, so it runs on a later pass of the UI message loop; the divider is 2.2% of the
        // content width, for example 1000 px gives 22 px.
        pullListView.post(new Runnable() {
            @Override
            public void run() {
                pullListView.getListView().setDividerHeight((int) (LayoutHelper.getContentWidth() * 0.022f));

            }
        });

        // Cached wallpapers for this user and category are shown at once, before any network
        // result, and the first ad request goes out.
        adapter.refreshData(WallpaperDAO.getInstance().getWallpaperCache(getUser().getUuid(), categoryDTO.getId()));
        getDspAD();

        // An automatic refresh runs 500 ms after first creation; a restored fragment gets no
        // automatic refresh.
        if (savedInstanceState == null) pullListView.toDelayRefresh(500);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Interrupting the worker makes its wait() throw, which ends the PullTask loop; a fetch
        // already in flight finishes but posts nothing.
        pullFuture.cancel(true);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_btn_left:
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        isRefresh = true;
        addTask(0);
    }

    @Override
    public void onLoad() {
        isLoad = true;
        addTask(1);
    }

    /**
     * notify wakes the single waiting worker; requests are served in FIFO order, and two equal
     * requests cause two fetches.
     */
    private void addTask(int mode) {
        Logger.e("WallpaperCategoryFragment  ---->> addTask 拉取壁纸");
        synchronized (pullOrderList) {
            pullOrderList.add(mode);
            pullOrderList.notify();
        }
    }

    /**
     * Runs on the worker thread; mode 0 requests page 1 and mode 1 requests lastPage + 1, so with
     * lastPage 3 a load asks for page 4 and sets lastPage to 4.
     */
    private void fetchWallpaperList(int mode) {
        int what;
        Bundle data = new Bundle();
        try {
            // With no page fetched yet or an empty list, a load-more request is turned into a
            // refresh.
            if (lastPage == 0 || adapter.data.isEmpty()) {
                mode = 0;
            }
            ArrayList<WallpaperDTO> wallpaperDTOList = WallpaperDAO.getInstance().fetchWallpaperList
                    (getUser().getUuid(), width, height, categoryDTO.getId(), mode == 0 ? 1 : lastPage + 1);
            // lastPage and wallpaperSet change only after the DAO call returned without throwing,
            // so a failed load retries the same page next time.
            if (mode == 0) {
                lastPage = 1;
                wallpaperSet.clear();
            } else {
                lastPage++;
            }
            // Walks backwards so removing an entry does not shift the entries still to visit;
            // after a refresh, ids [a, b, a] become [b, a] because the last a is kept and the
            // first is dropped.
            for (int i = wallpaperDTOList.size() - 1; i >= 0; i--) {
                if (wallpaperSet.contains(wallpaperDTOList.get(i).getId())) {
                    wallpaperDTOList.remove(i);
                } else {
                    wallpaperSet.add(wallpaperDTOList.get(i).getId());
                }
            }
            what = mode == 0 ? WHAT_REFRESH_DONE : WHAT_LOAD_DONE;
            data.putParcelableArrayList("WallpaperDTO", wallpaperDTOList);
        } catch (Exception e) {
            LOG.error(TAG, "FetchRecommendList Failed!", e);
            // On failure data stays empty and only the message code tells handler what went wrong.
            what = mode == 0 ? WHAT_REFRESH_FAILED : WHAT_LOAD_FAILED;
        }
        // Once the task has been cancelled, no result is posted to the fragment.
        if (!Thread.currentThread().isInterrupted()) {
            Message msg = handler.obtainMessage(what);
            msg.setData(data);
            msg.sendToTarget();
        }
    }


    /**
     * Consumer side of pullOrderList, running on the thread pool until interrupted; it handles one
     * request at a time.
     */
    class PullTask implements Runnable {

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    int mode;
                    synchronized (pullOrderList) {
                        // The while loop rechecks the queue after each wake-up, so a spurious
                        // wake-up never takes from an empty list.
                        while (pullOrderList.isEmpty()) {
                            pullOrderList.wait();
                        }
                        mode = pullOrderList.remove(0);
                    }
                    fetchWallpaperList(mode);
                } catch (InterruptedException ex) {
                    // Restoring the interrupt flag makes the outer loop condition false, so the
                    // task ends.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }


    /**
     * 信息流广告
     **/
    Handler uiUpdate = new Handler() {

        // msg.obj is the AdShow built in getDspAD; if binding fails the error is logged and the ad
        // is not added.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {

                adapter.loadADData((AdShow) msg.obj);

            } catch (Exception e) {
                com.dbs.Logger.e("信息流视图加载失败" + e.getMessage());
            }

        }

    };

    /**
     * Creates an empty RelativeLayout as the ad container and sends a type-4 request; on success
     * only entities whose getDspType is 4 are used.
     */
    private void getDspAD() {
        com.dbs.Logger.e("开始请求信息流广告");
        final RelativeLayout view = new RelativeLayout(getActivity());
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        RequestManager.commonRequest(4, view, new DspAdApi.ICallback() {
            @Override
            public void onSuccess(String providerName, Bundle bundle) {
                if (bundle != null) {

                    com.dbs.Logger.e("[新框架] 信息流 ");
                    ZZAdEntity zzAdEntity = (ZZAdEntity) bundle.getSerializable("zzAdEntity");

                    if (zzAdEntity != null && zzAdEntity.getDspType() == 4) {// 信息流广告

                        // isShowed starts false so the adapter displays the ad; the click listener
                        // in setClickAdEvent sets it to true.
                        AdShow ad = new AdShow();//自己设置 ad.isShowed
                        ad.isShowed = false;
                        ad.isShowFeedBack = false;
                        ad.ad = zzAdEntity;
                        ad.adContainer = view;
                        // Posting through uiUpdate means the adapter change happens on that
                        // handler's thread, whichever thread runs the callback.
                        Message msg = uiUpdate.obtainMessage(1, ad);
                        uiUpdate.sendMessage(msg);
                    }

                }
            }

            @Override
            public void onFail(String providerName, Bundle bundle) {
                // A failed request is only logged; the next non-empty page triggers a new request.
                com.dbs.Logger.e("[新框架] 开屏 请求失败");
            }
        });

    }


    /**
     * 信息流接入
     *
     * @param adContainer 广告容器
     * @param adMainView  广告内容视图
     */
    public void setClickAdEvent(View adContainer, final View adMainView, AdShow ad) {
        // Without a container there is nothing to attach touch or click handling to.
        if (adContainer == null) {
            return;
        }

        // The tag carries adMainView so the touch listener can measure the touch relative to it.
        adContainer.setTag(adMainView);
        adContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        int x = StringUtils.floatToInt(event.getRawX(), 0);
                        int y = StringUtils.floatToInt(event.getRawY(), 0);
                        int relativeX = StringUtils.floatToInt(event.getX(), 0);
                        int relativeY = StringUtils.floatToInt(event.getY(), 0);
                        // Each touch-down starts a fresh record; up and cancel only add to it.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (mClickCoordinatesMap == null) {
                                mClickCoordinatesMap = new HashMap<String, Integer>();
                            } else {
                                mClickCoordinatesMap.clear();
                            }
                            if (v.getTag() != null && v.getTag() instanceof View) {
                                int[] lc = new int[2];
                                try {
                                    ((View) v.getTag()).getLocationOnScreen(lc);
                                } catch (Throwable e) {
                                    LogUtils.printStackTrace(e);
                                }
                                // Relative coordinates are taken against the tagged view only when
                                // its screen location is non-zero; for example a raw touch at
                                // (540, 900) on a view at (0, 600) gives (540, 300). Otherwise the
                                // event's own coordinates relative to the container are kept.
                                if (lc[0] > 0 || lc[1] > 0) {
                                    relativeX = x - lc[0];
                                    relativeY = y - lc[1];
                                }
                            }
                            mClickCoordinatesMap.put(WallpaperCategoryFragment.DX_A, x);
                            mClickCoordinatesMap.put(WallpaperCategoryFragment.DY_A, y);
                            mClickCoordinatesMap.put(WallpaperCategoryFragment.DX_R, relativeX);
                            mClickCoordinatesMap.put(WallpaperCategoryFragment.DY_R, relativeY);
                        } else {
                            // Up values are added only if a down event was recorded first.
                            if (mClickCoordinatesMap != null) {
                                mClickCoordinatesMap.put(WallpaperCategoryFragment.UX_A, x);
                                mClickCoordinatesMap.put(WallpaperCategoryFragment.UY_A, y);
                                mClickCoordinatesMap.put(WallpaperCategoryFragment.UX_R, relativeX);
                                mClickCoordinatesMap.put(WallpaperCategoryFragment.UY_R, relativeY);
                            }
                            LogUtils.d("DSP", "坐标信息::->" + StatisticsUtils.getOutputCoordinatesInfo(mClickCoordinatesMap));
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener below still
                // gets the click.
                return false;
            }
        });

        adContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the ad content, reports the click with the recorded coordinates and marks
                // the ad shown, so the next bind hides its slot.
                adMainView.setVisibility(View.GONE);
                DspAdManager.clickAd(ad.ad, mClickCoordinatesMap);
                ad.isShowed = true;
                adapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Each list row holds three wallpaper cells plus one ad slot; wallpaper index = 3 × row +
     * cell.
     */
    class CategoryAdapter extends BaseAdapter {

        private ArrayList<WallpaperDTO> data = new ArrayList<WallpaperDTO>();

        /***
         * 广告的集合
         */
        List<AdShow> adList = new ArrayList<AdShow>();

        /**
         * The cell's plain tag, set in bindCell, is the wallpaper index; the browser fragment gets
         * the whole list and that index, and is put on the back stack so Back returns to this
         * list.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.hide(WallpaperCategoryFragment.this);
                fragmentTransaction.add(R.id.fragment_container, WallpaperBrowserFragment.getInstance(adapter.data
                        , position, false, categoryDTO.getId()));
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        };

        /**
         * Replaces every item; used for cache contents and page-1 results.
         */
        private void refreshData(ArrayList<WallpaperDTO> dtoList) {
            data.clear();
            data.addAll(dtoList);
            notifyDataSetChanged();
        }

        private void loadData(ArrayList<WallpaperDTO> dtoList) {
            data.addAll(dtoList);
            notifyDataSetChanged();
        }


        /**
         * 加载广告内容
         *
         * @param ad
         */

        private void loadADData(AdShow ad) {
            // Ads are only ever added here and removed in clearADData; which one a row shows is
            // decided in getAdPosition.
            adList.add(ad);
            notifyDataSetChanged();
        }

        private void clearADData() {
            adList.clear();
            notifyDataSetChanged();

        }

        @Override
        public int getCount() {
            // Row count is the wallpaper count divided by three, rounded up: 7 wallpapers give 3
            // rows, the last with one cell; 0 gives 0.
            return (int) Math.ceil(data.size() / 3f);
        }

        @Override
        public WallpaperDTO getItem(int i) {
            // Takes a wallpaper index, not a row; an index past the end returns null, which makes
            // bindCell hide that cell.
            if (i < data.size()) {
                return data.get(i);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {
            // Child views are looked up once when a row is inflated and kept in keyed tags for
            // recycled rows.
            if (v == null) {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.item_recommend, null);
                initCell(v, R.id.recommend_cell_00);
                initCell(v, R.id.recommend_cell_01);
                initCell(v, R.id.recommend_cell_02);

                initAd(v);


            }

            /***
             * 展示广告
             */
            bindAD(v, R.id.ad_content, i);

            // Row 2, for example, binds wallpapers 6, 7 and 8.
            int base = 3 * i;
            bindCell(v, R.id.recommend_cell_00, base);
            bindCell(v, R.id.recommend_cell_01, base + 1);
            bindCell(v, R.id.recommend_cell_02, base + 2);
            return v;
        }

        /**
         * 设置ad Tag
         *
         * @param v
         * @param adViewId
         * @param position
         */
        private void bindAD(View v, int adViewId, int position) {

            // Uses the ad_content layout cached by initAd and tags it with the row number.
            RelativeLayout adViewLayout = (RelativeLayout) v.getTag(adViewId);
            adViewLayout.setTag(position);
            setADViewAction(adViewLayout, v.findViewById(R.id.ad_stream), position);

        }


        /**
         * The result depends only on the row: row 0 maps to ad 0 and any other row to row / 2, so
         * rows 0, 2 and 4 get ads 0, 1 and 2; an ad that is missing or already shown gives null.
         */
        public AdShow getAdPosition(int row) {

            for (int i = 0; i < adList.size(); i++) {
                int adIndex = row;
                if (row != 0) {
                    adIndex = row / 2;
                }

                if (adIndex < adList.size()) {
                    AdShow ad = adList.get(adIndex);
                    if (!ad.isShowed) {
                        return ad;
                    }

                }

            }
            return null;
        }


        /**
         * 绑定广告数据
         *
         * @param adViewLayout
         * @param adStreamLayout
         * @param position
         */


        private void setADViewAction(RelativeLayout adViewLayout, RelativeLayout adStreamLayout, int position) {

            //只在偶数位置的行展示广告



            if (position % 2 == 0) {
                // Only even rows reach this branch; odd rows hide their ad slot in the else branch
                // below.
                com.dbs.Logger.e("set view*************position =================>  " + position);

                try {
                    com.dbs.Logger.e("广告数量*************=================>  " + adList.size());

                    if (adList != null && adList.size() > 0) {
                        // A null result means no ad fits this row, and its slot is hidden further
                        // down.
                        AdShow ad = getAdPosition(position);
                        com.dbs.Logger.e("广告实体*************=================>  " + ad);

                        if (ad != null) {



                            // The row may be recycled, so any views left from an earlier bind are
                            // removed first.
                            adStreamLayout.removeAllViews();

                            LinearLayout contentView = new LinearLayout(getActivity());
                            // A view can have only one parent, so a container still attached to
                            // another row has the first child of its old parent removed before it
                            // is added here.
                            if (ad.adContainer.getParent() != null) {
                                com.dbs.Logger.e("显示广告************* 已经有父容器 =================>  ");

                                ViewGroup previousParent = (ViewGroup) ad.adContainer.getParent();
                                com.dbs.Logger.e("显示广告************* 去除父容器容器 =================>  ");


                                previousParent.removeViewAt(0);
                            }

                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp.addRule(RelativeLayout.CENTER_IN_PARENT);

                            ad.adContainer.setLayoutParams(lp);

                            adStreamLayout.addView(ad.adContainer);

                            // Added after the container in a RelativeLayout, this transparent
                            // layer is drawn on top of the ad.
                            contentView.setBackgroundColor(Color.TRANSPARENT);
                            RelativeLayout.LayoutParams mParamsClickContainer = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            mParamsClickContainer.addRule(RelativeLayout.CENTER_IN_PARENT);
                            contentView.setLayoutParams(mParamsClickContainer);

                            adStreamLayout.addView(contentView);



                            com.dbs.Logger.e("显示广告************* ad.isShowed =================>  " + ad.isShowed);

                            // The slot is shown only until the ad has been clicked.
                            if (!ad.isShowed) {


                                com.dbs.Logger.e("显示广告*************position =================>  " + position);

                                adViewLayout.setVisibility(View.VISIBLE);

                            } else {
                                adViewLayout.setVisibility(View.GONE);
                                com.dbs.Logger.e("隐藏广告*************position =================>  " + position);


                            }

                        } else {

                            adViewLayout.setVisibility(View.GONE);

                        }
                    }

                } catch (Exception e) {

                    // Any error while binding leaves the slot hidden rather than half drawn.
                    adViewLayout.setVisibility(View.GONE);

                    com.dbs.Logger.e("展示广告失败:" + e.toString());

                }
            } else {
                com.dbs.Logger.e("*************position =================>  " + position);

                adViewLayout.setVisibility(View.GONE);

            }

        }

        /**
         * Caches both ad layouts on the row under their ids; bindAD reads ad_content from this
         * tag.
         */
        private void initAd(View v) {
            View adContentLayout = v.findViewById(R.id.ad_content);
            v.setTag(R.id.ad_content, adContentLayout);

            View adStreamLayout = v.findViewById(R.id.ad_stream);
            v.setTag(R.id.ad_stream, adStreamLayout);
        }


        /**
         * Keyed tags hold the cell's children and the row's tag holds the cell, while the cell's
         * plain tag stays free for the wallpaper index; all cells share one click listener.
         */
        private void initCell(View v, int id) {
            View view = v.findViewById(id);
            view.setTag(R.id.cell_image, view.findViewById(R.id.cell_image));
            view.setTag(R.id.cell_name, view.findViewById(R.id.cell_name));
            view.setTag(R.id.cell_score, view.findViewById(R.id.cell_score));
            view.setOnClickListener(onClickListener);

            v.setTag(id, view);
        }

        private void bindCell(View v, int id, int position) {
            WallpaperDTO wallpaperDTO = getItem(position);
            View cell = (View) v.getTag(id);
            if (wallpaperDTO == null) {
                // INVISIBLE instead of GONE keeps the empty cell's space, so the other cells stay
                // in their columns.
                cell.setVisibility(View.INVISIBLE);
            } else {
                cell.setVisibility(View.VISIBLE);
                cell.setTag(position);
                ImageView cellImage = (ImageView) cell.getTag(R.id.cell_image);
                // The thumbnail is requested over HTTP at 400 × 400, with img_empty_background
                // given for both drawable arguments.
                loadBitmap(cellImage, new BitmapLoader.Params(BitmapLoader.Type.HTTP, wallpaperDTO.getThumbUrl(), 400, 400, R.drawable.img_empty_background, R.drawable.img_empty_background));
                TextView cellName = (TextView) cell.getTag(R.id.cell_name);
                cellName.setText(wallpaperDTO.getName());
                TextView cellScore = (TextView) cell.getTag(R.id.cell_score);
                int score = wallpaperDTO.getScore();
                // Score 0 shows the "free" text; any other score is shown with a minus sign, so 30
                // shows as "-30".
                if (score == 0) {
                    cellScore.setText(R.string.free);
                } else {
                    cellScore.setText("-" + score);
                }
            }
        }
    }
}

/*
 * Shows a pull-to-refresh list of recommended wallpapers, three per row, under a header with the
 * user's name, avatar and score. Pull gestures call onRefresh or onLoad, which put an order code
 * (0 refresh, 1 load more) on PULL_ORDER_LIST. PullTask, submitted once in onActivityCreated,
 * takes orders one at a time and runs fetchRecommendList. That method posts a result message to
 * handler, which finishes the gesture and replaces or appends the adapter data. The current user's
 * cached list is shown first, onStart reloads it when the user uuid changes, and onDestroyView
 * interrupts the worker.
 */
package com.prisanex.ccas.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisanex.ccas.R;
import com.prisanex.ccas.model.dao.UserDAO;
import com.prisanex.ccas.model.dao.WallpaperDAO;
import com.prisanex.ccas.model.dto.UserDTO;
import com.prisanex.ccas.model.dto.WallpaperDTO;
import com.prisanex.ccas.ui.activity.WallpaperActivity;
import com.prisanex.ccas.ui.widget.LayoutHelper;
import com.prisanex.ccas.ui.widget.PullListView;
import com.prisanex.ccas.util.BitmapLoader;
import com.prisanex.ccas.util.LOG;
import com.prisanex.ccas.util.NetworkUtils;
import com.prisanex.ccas.util.ThreadPool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;

public class MainRecommendFragment extends BaseFragment implements View.OnClickListener, PullListView.OnPullListChangeListener {
    public static final String TAG = "MainRecommendFragment";
    /**
     * Pending fetch orders, 0 for refresh and 1 for load more, handled first in first out; the
     * list is also the monitor that addTask notifies and PullTask waits on, so every access holds
     * its lock.
     */
    private final ArrayList<Integer> PULL_ORDER_LIST = new ArrayList<>();
    /**
     * Ids already delivered since the last refresh, read and written only on the worker thread, so
     * duplicates across pages are dropped.
     */
    private Set<String> wallpaperSet = new HashSet<>();
    // 数据获取
    private PullListView pullListView;
    private RecommendAdapter adapter;
    /**
     * Handle of the PullTask worker; onDestroyView cancels it with interruption to end its loop.
     */
    private Future pullFuture;
    // 头部
    private TextView headName;
    private TextView headScore;
    private ImageView headImage;
    // 刷新/加载状态标志
    private boolean isRefresh = false;
    /**
     * Set on the main thread by onRefresh and onLoad and cleared by handler, so only the gesture
     * in progress is told to finish.
     */
    private boolean isLoad = false;
    // 加载页数
    private int lastPage = 0;
    // 壁纸的宽度和高度
    private int width;
    private int height;
    // 上次加载的用户
    private String lastUser;

    /**
     * 广播相关
     */
    private final String[] ACTIONS = {"BROADCAST_CLEAR_CACHE"};

    /**
     * 消息处理器
     **/
    private final int WHAT_REFRESH_DONE = 10000;
    /**
     * Codes the worker posts; each done/failed pair decides whether the list is replaced or
     * appended and which toast is shown.
     */
    private final int WHAT_REFRESH_FAILED = 10001;
    private final int WHAT_LOAD_DONE = 10002;
    private final int WHAT_LOAD_FAILED = 10003;
    private final int WHAT_GET_SCORE = 10004;
    /**
     * Created in a field initializer, so messages run on the looper of the thread that built the
     * fragment, where the views and adapter can be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isAdded()) {
                return; // 如果已经退出Fragment，则无需处理任何事件
            }
            switch (msg.what) {
                case WHAT_REFRESH_DONE:
                    // A load can come back as a refresh result, because fetchRecommendList turns
                    // it into a refresh when there is no page or no data yet; the else branch then
                    // still finishes the load spinner.
                    if (isRefresh) {
                        isRefresh = false;
                        pullListView.refreshFinish();
                    } else if (isLoad) {
                        isLoad = false;
                        pullListView.loadFinish();
                    }
                    ArrayList<WallpaperDTO> wallpapers = msg.getData().getParcelableArrayList("WallpaperDTO");
                    // A refresh result replaces the whole list.
                    adapter.refreshData(wallpapers);
                    break;
                case WHAT_REFRESH_FAILED:
                    if (isRefresh) {
                        isRefresh = false;
                        pullListView.refreshFinish();
                    } else if (isLoad) {
                        isLoad = false;
                        pullListView.loadFinish();
                    }

                    // The toast separates a failed request from having no network at all.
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
                    ArrayList<WallpaperDTO> moreWallpapers = msg.getData().getParcelableArrayList("WallpaperDTO");
                    // A load result is appended after the rows already shown.
                    adapter.loadData(moreWallpapers);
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
                case WHAT_GET_SCORE:
                    // The score comes in arg1; it is saved for the current uuid before the header
                    // text is updated.
                    UserDAO.getInstance().saveMyScore(getUser().getUuid(), msg.arg1);
                    headScore.setText(getString(R.string.main_score_number, msg.arg1));
                    break;
            }
        }
    };

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_main_recommend;
    }

    @Override
    protected String getFragmentName() {
        return TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 用户初始化
        lastUser = getUser().getUuid();
        // 壁纸初始化
        width = getResources().getDisplayMetrics().widthPixels;
        // Screen width and height in pixels are sent with every fetch request.
        height = getResources().getDisplayMetrics().heightPixels;
        // 初始化适配器
        adapter = new RecommendAdapter();
        // 开启获取数据的线程
        pullFuture = ThreadPool.submit(new PullTask());
        // 加载头部
        View headView = LayoutInflater.from(getActivity()).inflate(R.layout.header_recommend, null);
        // The header is inflated with no parent, and its views are kept in fields so that
        // updateHeader and onStart can fill them in later.
        headView.findViewById(R.id.recommend_head_btn_more).setOnClickListener(this);
        headView.findViewById(R.id.recommend_head_btn_exchange).setOnClickListener(this);
        headImage = headView.findViewById(R.id.recommend_head_image);
        headName = headView.findViewById(R.id.recommend_head_name);
        headScore = headView.findViewById(R.id.recommend_head_score);
        // 加载列表
        pullListView = (PullListView) findViewById(R.id.recommend_list);
        // 设置监听
        pullListView.setOnPullListChangeListener(this);
        // 加载Footer
        pullListView.showFooter(true);
        // 设置Key
        pullListView.setKey(null);
        // 去除分割线
        pullListView.getListView().setDivider(null);
        // 消除滚动时的缓存背景色
        pullListView.getListView().setCacheColorHint(Color.TRANSPARENT);
        // 隐藏滚动条
        pullListView.getListView().setVerticalScrollBarEnabled(false);
        // 添加头部, 须在设置适配器之前
        pullListView.getListView().addHeaderView(headView);
        // 设置适配器
        pullListView.getListView().setAdapter(adapter);
        // 设置间隙为宽度的2.2%
        pullListView.post(new Runnable() {
            @Override
            public void run() {
                // Gap between rows is 2.2% of the content width, truncated: a content width of
                // 1080 gives 23.76, so 23 px; posted so it runs after the current main-thread
                // work.
                int space = (int) (LayoutHelper.getContentWidth() * 0.022f);
                pullListView.getListView().setDividerHeight(space);
            }
        });

        // 显示缓存壁纸
        adapter.refreshData(WallpaperDAO.getInstance().getRecommendCache(getUser().getUuid()));

        // Only a fresh creation starts a network refresh after 500 ms; a restored instance keeps
        // showing the cached list.
        if (savedInstanceState == null) {
            // 下载数据
            pullListView.toDelayRefresh(500);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // 更新头部信息
        updateHeader();
        // 判断用户是否更换
        if (!lastUser.equals(getUser().getUuid())) {
            // Another user is now signed in: remember the new uuid, show that user's cached list,
            // then refresh it from the network.
            lastUser = getUser().getUuid();
            // 显示缓存壁纸
            adapter.refreshData(WallpaperDAO.getInstance().getRecommendCache(getUser().getUuid()));
            pullListView.toDelayRefresh(500);
        } else {
            // 通知Adapter刷新字样
            adapter.notifyDataSetChanged();
        }
        // 刷新积分数字
        headScore.setText(getString(R.string.main_score_number, UserDAO.getInstance().getMyScore(getUser().getUuid())));
    }

    @Override
    public void onDestroyView() {
        // Interrupting the worker also keeps fetchRecommendList from posting a result once it
        // returns.
        super.onDestroyView();
        // 结束获取数据的线程
        pullFuture.cancel(true);
    }

    /**
     * 列表: Header
     **/
    private void updateHeader() {
        // Type 0 gets the fixed nickname and default head; type 1 uses the nickname, or the user
        // id when the nickname is null or empty; any other type uses the nickname and loads the
        // avatar from its photo URL at 200x200, passing the default head drawable for both
        // fallback images.
        UserDTO user = getUser();
        switch (user.getType()) {
            case 0:
                headName.setText(R.string.temp_user_nickname);
                headImage.setImageResource(R.drawable.img_default_head);
                break;
            case 1:
                if (user.getNickname() == null || user.getNickname().isEmpty()) {
                    headName.setText(user.getUserId());
                } else {
                    headName.setText(user.getNickname());
                }
                headImage.setImageResource(R.drawable.img_default_head);
                break;
            default:
                headName.setText(user.getNickname());
                loadBitmap(headImage, new BitmapLoader.Params(BitmapLoader.Type.HTTP, user.getPhotoUrl(), 200, 200, R.drawable.img_default_head, R.drawable.img_default_head));
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.recommend_head_btn_more:
                break;
        }
    }

    /**
     * 刷新
     **/
    @Override
    public void onRefresh() {
        // Raise the flag before queueing, so it is set when the result message arrives.
        isRefresh = true;
        addTask(0);
    }

    /**
     * 加载
     **/
    @Override
    public void onLoad() {
        isLoad = true;
        addTask(1);
    }

    private void addTask(int flag) {
        // Adding and notifying under the lock wakes a worker blocked in wait(); orders queued
        // quickly one after another are run in order, not merged.
        synchronized (PULL_ORDER_LIST) {
            PULL_ORDER_LIST.add(flag);
            PULL_ORDER_LIST.notify();
        }
    }

    class PullTask implements Runnable {
        @Override
        public void run() {
            // Runs until the thread is interrupted, which only happens when the Future is
            // cancelled.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    int order;
                    synchronized (PULL_ORDER_LIST) {
                        // Waiting in a loop covers spurious wakeups and leaves the lock held while
                        // the order is removed.
                        while (PULL_ORDER_LIST.isEmpty()) {
                            PULL_ORDER_LIST.wait();
                        }
                        // Take the oldest order; the network call below runs outside the lock so
                        // new orders can be queued meanwhile.
                        order = PULL_ORDER_LIST.remove(0);
                    }
                    fetchRecommendList(order);
                } catch (InterruptedException e) {
                    // Catching the exception clears the interrupt flag; setting it again makes the
                    // loop condition end the worker.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private void fetchRecommendList(int order) {
        // Stays 0 only if a throwable other than Exception escapes, and then nothing is posted.
        int msgWhat = 0;
        Bundle data = new Bundle();
        try {
            // 尚无数据时按刷新处理
            if (lastPage == 0 || adapter.data.isEmpty()) {
                // A load with no page yet or an empty list is run as a refresh, so it fetches page
                // 1 and reports WHAT_REFRESH_DONE.
                order = 0;
            }
            // 获取壁纸
            ArrayList<WallpaperDTO> wallpapers = WallpaperDAO.getInstance().fetchRecommendList(getUser().getUuid(), width, height, order == 0 ? 1 : lastPage + 1);
            // 刷新则重设页面计数
            if (order == 0) {
                // Page counting advances only after a fetch returns: a refresh asks for page 1 and
                // sets lastPage to 1, the next load asks for 2 and sets it to 2; a failed load
                // leaves lastPage unchanged, so the same page is requested again.
                lastPage = 1;
                // Cleared after a refresh so the new first page is not filtered against ids from
                // the old list.
                wallpaperSet.clear();
            } else {
                lastPage++;
            }
            // 检查是否有重复
            for (int i = wallpapers.size() - 1; i >= 0; i--) {
                // Walking from the end keeps remove(i) from shifting items not yet checked, and
                // duplicates inside one page are caught too: ids [a, b, a] become [b, a].
                if (wallpaperSet.contains(wallpapers.get(i).getId())) {
                    wallpapers.remove(i);
                } else {
                    wallpaperSet.add(wallpapers.get(i).getId());
                }
            }
            // 设置消息
            msgWhat = order == 0 ? WHAT_REFRESH_DONE : WHAT_LOAD_DONE;
            // An empty page still yields a done message with an empty list.
            data.putParcelableArrayList("WallpaperDTO", wallpapers);
        } catch (Exception e) {
            LOG.error(TAG, "FetchRecommendList Failed!", e);
            // A failure posts the failed code with an empty bundle, and the shown list is left as
            // it was.
            msgWhat = order == 0 ? WHAT_REFRESH_FAILED : WHAT_LOAD_FAILED;
        }

        // A cancelled worker sends nothing, so no result reaches the views after onDestroyView.
        if (!Thread.currentThread().isInterrupted()) {
            Message msg = handler.obtainMessage(msgWhat);
            msg.setData(data);
            msg.sendToTarget();
        }
    }

    /**
     * 设置列表适配器
     **/
    class RecommendAdapter extends BaseAdapter {
        /**
         * Flat list of wallpapers; each list row shows three consecutive entries.
         */
        private ArrayList<WallpaperDTO> data = new ArrayList<WallpaperDTO>();
        /**
         * Shared by every cell; the cell's plain tag holds the flat index set in bindCell, and the
         * activity gets the whole list with that index and category id "0".
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (Integer) v.getTag();
                Intent intent = new Intent(getActivity(), WallpaperActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction(WallpaperBrowserFragment.class.getSimpleName());
                intent.putExtra("WallpaperDTO", adapter.data);
                intent.putExtra("index", index);
                intent.putExtra("category_id", "0");
                // 打开壁纸
                startActivity(intent);
            }
        };

        /**
         * Replaces the contents of the existing list rather than keeping the caller's list, so
         * data stays owned by the adapter.
         */
        private void refreshData(ArrayList<WallpaperDTO> data) {
            this.data.clear();
            this.data.addAll(data);
            notifyDataSetChanged();
        }

        /**
         * Appends without deduplication; duplicates are already removed in fetchRecommendList.
         */
        private void loadData(ArrayList<WallpaperDTO> data) {
            this.data.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Rows, not wallpapers: 7 items give ceil(7 / 3.0) = 3 rows, and 0 items give 0 rows.
            return (int) Math.ceil(data.size() / 3.0f);
        }

        @Override
        public WallpaperDTO getItem(int position) {
            // Takes a flat index, not a row position, and returns null past the end so bindCell
            // can hide the empty slots of the last row.
            return position < data.size() ? data.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The three cells are set up only when a row view is first inflated; recycled rows
            // keep their cached tags.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_recommend, null);
                initCell(convertView, R.id.recommend_cell_00);
                initCell(convertView, R.id.recommend_cell_01);
                initCell(convertView, R.id.recommend_cell_02);
            }
            // Row 2 shows items 6, 7 and 8.
            int index = position * 3;
            bindCell(convertView, R.id.recommend_cell_00, index);
            bindCell(convertView, R.id.recommend_cell_01, index + 1);
            bindCell(convertView, R.id.recommend_cell_02, index + 2);
            return convertView;
        }

        /**
         * Caches the cell's child views as keyed tags on the cell, and the cell as a keyed tag on
         * the row, so binding needs no view lookups.
         */
        private void initCell(View root, int rid) {
            View cell = root.findViewById(rid);
            cell.setTag(R.id.cell_image, cell.findViewById(R.id.cell_image));
            cell.setTag(R.id.cell_name, cell.findViewById(R.id.cell_name));
            cell.setTag(R.id.cell_score, cell.findViewById(R.id.cell_score));
            cell.setOnClickListener(onClickListener);
            root.setTag(rid, cell);
        }

        private void bindCell(View root, int rid, int index) {
            WallpaperDTO wallpaper = getItem(index);
            View cell = (View) root.getTag(rid);
            if (wallpaper == null) {
                // INVISIBLE keeps the slot's space, so a short last row keeps the same cell
                // widths.
                cell.setVisibility(View.INVISIBLE);
            } else {
                cell.setVisibility(View.VISIBLE);
                // The plain tag holds the index for the click listener; the keyed view tags set in
                // initCell are stored apart and stay intact.
                cell.setTag(index);
                ImageView image = (ImageView) cell.getTag(R.id.cell_image);
                loadBitmap(image, new BitmapLoader.Params(BitmapLoader.Type.HTTP, wallpaper.getThumbUrl(), 400, 400, R.drawable.img_empty_background, R.drawable.img_empty_background));
                TextView name = (TextView) cell.getTag(R.id.cell_name);
                name.setText(wallpaper.getName());
                TextView score = (TextView) cell.getTag(R.id.cell_score);
                int cost = wallpaper.getScore();
                // A cost of 0 shows the free label; any other cost is shown as a deduction, so 30
                // becomes "-30".
                if (cost == 0) {
                    score.setText(R.string.free);
                } else {
                    score.setText("-" + cost);
                }
            }
        }
    }

    /**
     * 广播相关
     **/
    @Override
    protected String[] getBroadcastAction() {
        // BaseFragment uses this list to decide which broadcasts reach onBroadcastReceive.
        return ACTIONS;
    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // After the cache is cleared, the header and every visible row are bound again so their
        // images load anew.
        if ("BROADCAST_CLEAR_CACHE".equals(action)) {
            updateHeader();
            adapter.notifyDataSetChanged();
        }
    }
}

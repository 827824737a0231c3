/*
 * Shows the current user's saved wallpapers in a three-column pull-to-refresh grid, filled from
 * the list that WallpaperDAO keeps for the user's uuid. A pull calls onRefresh, which runs
 * fetchMyPaperList on ThreadPool. The worker posts only a done or failed code to handler, and
 * handler, on the main thread, ends the refresh, rereads the DAO list and hands it to the adapter.
 * The right title button and a long press open WallpaperDeleteFragment, while a tap opens
 * WallpaperBrowserFragment. Both hide this fragment and use the back stack, so onHiddenChanged
 * reloads the list when the user comes back.
 */
package com.prisanex.ccas.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.prisanex.ccas.R;
import com.prisanex.ccas.model.action.MyPaperAction;
import com.prisanex.ccas.model.dao.WallpaperDAO;
import com.prisanex.ccas.model.dto.WallpaperDTO;
import com.prisanex.ccas.ui.widget.LayoutHelper;
import com.prisanex.ccas.ui.widget.PullGridView;
import com.prisanex.ccas.util.BitmapLoader;
import com.prisanex.ccas.util.LOG;
import com.prisanex.ccas.util.NetworkUtils;
import com.prisanex.ccas.util.ThreadPool;

import java.util.ArrayList;

/**
 * 我的壁纸页面
 */
public class WallpaperDataFragment extends BaseFragment implements View.OnClickListener, PullGridView.OnPullListChangeListener {

    public static final String TAG = "WallpaperDataFragment";

    private DataAdapter adapter;
    private View emptyView;
    private View btnRight;
    private PullGridView pullGridView;
    /**
     * Screen size in pixels, read once in onActivityCreated and passed to every fetchMyPaperList
     * call.
     */
    private int width;
    private int height;
    /**
     * Set only by onRefresh, so the handler calls refreshFinish only for a refresh that the grid's
     * pull started.
     */
    private boolean isRefresh = false;
    private final int WHAT_REFRESH_DONE = 10000;
    private final int WHAT_REFRESH_FAILED = 10001;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
     * worker results are handled on that thread, where views may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The worker can finish after the fragment is detached; getUser, getActivity and the
            // views are not used then.
            if (!isAdded()) return;
            switch (msg.what) {
                case WHAT_REFRESH_DONE:
                    if (isRefresh) {
                        isRefresh = false;
                        pullGridView.refreshFinish();
                    }
                    // The message carries no data, so the list the worker stored is read back from
                    // the DAO by uuid.
                    ArrayList<WallpaperDTO> dataList = WallpaperDAO.getInstance().getMyPaperList(getUser().getUuid());
                    if (dataList.isEmpty()) {
                        // The right button leads to the delete page, so it is hidden while there
                        // is nothing to delete.
                        btnRight.setVisibility(View.INVISIBLE);
                    } else {
                        btnRight.setVisibility(View.VISIBLE);
                    }
                    adapter.refreshData(dataList);
                    break;
                case WHAT_REFRESH_FAILED:
                    if (isRefresh) {
                        isRefresh = false;
                        pullGridView.refreshFinish();
                    }
                    // A failed refresh shows the network-off message when the network is down, and
                    // the generic failure message otherwise.
                    if (NetworkUtils.isNetworkValid()) {
                        Toast.makeText(getActivity(), R.string.toast_refresh_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.toast_network_invalid, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        width = getResources().getDisplayMetrics().widthPixels;
        height = getResources().getDisplayMetrics().heightPixels;

        adapter = new DataAdapter();

        findViewById(R.id.title_btn_left).setOnClickListener(this);
        btnRight = findViewById(R.id.title_btn_right);
        btnRight.setOnClickListener(this);

        emptyView = findViewById(R.id.wallpaper_empty);
        pullGridView = (PullGridView) findViewById(R.id.wallpaper_data_grid);
        pullGridView.setOnPullListChangeListener(this);
        pullGridView.showHeader(true);
        pullGridView.showFooter(false);
        pullGridView.setKey(null);
        pullGridView.getGridView().setNumColumns(3);
        pullGridView.getGridView().setCacheColorHint(Color.TRANSPARENT);
        pullGridView.getGridView().setVerticalScrollBarEnabled(false);
        pullGridView.getGridView().setAdapter(adapter);
        // Spacing is set in a posted Runnable, after this method returns, as a fraction of the
        // content width; for a width of 1000 px that gives 25 px vertical and 20 px horizontal
        // spacing.
        pullGridView.post(new Runnable() {
            @Override
            public void run() {
                pullGridView.getGridView().setVerticalSpacing((int) (LayoutHelper.getContentWidth() * 0.025f));
                pullGridView.getGridView().setHorizontalSpacing((int) (LayoutHelper.getContentWidth() * 0.02f));
            }
        });

        // A cached list is shown at once; only an empty cache asks the grid for a delayed refresh.
        ArrayList<WallpaperDTO> dataList = WallpaperDAO.getInstance().getMyPaperList(getUser().getUuid());
        if (dataList.size() > 0) {
            adapter.refreshData(dataList);
            btnRight.setVisibility(View.VISIBLE);
        } else {
            pullGridView.toDelayRefresh(500);
            btnRight.setVisibility(View.INVISIBLE);
        }

        MyPaperAction.getInstance().start();
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_wallpaper_data;
    }

    @Override
    protected String getFragmentName() {
        return TAG;
    }

    /**
     * This fragment is hidden, not removed, while the delete or browser page is on top, so coming
     * back runs this reload and shows any deletions made there.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            ArrayList<WallpaperDTO> dataList = WallpaperDAO.getInstance().getMyPaperList(getUser().getUuid());
            if (dataList.isEmpty()) {
                btnRight.setVisibility(View.INVISIBLE);
            } else {
                btnRight.setVisibility(View.VISIBLE);
            }
            adapter.refreshData(dataList);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_btn_left:
                getActivity().finish();
                break;
            case R.id.title_btn_right:
                // The transaction hides this fragment and adds the new one with addToBackStack, so
                // popping it makes this fragment visible again with its state kept.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.hide(this);
                // A null id opens the delete page with nothing preselected.
                transaction.add(R.id.fragment_container, WallpaperDeleteFragment.getInstance(null));
                transaction.addToBackStack(null);
                transaction.commit();
                break;
        }
    }

    /**
     * The footer is hidden in onActivityCreated, so there is no load-more step to handle.
     */
    @Override
    public void onLoad() {

    }

    @Override
    public void onRefresh() {
        isRefresh = true;
        fetchMyPaperList();
    }

    /**
     * Any exception from the DAO fetch turns the result into WHAT_REFRESH_FAILED; the fetch itself
     * runs off the main thread.
     */
    private void fetchMyPaperList() {
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                int what = WHAT_REFRESH_DONE;
                try {
                    WallpaperDAO.getInstance().fetchMyPaperList(getUser().getUuid(), width, height);
                } catch (Exception e) {
                    what = WHAT_REFRESH_FAILED;
                    LOG.error(TAG, "FetchMyPaperList Failed!", e);
                }
                if (handler != null) {
                    handler.sendEmptyMessage(what);
                }
            }
        });
    }

    /**
     * 我的壁纸列表适配器
     */
    class DataAdapter extends BaseAdapter {

        /**
         * The adapter keeps its own list: refreshData clears it and copies the given items into
         * it.
         */
        private ArrayList<WallpaperDTO> data = new ArrayList<>();
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position comes from the untyped tag that getView sets on each bind, so a
                // recycled cell reports the item it currently shows.
                int position = (Integer) v.getTag();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.hide(WallpaperDataFragment.this);
                // The browser gets the adapter's own list object and the tapped position.
                transaction.add(R.id.fragment_container, WallpaperBrowserFragment.getInstance(adapter.data,
                        position, true, "0"));
                transaction.addToBackStack(null);
                transaction.commit();
            }
        };
        private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = (Integer) v.getTag();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.hide(WallpaperDataFragment.this);
                // A long press opens the delete page with this wallpaper's id already selected.
                transaction.add(R.id.fragment_container, WallpaperDeleteFragment.getInstance(getItem(position).getId()));
                transaction.addToBackStack(null);
                transaction.commit();
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        };

        private void refreshData(ArrayList<WallpaperDTO> dataList) {
            data.clear();
            data.addAll(dataList);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // getCount also shows or hides emptyView, since the grid calls it whenever the data
            // changes.
            if (data.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            return data.size();
        }

        @Override
        public WallpaperDTO getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_wallpaper_data, null);
                // The ImageView is cached under a keyed tag so reused cells skip findViewById; the
                // keyed tag does not clash with the position stored in the plain tag.
                convertView.setTag(R.id.data_image, convertView.findViewById(R.id.data_image));
                convertView.setOnClickListener(onClickListener);
                convertView.setOnLongClickListener(onLongClickListener);
            }

            convertView.setTag(position);
            WallpaperDTO dto = getItem(position);

            ImageView imageView = (ImageView) convertView.getTag(R.id.data_image);
            // The thumbnail is requested through the HTTP loader type at 400 by 400, with the
            // empty background drawable given for both drawable arguments.
            loadBitmap(imageView, new BitmapLoader.Params(BitmapLoader.Type.HTTP, dto.getThumbUrl(), 400, 400,
                    R.drawable.img_empty_background, R.drawable.img_empty_background));

            return convertView;
        }
    }
}

/*
 * Shows wallpaper categories in a two-column pull-to-refresh grid and opens WallpaperActivity for
 * the category that is tapped. Cached categories from WallpaperDAO fill the grid at once. A pull,
 * or the delayed refresh scheduled on a fresh start, runs fetchCategoryList on a ThreadPool
 * worker, which posts the list in a Bundle to the handler for the adapter. A clear-cache broadcast
 * and onStart only re-bind the rows and do not fetch again.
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
import com.prisanex.ccas.model.dao.WallpaperDAO;
import com.prisanex.ccas.model.dto.CategoryDTO;
import com.prisanex.ccas.ui.activity.WallpaperActivity;
import com.prisanex.ccas.ui.widget.LayoutHelper;
import com.prisanex.ccas.ui.widget.PullGridView;
import com.prisanex.ccas.util.BitmapLoader;
import com.prisanex.ccas.util.LOG;
import com.prisanex.ccas.util.NetworkUtils;
import com.prisanex.ccas.util.ThreadPool;

import java.util.ArrayList;

public class MainCategoryFragment extends BaseFragment implements PullGridView.OnPullListChangeListener {
    public static final String TAG = "MainCategoryFragment";

    private CategoryAdapter adapter;
    private PullGridView pullGridView;

    /**
     * True only while a pull started by onRefresh awaits its result, so refreshFinish is called
     * once per pull and not for other fetches.
     */
    private boolean isRefresh = false;

    /**
     * Returned to BaseFragment through getBroadcastAction; onBroadcastReceive handles each of
     * these actions.
     */
    private final String[] ACTIONS = new String[]{"BROADCAST_CLEAR_CACHE"};

    private final int WHAT_REFRESH_DONE = 10000;
    private final int WHAT_REFRESH_FAILED = 10001;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case WHAT_REFRESH_DONE:
                    if (isRefresh) {
                        isRefresh = false;
                        pullGridView.refreshFinish();
                    }
                    // fetchCategoryList stores the list under this same "CategoryDTO" key.
                    ArrayList<CategoryDTO> result = msg.getData().getParcelableArrayList("CategoryDTO");
                    adapter.refreshData(result);
                    break;

                // On failure the adapter is left alone, so the cached or previous list stays
                // visible.
                case WHAT_REFRESH_FAILED:
                    if (isRefresh) {
                        isRefresh = false;
                        pullGridView.refreshFinish();
                    }
                    // The toast tells a missing network apart from a failure while the network is
                    // up.
                    if (!NetworkUtils.isNetworkValid()) {
                        Toast.makeText(getActivity(), R.string.toast_network_invalid, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.toast_refresh_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new CategoryAdapter();
        pullGridView = (PullGridView) findViewById(R.id.category_grid);
        pullGridView.setOnPullListChangeListener(this);
        pullGridView.showHeader(true);
        pullGridView.showFooter(false);
        pullGridView.setKey(null);
        pullGridView.getGridView().setNumColumns(2);
        pullGridView.getGridView().setCacheColorHint(Color.TRANSPARENT);
        pullGridView.getGridView().setVerticalScrollBarEnabled(false);
        pullGridView.getGridView().setAdapter(adapter);
        // Posted so the spacing is set later from the view's queue; the gap is 1.1% of the content
        // width, so 1000 px gives 11 px after the int cast drops the fraction.
        pullGridView.post(new Runnable() {
            @Override
            public void run() {
                pullGridView.getGridView().setVerticalSpacing((int) (LayoutHelper.getContentWidth() * 0.011f));
                pullGridView.getGridView().setHorizontalSpacing((int) (LayoutHelper.getContentWidth() * 0.011f));
            }
        });
        // The cached categories appear before any network fetch has finished.
        adapter.refreshData(WallpaperDAO.getInstance().getCategoryCache());
        // A restored fragment keeps the cached list and waits for the user to pull.
        if (savedInstanceState == null) {
            pullGridView.toDelayRefresh(500);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-binding the visible rows runs getView, and with it loadBitmap, for each of them
        // again.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected String[] getBroadcastAction() {
        return ACTIONS;
    }

    @Override
    protected void onBroadcastReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("BROADCAST_CLEAR_CACHE".equals(action)) {
            // As in onStart, only the rows are re-bound after a cache clear, so their images are
            // requested again.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_main_category;
    }

    @Override
    protected String getFragmentName() {
        return TAG;
    }

    @Override
    public void onRefresh() {
        isRefresh = true;
        fetchCategoryList();
    }

    @Override
    public void onLoad() {
    }

    private void fetchCategoryList() {
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                // The Bundle is attached even when the fetch fails, though it is then empty.
                Bundle extra = new Bundle();
                int what = WHAT_REFRESH_FAILED;
                try {
                    ArrayList<CategoryDTO> result = WallpaperDAO.getInstance().fetchCategoryList();
                    what = WHAT_REFRESH_DONE;
                    extra.putParcelableArrayList("CategoryDTO", result);
                } catch (Exception e) {
                    LOG.error(TAG, "FetchCategoryList Failed!", e);
                }
                if (handler != null) {
                    Message msg = handler.obtainMessage(what);
                    msg.setData(extra);
                    msg.sendToTarget();
                }
            }
        });
    }

    class CategoryAdapter extends BaseAdapter {
        private ArrayList<CategoryDTO> data = new ArrayList<>();

        /**
         * The whole list is replaced, so repeated refreshes never append duplicates.
         */
        private void refreshData(ArrayList<CategoryDTO> newData) {
            data.clear();
            data.addAll(newData);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public CategoryDTO getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // New rows store their image and name views as tags keyed by view id, so recycled rows
            // skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_category, null);
                convertView.setTag(R.id.category_image, convertView.findViewById(R.id.category_image));
                convertView.setTag(R.id.category_name, convertView.findViewById(R.id.category_name));
                // The listener is set once per row and reads the position tag at click time, so a
                // recycled row opens the item it currently shows.
                convertView.setOnClickListener(onClickListener);
            }
            // The untagged slot holds the current position for onClickListener and is separate
            // from the id-keyed tags above.
            convertView.setTag(position);

            CategoryDTO item = getItem(position);
            ImageView imageView = (ImageView) convertView.getTag(R.id.category_image);
            loadBitmap(imageView, new BitmapLoader.Params(BitmapLoader.Type.HTTP, item.getPhotoUrl(), 400, 400, R.drawable.img_empty_background, R.drawable.img_empty_background));
            TextView textView = (TextView) convertView.getTag(R.id.category_name);
            textView.setText(item.getName());
            return convertView;
        }

        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (Integer) view.getTag();
                Intent intent = new Intent(getActivity(), WallpaperActivity.class);
                // The action is the simple name of WallpaperCategoryFragment, and the tapped
                // CategoryDTO goes along as an extra.
                intent.setAction(WallpaperCategoryFragment.class.getSimpleName());
                intent.putExtra("CategoryDTO", getItem(position));
                startActivity(intent);
            }
        };
    }
}

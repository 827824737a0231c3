/*
 * Lets the user pick saved wallpapers in a three-column grid, then either delete them or apply
 * them. With one pick it becomes the device wallpaper now; with several, their ids are stored as
 * the timer set for WallpaperService. The ids in selectSet are shared by the tile clicks, the
 * select-all title button and both action buttons, and updateSelectButton keeps the labels in step
 * with it. Deleting goes through a reusable ConfirmDialog and then reloads the adapter from the
 * DAO. Applying runs on ThreadPool behind a cancellable loading dialog, writes SystemDAO settings,
 * starts WallpaperService and then posts to handler, which pops back to the list.
 */
package com.prisanex.ccas.ui.fragment;

import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisanex.ccas.AppContext;
import com.prisanex.ccas.R;
import com.prisanex.ccas.model.action.MyPaperAction;
import com.prisanex.ccas.model.dao.SystemDAO;
import com.prisanex.ccas.model.dao.WallpaperDAO;
import com.prisanex.ccas.model.dto.WallpaperDTO;
import com.prisanex.ccas.service.WallpaperService;
import com.prisanex.ccas.ui.dialog.ConfirmDialog;
import com.prisanex.ccas.ui.widget.LayoutHelper;
import com.prisanex.ccas.util.BitmapLoader;
import com.prisanex.ccas.util.BitmapUtils;
import com.prisanex.ccas.util.FileUtils;
import com.prisanex.ccas.util.HttpLoader;
import com.prisanex.ccas.util.LOG;
import com.prisanex.ccas.util.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * 我的壁纸删除列表页
 */
public class WallpaperDeleteFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "WallpaperDeleteFragment";

    private DataAdapter adapter;
    private ConfirmDialog confirmDialog;
    /**
     * Ids of the chosen wallpapers. Being a HashSet, it ignores duplicate ids and has no set
     * order, so setTimerList does not walk them in grid order.
     */
    private Set<String> selectSet;
    private TextView btnSelect;
    private TextView btnSet;
    private GridView gridView;

    /**
     * Kept so that cancelling the loading dialog can interrupt the running apply task.
     */
    private Future timerFuture;
    private final int WHAT_SET_TIMER_DONE = 10000;
    private final int WHAT_SET_TIMER_FAILED = 10001;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isAdded()) return;
            switch (msg.what) {
                case WHAT_SET_TIMER_DONE:
                    dismissLoadingDialog();
                    Toast.makeText(getActivity(), R.string.toast_set_timer_done, Toast.LENGTH_SHORT).show();
                    // Popping the back stack makes the hidden list page visible again, and that
                    // page reloads its data when shown.
                    getFragmentManager().popBackStack();
                    break;
                case WHAT_SET_TIMER_FAILED:
                    dismissLoadingDialog();
                    break;
            }
        }
    };

    /**
     * selectId may be null. It is kept in the fragment arguments and read in onActivityCreated,
     * where null means nothing is preselected.
     */
    public static WallpaperDeleteFragment getInstance(String selectId) {
        Bundle bundle = new Bundle();
        bundle.putString("select_id", selectId);
        WallpaperDeleteFragment fragment = new WallpaperDeleteFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        selectSet = new HashSet<>();
        String selectId = getArguments().getString("select_id");
        if (selectId != null) {
            selectSet.add(selectId);
        }

        // The adapter loads its list in a field initializer, so adapter.data is filled before
        // updateSelectButton runs below.
        adapter = new DataAdapter();

        findViewById(R.id.title_btn_left).setOnClickListener(this);
        findViewById(R.id.title_btn_right).setOnClickListener(this);
        findViewById(R.id.wallpaper_btn_del).setOnClickListener(this);

        btnSelect = (TextView) findViewById(R.id.title_select);
        btnSet = (TextView) findViewById(R.id.wallpaper_btn_set_timer);
        btnSet.setOnClickListener(this);
        btnSet.setText(R.string.wallpaper_set_paper);

        gridView = (GridView) findViewById(R.id.wallpaper_delete_grid);
        gridView.setNumColumns(3);
        gridView.setCacheColorHint(Color.TRANSPARENT);
        gridView.setVerticalScrollBarEnabled(false);
        gridView.setAdapter(adapter);
        gridView.post(new Runnable() {
            @Override
            public void run() {
                gridView.setVerticalSpacing((int) (LayoutHelper.getContentWidth() * 0.025f));
                gridView.setHorizontalSpacing((int) (LayoutHelper.getContentWidth() * 0.02f));
            }
        });

        updateSelectButton();
    }

    /**
     * Compares the counts only. With 5 wallpapers and 5 chosen, the label is select none, and with
     * 2 chosen it is select all; with 0 wallpapers and 0 chosen the counts match, so it reads
     * select none. More than one choice shows the timer label, otherwise the set-paper label.
     */
    private void updateSelectButton() {
        if (selectSet.size() != adapter.data.size()) {
            btnSelect.setText(R.string.select_all);
        } else {
            btnSelect.setText(R.string.select_none);
        }
        if (selectSet.size() > 1) {
            btnSet.setText(R.string.wallpaper_set_timer);
        } else {
            btnSet.setText(R.string.wallpaper_set_paper);
        }
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_wallpaper_delete;
    }

    @Override
    protected String getFragmentName() {
        return TAG;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_btn_left:
                getFragmentManager().popBackStack();
                break;
            case R.id.title_btn_right:
                // This uses the same size test as updateSelectButton, so the action matches the
                // label shown. Adding ids that are already in the set leaves them unchanged.
                if (selectSet.size() != adapter.data.size()) {
                    for (WallpaperDTO dto : adapter.data) {
                        selectSet.add(dto.getId());
                    }
                } else {
                    selectSet.clear();
                }
                updateSelectButton();
                adapter.notifyDataSetChanged();
                break;
            case R.id.wallpaper_btn_del:
                if (selectSet.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.toast_select_paper, Toast.LENGTH_SHORT).show();
                    return;
                }
                showConfirmDialog();
                break;
            case R.id.wallpaper_btn_set_timer:
                if (selectSet.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.toast_select_paper, Toast.LENGTH_SHORT).show();
                    return;
                }
                setTimerList();
                break;
        }
    }

    /**
     * The dialog is built once and reused. Its delete listener reads selectSet when it is clicked,
     * so it acts on the selection at that moment.
     */
    private void showConfirmDialog() {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(getActivity());
            confirmDialog.setText(getString(R.string.prompt), getString(R.string.wallpaper_delete_confirm));
            confirmDialog.setLeftButton(getString(R.string.str_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                }
            });
            confirmDialog.setRightButton(getString(R.string.str_delete), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                    WallpaperDAO.getInstance().deleteMyPaper(getUser().getUuid(), selectSet);
                    MyPaperAction.getInstance().start();
                    // The selection is cleared before the reload, so no checkmark refers to a
                    // deleted id.
                    selectSet.clear();
                    adapter.refreshData();
                }
            });
        }
        confirmDialog.show();
    }

    private void setTimerList() {
        // Cancelling the dialog calls cancel(true), which interrupts the worker; the loop and the
        // final send both check that flag.
        showLoadingDialog(getString(R.string.dialog_sync_wallpaper), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (timerFuture != null) {
                    timerFuture.cancel(true);
                }
            }
        });
        timerFuture = ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                int what = WHAT_SET_TIMER_DONE;
                try {
                    // The single-pick branch below decodes the first entry of listWallpaperFile,
                    // which it reads after this clear and the downloads.
                    FileUtils.clearWallpaperFile();
                    for (String paperId : selectSet) {
                        // A cancelled task stops downloading before the next wallpaper.
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        // Each selected id is looked up in the adapter's current list to get its
                        // photo URL.
                        WallpaperDTO dto = adapter.getPaperData(paperId);
                        downloadWallpaper(paperId, dto.getPhotoUrl());
                    }
                    // A cancelled task stops here and changes neither the wallpaper nor the timer
                    // settings.
                    if (!Thread.currentThread().isInterrupted()) {
                        if (selectSet.size() == 1) {
                            WallpaperManager wm = WallpaperManager.getInstance(getActivity());
                            // The image is decoded to WallpaperManager's desired minimum size, and
                            // the bitmap is recycled once setBitmap has taken it.
                            Bitmap bitmap = BitmapUtils.decodeWallpaper(FileUtils.listWallpaperFile()[0].getPath(),
                                    wm.getDesiredMinimumWidth(), wm.getDesiredMinimumHeight());
                            wm.setBitmap(bitmap);
                            bitmap.recycle();
                            // 只更换一张时取消定时更换壁纸
                            SystemDAO.getInstance().setTimerSet(new HashSet<String>());
                            SystemDAO.getInstance().setTimerConfig(0);
                        } else {
                            // 缓存定时更换的壁纸ID列表
                            SystemDAO.getInstance().setTimerSet(selectSet);
                            // The interval is set to 3600 * 1000 only while it is still 0, so an
                            // interval set earlier is kept.
                            if (SystemDAO.getInstance().getTimerConfig() == 0) {
                                SystemDAO.getInstance().setTimerConfig(3600 * 1000);
                            }
                        }
                        // WallpaperService is started with this action in both branches, after the
                        // new settings are written.
                        Intent intent = new Intent(AppContext.getContext(), WallpaperService.class);
                        intent.setAction("INTENT_TIMER_WALLPAPER_CHANGE");
                        AppContext.getContext().startService(intent);
                    }
                } catch (Throwable e) {
                    // Catching Throwable also turns errors such as running out of memory while
                    // decoding into the failed message, instead of ending the worker.
                    what = WHAT_SET_TIMER_FAILED;
                    LOG.error(TAG, "SetTimerList Failed!", e);
                }
                // After a cancel no message is posted, because the dialog was already closed by
                // the cancel.
                if (!Thread.currentThread().isInterrupted()) {
                    handler.sendEmptyMessage(what);
                }
            }
        });
    }

    /**
     * Copies the locally cached bitmap for photoUrl when it exists as a regular file, and
     * otherwise downloads the URL straight into the wallpaper file. Errors are logged and
     * swallowed here, so one failed wallpaper does not stop the loop over the others.
     */
    private void downloadWallpaper(String paperId, String photoUrl) {
        try {
            File wallpaperFile = FileUtils.createWallpaperFile(paperId);
            File bitmapFile = FileUtils.createBitmapFile(photoUrl);
            if (bitmapFile.exists() && bitmapFile.isFile()) {
                FileUtils.copyFile(bitmapFile.getPath(), wallpaperFile.getPath());
            } else {
                HttpLoader.download(photoUrl, wallpaperFile, 30000, null);
            }
        } catch (Exception e) {
            LOG.error(TAG, "Download Wallpaper Failed!", e);
        }
    }

    /**
     * 我的壁纸选择列表适配器
     */
    class DataAdapter extends BaseAdapter {

        /**
         * A tap toggles the tile's id in selectSet, then updates the button labels and redraws the
         * checkmarks.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                WallpaperDTO dto = getItem(position);
                if (selectSet.contains(dto.getId())) {
                    selectSet.remove(dto.getId());
                } else {
                    selectSet.add(dto.getId());
                }
                updateSelectButton();
                notifyDataSetChanged();
            }
        };
        /**
         * refreshData swaps in a new list from the DAO rather than copying into this one.
         */
        private ArrayList<WallpaperDTO> data = WallpaperDAO.getInstance().getMyPaperList(getUser().getUuid());

        protected DataAdapter() {
        }

        /**
         * Linear scan by id; returns null when no wallpaper in the current list has that id.
         */
        private WallpaperDTO getPaperData(String paperId) {
            for (WallpaperDTO dto : data) {
                if (paperId.equals(dto.getId())) {
                    return dto;
                }
            }
            return null;
        }

        private void refreshData() {
            data = WallpaperDAO.getInstance().getMyPaperList(getUser().getUuid());
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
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
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_wallpaper_delete, null);
                convertView.setTag(R.id.delete_image, convertView.findViewById(R.id.delete_image));
                convertView.setTag(R.id.delete_checkbox, convertView.findViewById(R.id.delete_checkbox));
                convertView.setOnClickListener(onClickListener);
            }

            // The plain tag holds the bound position and is read back by onClickListener; the
            // image and checkbox stay in keyed tags.
            convertView.setTag(position);
            WallpaperDTO dto = getItem(position);

            ImageView imageView = (ImageView) convertView.getTag(R.id.delete_image);
            loadBitmap(imageView, new BitmapLoader.Params(BitmapLoader.Type.HTTP, dto.getThumbUrl(), 400, 400,
                    R.drawable.img_empty_background, R.drawable.img_empty_background));

            ImageView checkBox = (ImageView) convertView.getTag(R.id.delete_checkbox);
            // The checkmark shows selection through the view's selected state, which is set on
            // every bind so recycled cells do not keep a stale mark.
            if (selectSet.contains(dto.getId())) {
                checkBox.setSelected(true);
            } else {
                checkBox.setSelected(false);
            }

            return convertView;
        }
    }
}

/*
 * Full-screen pager over a list of wallpapers, passed as arguments through getInstance, from which
 * the user can page, share or apply the current image. onPageSelected refreshes the score label
 * and the arrow button states, and for non-free lists it also records a click. The share and set
 * buttons first check that the full image already exists as a local file. They then store it in
 * selectedDTO and selectedPath, which setWallpaper and shareWallpaper read later. Applying runs on
 * ThreadPool and reports back through the handler, whose message codes drive the waiting dialog
 * and toasts.
 */
package com.prisanex.ccas.ui.fragment;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.prisanex.ccas.R;
import com.prisanex.ccas.model.action.MyPaperAction;
import com.prisanex.ccas.model.dao.CountDAO;
import com.prisanex.ccas.model.dao.SystemDAO;
import com.prisanex.ccas.model.dao.WallpaperDAO;
import com.prisanex.ccas.model.dto.WallpaperDTO;
import com.prisanex.ccas.service.WallpaperService;
import com.prisanex.ccas.ui.dialog.ConfirmDialog;
import com.prisanex.ccas.ui.dialog.LoadingDialog;
import com.prisanex.ccas.ui.widget.PopupDialog;
import com.prisanex.ccas.util.BitmapLoader;
import com.prisanex.ccas.util.BitmapUtils;
import com.prisanex.ccas.util.FileUtils;
import com.prisanex.ccas.util.LOG;
import com.prisanex.ccas.util.NetworkUtils;
import com.prisanex.ccas.util.ThreadPool;

import java.io.File;
import java.util.ArrayList;

/**
 * Wallpaper Browser
 */
public class WallpaperBrowserFragment extends BaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {
    public static final String TAG = "WallpaperBrowserFragment";
    private ArrayList<WallpaperDTO> data;
    /**
     * When true, the score label is hidden and no click, set or share counts are recorded.
     */
    private boolean isFree;
    private String categoryId;
    private ViewPager viewPager;
    /**
     * Screen size in pixels, used as the decode target for each page's full image (width by half
     * the height).
     */
    private int width;
    private int height;
    private TextView scoreView;
    private ConfirmDialog confirmDialog;
    private LoadingDialog waitingDialog;
    private ConfirmDialog notEnoughDialog;
    /**
     * selectedDTO and selectedPath are set together, only after the file is found to exist, and
     * are read later by setWallpaper, shareWallpaper and the handler.
     */
    private WallpaperDTO selectedDTO;
    private String selectedPath;
    private WallpaperManager wm;
    private PopupDialog shareDialog;
    private View functionLayout;
    private View btnLeft;
    private View btnRight;

    /**
     * Message codes handled in handleMessage, each in a DONE/FAILED pair.
     */
    private static final int WHAT_CHECK_SCORE_DONE = 10000;
    private static final int WHAT_CHECK_SCORE_FAILED = 10001;
    private static final int WHAT_CHECK_DECREASE_DONE = 10002;
    private static final int WHAT_CHECK_DECREASE_FAILED = 10003;
    private static final int WHAT_SET_WALLPAPER_DONE = 10004;
    private static final int WHAT_SET_WALLPAPER_FAILED = 10005;
    private static final int WHAT_SHARE_DONE = 10006;
    private static final int WHAT_SHARE_FAILED = 10007;

    /**
     * A Handler created without a Looper binds to the looper of the thread that constructs the
     * fragment. Work posted from ThreadPool threads lands here, where it can touch dialogs and
     * toasts.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case WHAT_CHECK_SCORE_DONE: {
                dismissWaitingDialog();
                // arg1 carries the user's score and passes when it is greater than or equal to the
                // wallpaper's cost. For example, 50 against a cost of 30 opens the confirm dialog,
                // while 20 opens the not-enough dialog.
                int myScore = msg.arg1;
                int thisScore = selectedDTO.getScore();
                if (myScore >= thisScore) {
                    showConfirmDialog();
                } else {
                    showNotEnoughDialog();
                }
                break;
            }
            case WHAT_CHECK_SCORE_FAILED: {
                dismissWaitingDialog();
                // The toast text separates a lost connection from any other failure.
                if (NetworkUtils.isNetworkValid()) {
                    Toast.makeText(getActivity(), R.string.wallpaper_check_score_failed, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.toast_network_invalid, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case WHAT_CHECK_DECREASE_DONE: {
                // After a successful deduction the wallpaper is applied directly, with no dismiss
                // here. setWallpaper shows the same waiting dialog again with its own message.
                setWallpaper();
                break;
            }
            case WHAT_CHECK_DECREASE_FAILED: {
                dismissWaitingDialog();
                if (NetworkUtils.isNetworkValid()) {
                    Toast.makeText(getActivity(), R.string.wallpaper_decrease_score_failed, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.toast_network_invalid, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case WHAT_SET_WALLPAPER_DONE: {
                dismissWaitingDialog();
                Toast.makeText(getActivity(), R.string.toast_set_wallpaper_done, Toast.LENGTH_SHORT).show();
                break;
            }
            case WHAT_SET_WALLPAPER_FAILED: {
                dismissWaitingDialog();
                Toast.makeText(getActivity(), R.string.toast_set_wallpaper_failed, Toast.LENGTH_SHORT).show();
                break;
            }
            case WHAT_SHARE_DONE: {
                // Sharing never shows the waiting dialog, so the share results only toast.
                Toast.makeText(getActivity(), R.string.str_share_done, Toast.LENGTH_SHORT).show();
                break;
            }
            case WHAT_SHARE_FAILED: {
                Toast.makeText(getActivity(), R.string.str_share_failed, Toast.LENGTH_SHORT).show();
                break;
            }
            }
        }
    };

    /**
     * Packs the list, start index, free flag and category into arguments; the keys must match
     * those read in onActivityCreated.
     */
    public static WallpaperBrowserFragment getInstance(ArrayList<WallpaperDTO> data, int position, boolean isFree, String categoryId) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("WallpaperDTO", data);
        args.putInt("index", position);
        args.putBoolean("is_free", isFree);
        args.putString("category_id", categoryId);
        WallpaperBrowserFragment fragment = new WallpaperBrowserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        data = getArguments().getParcelableArrayList("WallpaperDTO");
        isFree = getArguments().getBoolean("is_free", false);
        categoryId = getArguments().getString("category_id");
        // Falls back to the first page when no index was passed.
        final int index = getArguments().getInt("index", 0);
        width = getResources().getDisplayMetrics().widthPixels;
        height = getResources().getDisplayMetrics().heightPixels;
        wm = WallpaperManager.getInstance(getActivity());

        findViewById(R.id.title_btn_left).setOnClickListener(this);
        findViewById(R.id.browser_btn_share).setOnClickListener(this);
        findViewById(R.id.browser_btn_set).setOnClickListener(this);
        functionLayout = findViewById(R.id.browser_function_layout);
        // The share and set bar starts hidden; tapping a page image toggles it through the
        // adapter's click listener.
        functionLayout.setVisibility(View.INVISIBLE);
        btnLeft = findViewById(R.id.browser_btn_left);
        btnLeft.setOnClickListener(this);
        btnRight = findViewById(R.id.browser_btn_right);
        btnRight.setOnClickListener(this);
        scoreView = (TextView) findViewById(R.id.browser_score);
        if (isFree) {
            scoreView.setVisibility(View.INVISIBLE);
        }
        viewPager = (ViewPager) findViewById(R.id.browser_view_pager);
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(new WallpaperAdapter());
        // On a fresh pager, ViewPager skips the page-selected callback when the target equals the
        // current item. Page 0 is therefore pushed through onPageSelected directly so the score
        // and arrows are set.
        if (index > 0) {
            viewPager.setCurrentItem(index);
        } else {
            onPageSelected(index);
        }

        // The toast only warns; the pager is still set up and browsing continues.
        if (!NetworkUtils.isNetworkValid()) {
            Toast.makeText(getActivity(), R.string.toast_network_invalid, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (!isFree) {
            // Cost 0 shows the free label; any other cost is shown negated, so 30 becomes "-30".
            int score = data.get(position).getScore();
            if (score == 0) {
                scoreView.setText(R.string.free);
            } else {
                scoreView.setText("-" + score);
            }

            WallpaperDTO wallpaperDTO = data.get(position);
            // Every selection, including returning to a page already seen, adds one click count
            // for this wallpaper and category.
            CountDAO.getInstance().addClickCount(wallpaperDTO.getId(), categoryId);
        }
        // The arrows are disabled at either end, and both are disabled for a one-item list.
        if (position == 0) {
            btnLeft.setEnabled(false);
        } else {
            btnLeft.setEnabled(true);
        }
        if (position == data.size() - 1) {
            btnRight.setEnabled(false);
        } else {
            btnRight.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.browser_btn_share: {
            try {
                // Shares only if the full image already exists at the path FileUtils derives from
                // its photo URL; otherwise a still-loading toast shows. An exception while
                // building the path shows the share-failed toast.
                WallpaperDTO dto = data.get(viewPager.getCurrentItem());
                File file = FileUtils.createBitmapFile(dto.getPhotoUrl());
                if (file.exists() && file.isFile()) {
                    selectedDTO = dto;
                    selectedPath = file.getPath();
                    showShareDialog();
                } else {
                    Toast.makeText(getActivity(), R.string.toast_set_wallpaper_loading, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.str_share_failed, Toast.LENGTH_SHORT).show();
            }
            break;
        }
        // The share dialog's buttons use this same listener. Each platform button passes its
        // ShareSDK Platform, and the local button passes null so the system chooser is used.
        case R.id.share_btn_wechat: {
            shareWallpaper(ShareSDK.getPlatform(getActivity(), Wechat.NAME));
            break;
        }
        case R.id.share_btn_wechat_circle: {
            shareWallpaper(ShareSDK.getPlatform(getActivity(), WechatMoments.NAME));
            break;
        }
        case R.id.share_btn_weibo: {
            shareWallpaper(ShareSDK.getPlatform(getActivity(), SinaWeibo.NAME));
            break;
        }
        case R.id.share_btn_local: {
            shareWallpaper(null);
            break;
        }
        case R.id.share_btn_cancel: {
            // Cancel only closes the popup, and selectedDTO and selectedPath keep their values.
            shareDialog.dismiss();
            break;
        }
        case R.id.browser_btn_set: {
            try {
                // Same existence check as share; only a file already on disk is applied.
                WallpaperDTO dto = data.get(viewPager.getCurrentItem());
                File file = FileUtils.createBitmapFile(dto.getPhotoUrl());
                if (file.exists() && file.isFile()) {
                    selectedDTO = dto;
                    selectedPath = file.getPath();
                    setWallpaper();
                } else {
                    Toast.makeText(getActivity(), R.string.toast_set_wallpaper_loading, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                LOG.error(TAG, "Set Wallpaper Failed!", e);
                Toast.makeText(getActivity(), R.string.toast_set_wallpaper_failed, Toast.LENGTH_SHORT).show();
            }
            break;
        }
        case R.id.browser_btn_left: {
            // Moves one page with smooth scrolling. The enabled states set in onPageSelected stop
            // the arrows at the first and last page.
            int currentItem = viewPager.getCurrentItem();
            viewPager.setCurrentItem(currentItem - 1, true);
            break;
        }
        case R.id.browser_btn_right: {
            int currentItem = viewPager.getCurrentItem();
            viewPager.setCurrentItem(currentItem + 1, true);
            break;
        }
        case R.id.title_btn_left: {
            // Pops a back-stack entry if one exists; otherwise closes the activity.
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            } else {
                getActivity().finish();
            }
            break;
        }
        }
    }

    /**
     * Shows the non-cancelable waiting dialog, then does all the work on a pool thread. The
     * handler's DONE or FAILED message is the only thing that dismisses the dialog.
     */
    private void setWallpaper() {
        showWaitingDialog(getString(R.string.wallpaper_set_wallpaper));
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Writes timer config 0 and sends the same change action that
                    // MoreTimerFragment sends, so WallpaperService is told of the new setting
                    // before the image is applied.
                    SystemDAO.getInstance().setTimerConfig(0);
                    Intent intent = new Intent(getActivity(), WallpaperService.class);
                    intent.setAction("INTENT_TIMER_CONFIG_CHANGE");
                    getActivity().startService(intent);
                    // The selection is stamped with the current time before WallpaperDAO stores it
                    // under the current user's uuid.
                    selectedDTO.setTimestamp(System.currentTimeMillis());
                    selectedDTO.setAction(1);
                    WallpaperDAO.getInstance().addMyPaper(getUser().getUuid(), selectedDTO);
                    MyPaperAction.getInstance().start();
                    if (!isFree) {
                        // The set count is recorded only for non-free lists, matching the click
                        // and share counts.
                        CountDAO.getInstance().addSetCount(selectedDTO.getId(), categoryId);
                    }
                    // Decodes selectedPath to the WallpaperManager's desired minimum size rather
                    // than to the screen size.
                    Bitmap bitmap = BitmapUtils.decodeWallpaper(selectedPath, wm.getDesiredMinimumWidth(), wm.getDesiredMinimumHeight());
                    wm.setBitmap(bitmap);
                    bitmap.recycle();
                    handler.obtainMessage(WHAT_SET_WALLPAPER_DONE, bitmap).sendToTarget();
                } catch (Throwable e) {
                    LOG.error(TAG, "Set Wallpaper Failed!", e);
                    handler.sendEmptyMessage(WHAT_SET_WALLPAPER_FAILED);
                }
            }
        });
    }

    /**
     * Closes the share dialog first. With a platform, SystemDAO shares the wallpaper's name and
     * remote photo URL. With null, a system ACTION_SEND chooser shares the local file at
     * selectedPath. For non-free lists a share count is added as soon as either share is started.
     */
    private void shareWallpaper(Platform platform) {
        shareDialog.dismiss();
        if (platform != null) {
            SystemDAO.getInstance().shareImage(platform, selectedDTO.getName(), selectedDTO.getPhotoUrl());
        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            Uri uri = Uri.fromFile(new File(selectedPath));
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_name_more_title)));
        }
        if (!isFree) {
            CountDAO.getInstance().addShareCount(selectedDTO.getId(), categoryId);
        }
    }

    /**
     * Builds the bottom popup once and reuses it after that; its buttons route back to onClick.
     */
    private void showShareDialog() {
        if (shareDialog == null) {
            View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_share_local, null);
            content.findViewById(R.id.share_btn_weibo).setOnClickListener(this);
            content.findViewById(R.id.share_btn_wechat).setOnClickListener(this);
            content.findViewById(R.id.share_btn_wechat_circle).setOnClickListener(this);
            content.findViewById(R.id.share_btn_local).setOnClickListener(this);
            content.findViewById(R.id.share_btn_cancel).setOnClickListener(this);
            shareDialog = new PopupDialog(getActivity(), content);
            shareDialog.setGravity(Gravity.BOTTOM);
        }
        shareDialog.show();
    }

    /**
     * Created lazily and non-cancelable, so only dismissWaitingDialog closes it; the message is
     * replaced on every show.
     */
    private void showWaitingDialog(String msg) {
        if (waitingDialog == null) {
            waitingDialog = new LoadingDialog(getActivity());
            waitingDialog.setCancelable(false);
        }
        waitingDialog.setMessage(msg);
        waitingDialog.show();
    }

    private void dismissWaitingDialog() {
        // The null check lets the failure handlers call this even if the dialog was never shown.
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
    }

    private void showConfirmDialog() {
        // Built once; the title and message are filled in again on each show with the selected
        // wallpaper's score.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(getActivity());
            confirmDialog.setLeftButton(getString(R.string.str_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                }
            });
            confirmDialog.setRightButton(getString(R.string.wallpaper_pay_confirm_btn), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                }
            });
        }
        confirmDialog.setText(getString(R.string.wallpaper_pay_title),
                getString(R.string.wallpaper_pay_confirm_msg, selectedDTO.getScore()));
        confirmDialog.show();
    }

    private void showNotEnoughDialog() {
        notEnoughDialog.show();
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_wallpaper_browser;
    }

    @Override
    protected String getFragmentName() {
        return TAG;
    }

    /**
     * One page per wallpaper. destroyItem clears page views and returns them to a pool, and
     * instantiateItem takes from that pool before inflating a new one.
     */
    class WallpaperAdapter extends PagerAdapter {

        private ArrayList<View> viewArrayList = new ArrayList<>();
        /**
         * Shared by every page: tapping the image shows or hides the share and set bar.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (functionLayout.isShown()) {
                    functionLayout.setVisibility(View.INVISIBLE);
                } else {
                    functionLayout.setVisibility(View.VISIBLE);
                }
            }
        };

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            ImageView imageView = (ImageView) view.getTag(R.id.item_browser_image);
            // Clearing the bitmap drops the page's image reference before the view goes back into
            // the pool.
            imageView.setImageBitmap(null);
            viewArrayList.add(view);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            if (viewArrayList.size() > 0) {
                view = viewArrayList.remove(0);
            } else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_browser, null);
                view.findViewById(R.id.item_browser_image).setOnClickListener(onClickListener);
                // Child views are stored as tags keyed by their own ids, so reused pages skip
                // findViewById.
                view.setTag(R.id.item_browser_image, view.findViewById(R.id.item_browser_image));
                view.setTag(R.id.item_browser_thumb, view.findViewById(R.id.item_browser_thumb));
            }

            WallpaperDTO dto = data.get(position);
            ImageView imageView = (ImageView) view.getTag(R.id.item_browser_image);
            ImageView thumbView = (ImageView) view.getTag(R.id.item_browser_thumb);
            // The thumbnail is read from the local file for the thumb URL at 200 by 200. A failure
            // only logs, and the full image still loads.
            try {
                loadBitmap(thumbView, new BitmapLoader.Params(BitmapLoader.Type.FILE, FileUtils.createBitmapFile(dto.getThumbUrl()).getPath(), 200, 200, 0, 0));
            } catch (Exception e) {
                LOG.error(TAG, "Load Wallpaper Thumb Failed!", e);
            }
            // The full image is requested over HTTP at screen width by half the screen height.
            loadBitmap(imageView, new BitmapLoader.Params(BitmapLoader.Type.HTTP, dto.getPhotoUrl(), width, height / 2, 0, R.drawable.img_empty_background));
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page View itself as the key, so identity comparison is
            // enough.
            return view == object;
        }
    }
}

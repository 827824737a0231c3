/*
 * Drives the app's side menu: a list of entries under a tappable user header, and the
 * version-check, APK-download, install and cache-clearing flows started from it. Background
 * actions and a thread pool do the work, and their callbacks only post Messages to one Handler.
 * handleMessage then updates dialogs, toasts, broadcasts and the menu, provided the fragment is
 * still added. In each message, arg1 is 1 when the user started the flow and 0 when it ran on its
 * own, which decides between quiet handling and loading dialogs with toasts. Dialogs are built
 * lazily once and reused, and their buttons read the current version or file path from fields.
 */
package com.prisanex.ccas.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;

import com.prisanex.ccas.Config;
import com.prisanex.ccas.R;
import com.prisanex.ccas.model.action.CheckVersionAction;
import com.prisanex.ccas.model.action.DownloadAPKAction;
import com.prisanex.ccas.model.dao.SystemDAO;
import com.prisanex.ccas.model.dto.UserDTO;
import com.prisanex.ccas.model.dto.VersionDTO;
import com.prisanex.ccas.model.exception.CodeErrorException;
import com.prisanex.ccas.ui.activity.LoginActivity;
import com.prisanex.ccas.ui.activity.MoreActivity;
import com.prisanex.ccas.ui.dialog.ConfirmDialog;
import com.prisanex.ccas.ui.dialog.ShareDialog;
import com.prisanex.ccas.ui.widget.PopupDialog;
import com.prisanex.ccas.util.BitmapLoader;
import com.prisanex.ccas.util.FileUtils;
import com.prisanex.ccas.util.LOG;
import com.prisanex.ccas.util.SystemUtils;
import com.prisanex.ccas.util.ThreadPool;

import java.io.File;
import java.util.concurrent.Future;

/**
 * Holds four reusable dialogs, the pending cache-clear task and the version and paths those
 * dialogs act on. The header and list fields are set in onActivityCreated, so updateMenu must not
 * run before it.
 */
@SuppressWarnings("deprecation")
public class MainMenuFragment extends BaseFragment {
    public static final String TAG = "MainMenuFragment";

    private ShareDialog shareDialog;
    private ConfirmDialog confirmDialog;
    private PopupDialog forceDialog;
    private ConfirmDialog installDialog;

    /**
     * Kept so the loading dialog's cancel listener can interrupt the clearing task; it stays null
     * until the first clear.
     */
    private Future clearFuture;
    /**
     * Version the update dialog's right button downloads; showConfirmDialog rewrites it on each
     * call, so the reused button uses the version last shown.
     */
    private VersionDTO confirmVersionDTO;
    /**
     * Read by the install dialog's button when it is tapped; it is set just before that dialog is
     * shown.
     */
    private String installPath;
    /**
     * Read by the forced dialog's button when it is tapped; each showForceDialog call replaces it.
     */
    private String forcePath;

    private DrawerLayout drawerLayout;
    private String[] nameList;
    /**
     * Icon per menu entry, indexed like nameList; it is recycled in onDestroyView.
     */
    private TypedArray iconList;
    private MenuAdapter adapter;
    private ImageView headImage;
    private TextView headName;
    private TextView forceMsg;
    /**
     * True when the last check found a newer version; it drives the badge on the entry at position
     * 2.
     */
    private boolean showPoint;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getCount uses only the names, so menu_icon_list needs at least as many entries as
        // menu_name_list.
        nameList = getResources().getStringArray(R.array.menu_name_list);
        iconList = getResources().obtainTypedArray(R.array.menu_icon_list);
        adapter = new MenuAdapter();

        // Builds a label from the installed version name, e.g. "2.0" gives "V2.0", with " --LOG"
        // appended when logging is enabled.
        StringBuilder version = new StringBuilder();
        version.append("V").append(SystemUtils.getAppVersionName());
        if (Config.LOG_ENABLE) {
            version.append(" --LOG");
        }

        // The drawer belongs to the host activity's layout, not this fragment's view, hence the
        // lookup through getActivity().
        drawerLayout = getActivity().findViewById(R.id.main_drawer);

        TextView menuVersion = (TextView) findViewById(R.id.menu_version);
        menuVersion.setText(version);

        View head = LayoutInflater.from(getActivity()).inflate(R.layout.header_menu, null);

        headImage = head.findViewById(R.id.menu_head_image);
        headName = head.findViewById(R.id.menu_head_name);
        head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.LEFT);
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // Type 0 is the not-logged-in case in updateMenu; any other type passes
                // LoginInfoFragment's simple name as the intent action.
                if (getUser().getType() != 0) {
                    intent.setAction(LoginInfoFragment.class.getSimpleName());
                }
                startActivity(intent);
            }
        });

        ListView listView = (ListView) findViewById(R.id.menu_list);
        // The header has its own click listener. List rows read their own position tag, so the
        // menu switch sees adapter positions starting at 0, not list positions shifted by the
        // header.
        listView.addHeaderView(head);
        listView.setAdapter(adapter);

        // Fills the header now; onStart runs it again so changes made in other activities, such as
        // logging in, show up on return.
        updateMenu();

        // Silent check at startup: byUser false makes results arrive with arg1 0, so no loading
        // dialog is closed and failures show nothing.
        CheckVersionAction.getInstance().check(new CheckVersionAction.CheckParams(
                checkCallback, false));
    }

    @Override
    public void onStart() {
        super.onStart();
        updateMenu();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hands the TypedArray back to the system; iconList must not be read again until
        // onActivityCreated obtains a new one.
        iconList.recycle();
    }

    /**
     * Type 0 shows the login prompt and a default image. Type 1 shows the nickname, or the user id
     * when the nickname is null or empty, with a fixed avatar. Any other type shows the nickname
     * and loads the photo URL over HTTP at 200 by 200, with img_default_login_head for both
     * fallback images.
     */
    private void updateMenu() {
        UserDTO userDTO = getUser();

        switch (userDTO.getType()) {
            case 0:
                headName.setText(R.string.login);
                headImage.setImageResource(R.drawable.img_default_login_head);
                break;
            case 1:
                if (userDTO.getNickname() == null || userDTO.getNickname().isEmpty()) {
                    headName.setText(userDTO.getUserId());
                } else {
                    headName.setText(userDTO.getNickname());
                }
                headImage.setImageResource(R.drawable.img_default_head);
                break;
            default:
                headName.setText(userDTO.getNickname());

                BitmapLoader.Params bitmapParams = new BitmapLoader.Params(
                        BitmapLoader.Type.HTTP,
                        userDTO.getPhotoUrl(),
                        200,
                        200,
                        R.drawable.img_default_login_head,
                        R.drawable.img_default_login_head);
                loadBitmap(headImage, bitmapParams);
                break;
        }
    }

    /**
     * Its Update button closes the dialog, shows a loading dialog and downloads confirmVersionDTO
     * with byUser true, so handleMessage installs the file as soon as it arrives.
     */
    private void showConfirmDialog(VersionDTO versionDTO) {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(getActivity());
            confirmDialog.setLeftButton(getString(R.string.str_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                }
            });

            confirmDialog.setRightButton(getString(R.string.dialog_update_now), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                    showLoadingDialog(getString(R.string.dialog_download_ing), null);
                    DownloadAPKAction.getInstance().download(new DownloadAPKAction.APKParams(
                            confirmVersionDTO,
                            apkCallback,
                            true));
                }
            });
        }

        // Stored before show so a reused dialog downloads this version, not the one it was first
        // built for.
        confirmVersionDTO = versionDTO;

        confirmDialog.setText(getString(R.string.dialog_new_version), versionDTO.getDescription());
        confirmDialog.show();
    }

    /**
     * Offers to install an APK already fetched in the background; cancel only closes the dialog.
     */
    private void showInstallDialog(String message, String path) {
        if (installDialog == null) {
            installDialog = new ConfirmDialog(getActivity());
            installDialog.setLeftButton(getString(R.string.str_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    installDialog.dismiss();
                }
            });

            installDialog.setRightButton(getString(R.string.dialog_install_now), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    installDialog.dismiss();
                    installAPK(installPath);
                }
            });
        }

        installPath = path;
        installDialog.setText(getString(R.string.dialog_new_version), message);
        installDialog.show();
    }

    /**
     * The dialog is not cancelable and its button never dismisses it, so it stays showing after
     * the installer is launched.
     */
    private void showForceDialog(String message, String path) {
        if (forceDialog == null) {
            View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_force,
                    null);

            TextView title = contentView.findViewById(R.id.confirm_title);
            title.setText(R.string.dialog_new_version);

            // Kept as a field because later calls reuse the dialog and change only this text.
            forceMsg = contentView.findViewById(R.id.confirm_content);

            TextView btnOk = contentView.findViewById(R.id.confirm_btn_ok);
            btnOk.setText(R.string.dialog_install_now);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    installAPK(forcePath);
                }
            });

            forceDialog = new PopupDialog(getActivity(), contentView);
            forceDialog.setCancelable(false);
        }

        forcePath = path;
        forceMsg.setText(message);
        forceDialog.show();
    }

    /**
     * Passes the file to the system package installer through an ACTION_VIEW intent with the APK
     * MIME type; path must name the downloaded file.
     */
    private void installAPK(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Built once with the share listener, which forwards the chosen platform to
     * SystemDAO.shareApp, then reused on later calls.
     */
    private void showShareDialog() {
        if (shareDialog == null) {
            shareDialog = new ShareDialog(getActivity());
            shareDialog.setOnShareListener(onShareListener);
        }
        shareDialog.show();
    }

    /**
     * Deletes cached bitmap files on the thread pool while a cancelable loading dialog shows;
     * cancelling the dialog interrupts the task through clearFuture.
     */
    private void clearCache() {
        showLoadingDialog(getString(R.string.dialog_clear_ing), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (clearFuture != null) {
                    clearFuture.cancel(true);
                }
            }
        });

        clearFuture = ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                // Sent as arg1: 0 when clearing succeeded and 1 when FileUtils threw.
                int failed = 0;
                try {
                    FileUtils.clearBitmapFile();
                } catch (Exception e) {
                    failed = 1;
                    LOG.error(TAG, "Clear Cache Failed!", e);
                }
                // Posting to the handler keeps the UI work on the handler's thread rather than the
                // pool thread.
                if (handler != null) {
                    handler.obtainMessage(WHAT_CLEAR_CACHE, failed, 0).sendToTarget();
                }
            }
        });
    }

    @Override
    protected String getFragmentName() {
        return TAG;
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_main_menu;
    }

    private ShareDialog.OnShareListener onShareListener = new ShareDialog.OnShareListener() {
        @Override
        public void onShare(Platform platform) {
            SystemDAO.getInstance().shareApp(platform);
        }
    };

    /**
     * Both outcomes become messages whose arg1 is 1 only for checks the user started.
     */
    private CheckVersionAction.CheckCallback checkCallback = new CheckVersionAction.CheckCallback() {
        @Override
        public void onDone(CheckVersionAction.CheckParams params, VersionDTO data) {
            if (handler == null) return;
            handler.obtainMessage(WHAT_CHECK_DONE, params.byUser ? 1 : 0, 0, data).sendToTarget();
        }

        @Override
        public void onFailed(CheckVersionAction.CheckParams params, Throwable e) {
            if (handler == null) return;

            // arg2 carries the error code for a CodeErrorException and -1 for any other failure.
            int status = -1;
            if (e instanceof CodeErrorException) {
                status = ((CodeErrorException) e).getCode();
            }

            handler.obtainMessage(WHAT_CHECK_FAILED, params.byUser ? 1 : 0, status).sendToTarget();
        }
    };

    /**
     * Progress is ignored. Done and failed both send the version along, so handleMessage can read
     * its action, path and description.
     */
    private DownloadAPKAction.APKCallback apkCallback = new DownloadAPKAction.APKCallback() {
        @Override
        public void onProgress(DownloadAPKAction.APKParams params, int progress) {
        }

        @Override
        public void onDone(DownloadAPKAction.APKParams params) {
            if (handler == null) return;
            handler.obtainMessage(WHAT_DOWNLOAD_DONE, params.byUser ? 1 : 0, 0,
                    params.versionDTO).sendToTarget();
        }

        @Override
        public void onFailed(DownloadAPKAction.APKParams params, Throwable e) {
            if (handler == null) return;
            handler.obtainMessage(WHAT_DOWNLOAD_FAILED, params.byUser ? 1 : 0, 0,
                    params.versionDTO).sendToTarget();
        }
    };

    /**
     * Distinct what codes, one per kind of result posted to the handler.
     */
    private final int WHAT_CLEAR_CACHE = 10000;

    private final int WHAT_CHECK_DONE = 10001;
    private final int WHAT_CHECK_FAILED = 10002;

    private final int WHAT_DOWNLOAD_DONE = 10003;
    private final int WHAT_DOWNLOAD_FAILED = 10004;

    private final int WHAT_SHARE_DONE = 10005;
    private final int WHAT_SHARE_FAILED = 10006;

    /**
     * Handles results one by one as they arrive. It returns early when the fragment is no longer
     * added, because its views and getActivity() may then be unusable.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isAdded()) return;

            switch (msg.what) {
                case WHAT_CLEAR_CACHE:
                    dismissLoadingDialog();
                    updateMenu();
                    // arg1 is 1 when the cache could not be cleared, which is not told as done.
                    if (msg.arg1 == 1) {
                        break;
                    }
                    // Tells receivers of this action that the cache was emptied.
                    getActivity().sendBroadcast(new Intent("BROADCAST_CLEAR_CACHE"));
                    Toast.makeText(getActivity(), R.string.toast_clear_cache_done, Toast.LENGTH_SHORT).show();
                    break;

                case WHAT_CHECK_DONE:
                    // Only user-started checks opened a loading dialog, from the position 2 entry,
                    // so only they close one.
                    if (msg.arg1 == 1) {
                        dismissLoadingDialog();
                    }

                    VersionDTO versionDTO = (VersionDTO) msg.obj;
                    if (versionDTO != null) {
                        // Turns on the badge; the adapter refresh at the end of this case redraws
                        // it.
                        showPoint = true;

                        if (msg.arg1 == 1) {
                            showConfirmDialog(versionDTO);
                        } else {
                            // An automatic check follows the server's action. Action 0 prompts
                            // only when the URL differs from the one SystemDAO stored, so the same
                            // update is offered once. Actions 1 and 2 download with byUser false,
                            // and the result then opens an install or forced dialog. Other values
                            // do nothing here.
                            switch (versionDTO.getAction()) {
                                case 0:
                                    if (!versionDTO.getUrl().equals(SystemDAO.getUpdateUrl())) {
                                        SystemDAO.saveUpdateUrl(versionDTO.getUrl());
                                        showConfirmDialog(versionDTO);
                                    }
                                    break;
                                case 1:
                                case 2:
                                    DownloadAPKAction.APKParams apkParams =
                                            new DownloadAPKAction.APKParams(versionDTO, apkCallback, false);
                                    DownloadAPKAction.getInstance().download(apkParams);
                                    break;
                            }
                        }

                        // Code 1 tells receivers an update exists; the branch below sends 0 when
                        // none does.
                        Intent intent = new Intent("BROADCAST_CHECK_VERSION");
                        intent.putExtra("code", 1);
                        getActivity().sendBroadcast(intent);
                    } else {
                        if (msg.arg1 == 1) {
                            Toast.makeText(getActivity(), R.string.toast_not_update, Toast.LENGTH_SHORT).show();
                        }
                        showPoint = false;

                        Intent intent = new Intent("BROADCAST_CHECK_VERSION");
                        intent.putExtra("code", 0);
                        getActivity().sendBroadcast(intent);
                    }

                    adapter.notifyDataSetChanged();
                    break;

                case WHAT_CHECK_FAILED:
                    // Automatic check failures stay silent.
                    if (msg.arg1 == 1) {
                        dismissLoadingDialog();
                        Toast.makeText(getActivity(), R.string.toast_check_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;

                case WHAT_DOWNLOAD_DONE:
                    VersionDTO downloadedVersion = (VersionDTO) msg.obj;

                    // User-started downloads install at once. Background ones ask first, and
                    // action 2 uses the dialog that cannot be dismissed.
                    if (msg.arg1 == 1) {
                        dismissLoadingDialog();
                        installAPK(downloadedVersion.getPath());
                    } else {
                        switch (downloadedVersion.getAction()) {
                            case 1:
                                showInstallDialog(downloadedVersion.getDescription(), downloadedVersion.getPath());
                                break;
                            case 2:
                                showForceDialog(downloadedVersion.getDescription(), downloadedVersion.getPath());
                                break;
                        }
                    }
                    break;

                case WHAT_DOWNLOAD_FAILED:
                    // Only user-started downloads had a loading dialog and report the failure.
                    if (msg.arg1 == 1) {
                        dismissLoadingDialog();
                        Toast.makeText(getActivity(), R.string.toast_download_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;

                case WHAT_SHARE_DONE:
                    Toast.makeText(getActivity(), R.string.str_share_done, Toast.LENGTH_SHORT).show();
                    break;

                case WHAT_SHARE_FAILED:
                    Toast.makeText(getActivity(), R.string.str_share_failed, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Binds nameList and iconList to item_menu rows, storing each row's child views as keyed tags
     * so recycled rows skip findViewById.
     */
    class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return nameList.length;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public String getItem(int position) {
            return nameList[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_menu, null);
                view.setTag(R.id.menu_item_image, view.findViewById(R.id.menu_item_image));
                view.setTag(R.id.menu_item_name, view.findViewById(R.id.menu_item_name));
                view.setTag(R.id.menu_item_point, view.findViewById(R.id.menu_item_point));
                view.setOnClickListener(onClickListener);
            }

            // The unkeyed tag holds the position for the click listener; it is separate from the
            // keyed tags set above.
            view.setTag(position);

            ImageView image = (ImageView) view.getTag(R.id.menu_item_image);
            image.setImageResource(iconList.getResourceId(position, 0));

            TextView name = (TextView) view.getTag(R.id.menu_item_name);
            name.setText(nameList[position]);

            View point = (View) view.getTag(R.id.menu_item_point);
            // Position 2 is the entry that starts a version check, matching the click switch
            // below.
            if (position == 2 && showPoint) {
                point.setVisibility(View.VISIBLE);
            } else {
                point.setVisibility(View.INVISIBLE);
            }

            return view;
        }

        /**
         * One listener serves every row and closes the drawer first. Position 0 opens MoreActivity
         * with MoreTimerFragment's simple name as action, 1 clears the cache, 2 runs a user check
         * behind a loading dialog, and 3 opens MoreActivity with no action.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.LEFT);
                int position = (Integer) v.getTag();

                switch (position) {
                    case 0:
                        Intent intent = new Intent(getActivity(), MoreActivity.class);
                        intent.setAction(MoreTimerFragment.class.getSimpleName());
                        startActivity(intent);
                        break;
                    case 1:
                        clearCache();
                        break;
                    case 2:
                        showLoadingDialog(getString(R.string.dialog_check_ing), null);
                        CheckVersionAction.getInstance()
                                .check(new CheckVersionAction.CheckParams(checkCallback, true));
                        break;
                    case 3:
                        Intent moreIntent = new Intent(getActivity(), MoreActivity.class);
                        startActivity(moreIntent);
                        break;
                }
            }
        };
    }
}

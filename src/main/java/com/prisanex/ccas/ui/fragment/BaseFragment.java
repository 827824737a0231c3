/*
 * Base class for the app's fragments: subclasses supply a layout id and a page name, and may list
 * broadcast actions to receive. The lifecycle callbacks register and unregister a receiver for
 * those actions, refresh the cached user from UserDAO, and report page start and end to
 * MobclickAgentUtils. They also switch the shared bitmap option so that image decoding and
 * downloading are allowed only while the view is shown. A lazily created LoadingDialog is shared
 * by showLoadingDialog and dismissLoadingDialog.
 */
package com.prisanex.ccas.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prisanex.ccas.model.dao.UserDAO;
import com.prisanex.ccas.model.dto.UserDTO;
import com.prisanex.ccas.ui.dialog.LoadingDialog;
import com.prisanex.ccas.util.BitmapLoader;
import com.prisanex.ccas.util.MobclickAgentUtils;

public abstract class BaseFragment extends Fragment {

    private UserDTO mUser;
    private View fragmentLayout;
    private LoadingDialog loadingDialog;

    /**
     * Forwards every matching broadcast to the overridable onBroadcastReceive, so subclasses only
     * override that hook.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceive(context, intent);
        }
    };

    /**
     * One option object is passed to every loadBitmap call of this fragment, and setBitmapOption
     * changes it in place.
     */
    private BitmapLoader.Option option = new BitmapLoader.Option();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onDetach repeats this test to decide whether to unregister, so a subclass must return
        // the same result from getBroadcastAction both times.
        if (getBroadcastAction() != null && getBroadcastAction().length > 0) {
            IntentFilter intentFilter = new IntentFilter();
            for (String anAction : getBroadcastAction()) {
                intentFilter.addAction(anAction);
            }
            activity.registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentLayout = inflater.inflate(getFragmentLayout(), container, false);
        return fragmentLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The user is read again in onStart, so getUser reflects changes made while the fragment
        // was stopped.
        mUser = UserDAO.getInstance().getUser();
        setBitmapOption(true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment turns decoding and downloading off; showing it again turns them back
        // on.
        setBitmapOption(!hidden);
    }

    @Override
    public void onStart() {
        super.onStart();
        mUser = UserDAO.getInstance().getUser();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgentUtils.onPageStart(getFragmentName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgentUtils.onPageEnd(getFragmentName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setBitmapOption(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getBroadcastAction() != null && getBroadcastAction().length > 0) {
            getActivity().unregisterReceiver(broadcastReceiver);
        }
    }

    protected abstract int getFragmentLayout();

    protected abstract String getFragmentName();

    protected UserDTO getUser() {
        return mUser;
    }

    /**
     * Valid only after onCreateView has stored the layout; before that, fragmentLayout is null.
     */
    protected View findViewById(int id) {
        return fragmentLayout.findViewById(id);
    }

    /**
     * The dialog is built on first use with outside-touch cancel turned off and is then reused,
     * each call replacing its message and cancel listener.
     */
    public void showLoadingDialog(String msg, DialogInterface.OnCancelListener onCancelListener) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity());
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        loadingDialog.setMessage(msg);
        loadingDialog.setOnCancelListener(onCancelListener);
        loadingDialog.show();
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    protected void setBitmapOption(boolean realTimeLoading) {
        option.allowDecode = realTimeLoading;
        option.allowDownload = realTimeLoading;
    }

    protected void loadBitmap(ImageView imageView, BitmapLoader.Params params) {
        BitmapLoader.getInstance().loadBitmap(imageView, params, option);
    }

    /**
     * The default null means no receiver is registered.
     */
    protected String[] getBroadcastAction() {
        return null;
    }

    protected void onBroadcastReceive(Context context, Intent intent) {}

}

/*
 * Shows a single message view inside a PopupDialog and forwards the message text, the cancel
 * flags, the cancel listener, show and dismiss to that dialog; BaseFragment creates one lazily and
 * reuses it.
 */
package com.prisanex.ccas.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prisanex.ccas.R;
import com.prisanex.ccas.ui.widget.PopupDialog;

public class LoadingDialog {

    private TextView textMsg;

    private PopupDialog popupDialog;

    public LoadingDialog(Context context) {
        View contentLayout = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        textMsg = contentLayout.findViewById(R.id.loading_msg);

        popupDialog = new PopupDialog(context, contentLayout);
    }

    /**
     * This can be called again while the dialog is showing, because textMsg stays bound to the
     * same inflated layout.
     */
    public void setMessage(String msg) {
        textMsg.setText(msg);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        popupDialog.setCanceledOnTouchOutside(cancel);
    }

    public void setCancelable(boolean flag) {
        popupDialog.setCancelable(flag);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        popupDialog.setOnCancelListener(listener);
    }

    public void show() {
        popupDialog.show();
    }

    public void dismiss() {
        popupDialog.dismiss();
    }

}

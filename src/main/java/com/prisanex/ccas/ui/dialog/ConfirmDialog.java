/*
 * Wraps a two-button confirmation layout in a PopupDialog and exposes setters for the title, the
 * body text and each button, plus show and dismiss. All views are looked up once in the
 * constructor, so the setters work whether they are called before or after show.
 */
package com.prisanex.ccas.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prisanex.ccas.R;
import com.prisanex.ccas.ui.widget.PopupDialog;

public class ConfirmDialog {

    private PopupDialog popupDialog;
    private TextView textTitle;
    private TextView textContent;
    private TextView btnLeft;
    private TextView btnRight;

    public ConfirmDialog(Context context) {
        // The layout is inflated with no parent because it is handed to PopupDialog as its content
        // rather than added to a view hierarchy.
        View contentLayout = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null);
        textTitle = contentLayout.findViewById(R.id.confirm_title);
        textContent = contentLayout.findViewById(R.id.confirm_content);
        btnLeft = contentLayout.findViewById(R.id.confirm_btn_left);
        btnRight = contentLayout.findViewById(R.id.confirm_btn_right);

        popupDialog = new PopupDialog(context, contentLayout);
    }

    public void show() {
        popupDialog.show();
    }

    public void dismiss() {
        popupDialog.dismiss();
    }

    public void setText(String title, String content) {
        textTitle.setText(title);
        textContent.setText(content);
    }

    /**
     * The listener is attached as given and does not dismiss anything, so a listener that should
     * close the dialog has to call dismiss itself.
     */
    public void setLeftButton(String text, View.OnClickListener listener) {
        btnLeft.setText(text);
        btnLeft.setOnClickListener(listener);
    }

    public void setRightButton(String text, View.OnClickListener listener) {
        btnRight.setText(text);
        btnRight.setOnClickListener(listener);
    }

}

/*
 * Presents a bottom-anchored sheet of share buttons. One click listener routes each button by view
 * id to a ShareSDK Platform, closes the sheet and hands the platform to the registered
 * OnShareListener, which does the actual sharing. The two Wechat buttons first check for an
 * installed package and show a toast instead when it is absent. The cancel button only dismisses
 * the sheet.
 */
package com.prisanex.ccas.ui.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.prisanex.ccas.AppContext;
import com.prisanex.ccas.R;
import com.prisanex.ccas.ui.widget.PopupDialog;
import com.prisanex.ccas.util.SystemUtils;

public class ShareDialog {

    /**
     * Platforms are resolved against the application-wide context from AppContext, while toasts
     * and package checks use the dialog's own context.
     */
    private Context mContext = AppContext.getContext();

    /**
     * Receives the chosen Platform after the sheet has closed; this class performs no sharing
     * itself.
     */
    public interface OnShareListener {
        void onShare(Platform platform);
    }

    private OnShareListener onShareListener;

    private PopupDialog popupDialog;
    /**
     * As a field initializer this runs before the constructor body, so the listener exists when
     * the constructor attaches it to the buttons; it reads popupDialog only at click time, after
     * the constructor has set it.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.share_btn_weibo: {
                    share(ShareSDK.getPlatform(mContext, SinaWeibo.NAME));
                    break;
                }
                case R.id.share_btn_wechat: {
                    // When the check fails, the method returns before share, so the sheet stays
                    // open and no listener is called.
                    if (!SystemUtils.checkPackageName(popupDialog.getContext(), "com.tencent.mm")) {
                        Toast.makeText(popupDialog.getContext(), R.string.toast_please_install_wechat,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    share(ShareSDK.getPlatform(mContext, Wechat.NAME));
                    break;
                }
                case R.id.share_btn_wechat_circle: {
                    if (!SystemUtils.checkPackageName(popupDialog.getContext(), "com.tencent.mm")) {
                        Toast.makeText(popupDialog.getContext(), R.string.toast_please_install_wechat,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    share(ShareSDK.getPlatform(mContext, WechatMoments.NAME));
                    break;
                }
                case R.id.share_btn_qq: {
                    share(ShareSDK.getPlatform(mContext, QQ.NAME));
                    break;
                }
                case R.id.share_btn_qzone: {
                    share(ShareSDK.getPlatform(mContext, QZone.NAME));
                    break;
                }
                case R.id.share_btn_cancel: {
                    popupDialog.dismiss();
                    break;
                }
            }
        }
    };

    public ShareDialog(Context context) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_share, null);
        contentView.findViewById(R.id.share_btn_weibo).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.share_btn_wechat).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.share_btn_wechat_circle).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.share_btn_qq).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.share_btn_qzone).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.share_btn_cancel).setOnClickListener(onClickListener);

        popupDialog = new PopupDialog(context, contentView);
        // Anchors the sheet to the bottom of the window.
        popupDialog.setGravity(Gravity.BOTTOM);
    }

    public void setOnShareListener(OnShareListener onShareListener) {
        this.onShareListener = onShareListener;
    }

    public void show() {
        popupDialog.show();
    }

    public void dismiss() {
        popupDialog.dismiss();
    }

    /**
     * The sheet is dismissed before the listener runs; with no listener set, a platform click only
     * closes the sheet.
     */
    private void share(Platform platform) {
        popupDialog.dismiss();

        if (onShareListener != null) {
            onShareListener.onShare(platform);
        }
    }
}

/*
 * Sign-in screen with phone-and-password login, links to the register and forgot-password screens,
 * and WeChat, Sina Weibo or QQ login through ShareSDK. Phone login validates input in onClick and
 * runs loginPhone on a ThreadPool thread. Third-party login first authorizes with the platform,
 * whose listener posts the account data to handler, which then starts loginThirdParty. Both login
 * tasks save the returned user with UserDAO and report through the same handler, which shows
 * toasts and finishes the activity on success. Cancelling a login dialog cancels that task, and a
 * cancelled task posts nothing.
 */
package com.prisanex.ccas.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.prisanex.ccas.R;
import com.prisanex.ccas.model.dao.UserDAO;
import com.prisanex.ccas.model.dto.UserDTO;
import com.prisanex.ccas.model.exception.CodeErrorException;
import com.prisanex.ccas.util.EditTextUtils;
import com.prisanex.ccas.util.LOG;
import com.prisanex.ccas.util.SystemUtils;
import com.prisanex.ccas.util.ThreadPool;

import java.util.HashMap;
import java.util.concurrent.Future;

public class LoginPhoneFragment extends BaseFragment implements
		View.OnClickListener {

	public static final String TAG = "LoginPhoneFragment";

	private EditText inputPhone;
	private EditText inputPWD;

	/**
	 * Message codes for handler. The authorize codes come from the ShareSDK listener, the login
	 * codes from the two background tasks.
	 */
	private final int WHAT_LOGIN_DONE = 10000;
	private final int WHAT_LOGIN_FAILED = 10001;
	private final int WHAT_AUTHORIZE_DONE = 10002;
	private final int WHAT_AUTHORIZE_FAILED = 10003;
	private final int WHAT_AUTHORIZE_CANCEL = 10004;

	/**
	 * One future per login path, each cancelled with interruption by its own dialog's cancel
	 * listener.
	 */
	private Future loginPhoneFuture;
	private Future loginThirdPartyFuture;

	@Override
	protected int getFragmentLayout() {
		return R.layout.fragment_login_phone;
	}

	@Override
	protected String getFragmentName() {
		return TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		findViewById(R.id.title_btn_left).setOnClickListener(this);
		findViewById(R.id.login_btn_forget).setOnClickListener(this);
		findViewById(R.id.login_btn_register).setOnClickListener(this);
		findViewById(R.id.login_btn_login).setOnClickListener(this);
		findViewById(R.id.login_btn_weibo).setOnClickListener(this);
		findViewById(R.id.login_btn_wechat).setOnClickListener(this);
		findViewById(R.id.login_btn_qq).setOnClickListener(this);

		inputPhone = (EditText) findViewById(R.id.login_input_phone);
		inputPWD = (EditText) findViewById(R.id.login_input_pwd);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_left:
			getActivity().finish();
			break;

		case R.id.login_btn_login:
			// Validation stops at the first failure with its own toast. The phone must be 11
			// digits: a 1, then a digit from 3 to 8, then nine more digits, so a number starting
			// 13 passes and one starting 12 fails. The password must be 6 to 20 non-whitespace
			// characters.
			String phone = inputPhone.getText().toString();
			String pwd = inputPWD.getText().toString();

			if (EditTextUtils
					.isEmpty(phone, R.string.toast_phone_empty))
				return;

			if (EditTextUtils.isInvalid(phone,
					"^1[3-8][\\d]{9}$", R.string.toast_phone_invalid))
				return;

			if (EditTextUtils.isEmpty(pwd, R.string.toast_pwd_empty))
				return;

			if (EditTextUtils.isInvalid(pwd, "^[\\S]{6,20}$",
					R.string.toast_pwd_invalid))
				return;

			loginPhone(phone, pwd);
			break;

		case R.id.login_btn_register:
			// The register and forgot-password screens are added over this hidden fragment on the
			// back stack, so going back shows the login form again.
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.hide(LoginPhoneFragment.this);
			transaction.add(R.id.fragment_container, new LoginRegisterFragment());
			transaction.addToBackStack(null);
			transaction.commit();
			break;

		case R.id.login_btn_forget:
			FragmentTransaction forgetTransaction = getFragmentManager()
					.beginTransaction();
			forgetTransaction.hide(LoginPhoneFragment.this);
			forgetTransaction.add(R.id.fragment_container, new LoginForgetFragment());
			forgetTransaction.addToBackStack(null);
			forgetTransaction.commit();
			break;

		case R.id.login_btn_wechat:
			// WeChat login is attempted only when SystemUtils.checkPackageName returns true for
			// the given package name; otherwise a toast asks the user to install WeChat.
			if (!SystemUtils.checkPackageName(getActivity(), "com.tencent.mm")) {
				Toast.makeText(getActivity(),
						R.string.toast_please_install_wechat,
						Toast.LENGTH_SHORT).show();
				return;
			}

			Platform wechat = ShareSDK.getPlatform(getActivity(), Wechat.NAME);
			authorize(wechat);
			break;

		case R.id.login_btn_weibo:
			Platform sina = ShareSDK.getPlatform(getActivity(),
					SinaWeibo.NAME);
			authorize(sina);
			break;

		case R.id.login_btn_qq:
			Platform qq = ShareSDK.getPlatform(getActivity(), QQ.NAME);
			authorize(qq);
			break;

		}
	}

	/**
	 * Starts authorization with a platform and routes its callbacks to handler as messages. No
	 * loading dialog is shown for WeChat. The dialog shown for the others has no cancel listener
	 * and is closed by the failure or cancel message.
	 */
	private void authorize(Platform platform) {
		if (!Wechat.NAME.equals(platform.getName()))
			showLoadingDialog(getString(R.string.dialog_hold_on), null);

		// An already valid platform has its stored account removed first. The flag passed is true
		// only for Sina Weibo.
		if (platform.isValid())
			platform
					.removeAccount(SinaWeibo.NAME.equals(platform.getName()));

		platform.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(Platform platform, int i,
					HashMap<String, Object> hashMap) {
				// Packs the platform's stored user id, name and icon into a Bundle, which handler
				// reads back under the same keys in its WHAT_AUTHORIZE_DONE case.
				Bundle bundle = new Bundle();
				bundle.putString("openId", platform.getDb().getUserId());
				bundle.putString("nickname", platform.getDb().getUserName());
				bundle.putString("photoUrl", platform.getDb().getUserIcon());

				// account types: 2 QQ, 3 WeChat, 4 Sina Weibo
				if (platform.getName().equals(QQ.NAME))
					bundle.putInt("type", 2);
				else if (platform.getName().equals(Wechat.NAME))
					bundle.putInt("type", 3);
				else if (platform.getName().equals(SinaWeibo.NAME))
					bundle.putInt("type", 4);

				// Posting to handler runs the follow-up login on the handler's thread, whatever
				// thread calls this listener.
				if (handler != null) {
					Message msg = handler.obtainMessage(WHAT_AUTHORIZE_DONE);
					msg.setData(bundle);
					msg.sendToTarget();
				}
			}

			@Override
			public void onError(Platform platform, int i, Throwable throwable) {
				LOG.error(TAG, platform.getName() + " Authorize Error!",
						throwable);
				if (handler != null)
					handler.obtainMessage(WHAT_AUTHORIZE_FAILED,
							throwable.getMessage()).sendToTarget();
			}

			@Override
			public void onCancel(Platform platform, int i) {
				handler.sendEmptyMessage(WHAT_AUTHORIZE_CANCEL);
			}
		});

		// The listener is set before showUser starts the request, because results are delivered
		// only through it.
		platform.SSOSetting(false);
		platform.showUser(null);
	}

	/**
	 * Runs the phone login in the background. A CodeErrorException is not logged, but its code
	 * travels in arg1 so handler can pick a specific toast.
	 */
	private void loginPhone(final String phoneNum, final String pwd) {

		showLoadingDialog(getString(R.string.dialog_login_ing),
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (loginPhoneFuture != null)
							loginPhoneFuture.cancel(true);
					}
				});

		loginPhoneFuture = ThreadPool.submit(new Runnable() {

			@Override
			public void run() {
				int what;
				UserDTO user = null;
				int errorCode = -1;
				try {
					user = UserDAO.getInstance().loginPhone(
							phoneNum, pwd);
					what = WHAT_LOGIN_DONE;
				} catch (CodeErrorException exception) {
					what = WHAT_LOGIN_FAILED;
					errorCode = exception.getCode();
				} catch (Exception e) {
					LOG.error(TAG, "Login Failed!", e);
					what = WHAT_LOGIN_FAILED;
				}

				if (Thread.currentThread().isInterrupted())
					return;

				// user is non-null only when loginPhone returned, so only a successful login is
				// saved.
				if (user != null)
					UserDAO.getInstance().saveUser(user);

				handler.obtainMessage(what, errorCode, 0).sendToTarget();
			}
		});
	}

	/**
	 * Works like loginPhone for a third-party account, but every failure carries -1, so handler
	 * shows the generic login-failure toast.
	 */
	private void loginThirdParty(final String openId,
			final String nickname, final String photoUrl, final String id,
			final int type) {

		showLoadingDialog(getString(R.string.dialog_login_ing),
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (loginThirdPartyFuture != null)
							loginThirdPartyFuture.cancel(true);
					}
				});

		loginThirdPartyFuture = ThreadPool.submit(new Runnable() {

			@Override
			public void run() {
				int what;
				UserDTO user = null;
				try {
					user = UserDAO.getInstance().loginThirdParty(
							openId, nickname, photoUrl, type);
					what = WHAT_LOGIN_DONE;
				} catch (Exception e) {
					LOG.error(TAG, "Login Failed!", e);
					what = WHAT_LOGIN_FAILED;
				}

				if (Thread.currentThread().isInterrupted())
					return;

				if (user != null)
					UserDAO.getInstance().saveUser(user);

				handler.obtainMessage(what, -1, 0).sendToTarget();
			}
		});
	}

	/**
	 * Handles both authorization and login results. It is bound to the looper of the thread that
	 * constructs the fragment.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Drops results that arrive after the fragment has left its activity.
			if (!isAdded())
				return;

			switch (msg.what) {
			case WHAT_AUTHORIZE_FAILED:
				dismissLoadingDialog();
				Toast.makeText(
						getActivity(),
						getString(R.string.toast_authorize_failed,
								msg.obj),
						Toast.LENGTH_SHORT).show();
				break;

			case WHAT_AUTHORIZE_CANCEL:
				dismissLoadingDialog();
				break;

			case WHAT_AUTHORIZE_DONE:
				// The authorize dialog is not dismissed here; loginThirdParty calls
				// showLoadingDialog next for the login step.
				Toast.makeText(getActivity(),
						R.string.toast_authorize_done, Toast.LENGTH_SHORT)
						.show();
				String openId = msg.getData().getString("openId");
				String nickname = msg.getData().getString("nickname");
				String photoUrl = msg.getData().getString("photoUrl");
				int type = msg.getData().getInt("type");
				loginThirdParty(openId, nickname, photoUrl, null, type);
				break;

			case WHAT_LOGIN_FAILED:
				dismissLoadingDialog();
				// arg1 is the CodeErrorException code. 1 gives the unregistered-phone toast, 2 the
				// wrong-password toast, and -1 or any other value the generic failure toast.
				switch (msg.arg1) {
				case 1:
					Toast.makeText(getActivity(), R.string.toast_phone_unregister,
							Toast.LENGTH_SHORT).show();
					break;

				case 2:
					Toast.makeText(getActivity(), R.string.toast_pwd_error,
							Toast.LENGTH_SHORT).show();
					break;

				default:
					Toast.makeText(getActivity(), R.string.toast_login_failed,
							Toast.LENGTH_SHORT).show();
					break;
				}
				break;

			case WHAT_LOGIN_DONE:
				dismissLoadingDialog();
				Toast.makeText(getActivity(), R.string.toast_login_done,
						Toast.LENGTH_SHORT).show();
				getActivity().finish();
				break;
			}
		}
	};
}

/*
 * Lets a user change the password. onClick validates the three fields in order, and if all pass,
 * modifyPWD calls UserDAO on a ThreadPool thread behind a cancellable loading dialog. The result
 * code comes back through handler, with a CodeErrorException's code in arg1. On success the
 * handler shows a toast and pops this fragment off the back stack, returning to the screen that
 * added it.
 */
package com.prisanex.ccas.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.prisanex.ccas.R;
import com.prisanex.ccas.model.dao.UserDAO;
import com.prisanex.ccas.model.exception.CodeErrorException;
import com.prisanex.ccas.util.EditTextUtils;
import com.prisanex.ccas.util.LOG;
import com.prisanex.ccas.util.ThreadPool;

import java.util.concurrent.Future;

public class LoginPWDFragment extends BaseFragment implements
		View.OnClickListener {

	public static final String TAG = "LoginPWDFragment";

	private EditText inputPWDOld;
	private EditText inputPWDNew;
	private EditText inputPWDAgain;

	/**
	 * Result codes for this fragment's own handler.
	 */
	private final int WHAT_MODIFY_DONE = 10000;
	private final int WHAT_MODIFY_FAILED = 10001;

	private Future modifyFuture;

	@Override
	protected int getFragmentLayout() {
		return R.layout.fragment_login_pwd;
	}

	@Override
	protected String getFragmentName() {
		return TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		findViewById(R.id.title_btn_left).setOnClickListener(this);
		findViewById(R.id.modify_btn_commit).setOnClickListener(this);

		inputPWDOld = (EditText) findViewById(R.id.modify_pwd_old);
		inputPWDNew = (EditText) findViewById(R.id.modify_pwd_new);
		inputPWDAgain = (EditText) findViewById(R.id.modify_pwd_new_again);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_left:
			// Popping the back stack undoes the transaction that hid the previous fragment and
			// added this one.
			getFragmentManager().popBackStack();
			break;

		case R.id.modify_btn_commit:

			// Checks stop at the first failure, and each shows its own toast. Old and new
			// passwords must be 6 to 20 non-whitespace characters. The repeat must equal the new
			// password exactly, and the new password must differ from the old one.
			String pwdOld = inputPWDOld.getText().toString();
			String pwdNew = inputPWDNew.getText().toString();
			String pwdAgain = inputPWDAgain.getText().toString();

			if (EditTextUtils.isEmpty(pwdOld, R.string.toast_old_pwd_empty))
				return;

			if (EditTextUtils.isInvalid(pwdOld, "^[\\S]{6,20}$",
					R.string.toast_old_pwd_invalid))
				return;

			if (EditTextUtils.isEmpty(pwdNew, R.string.toast_new_pwd_empty))
				return;

			if (EditTextUtils.isInvalid(pwdNew, "^[\\S]{6,20}$",
					R.string.toast_new_pwd_invalid))
				return;

			if (!pwdNew.equals(pwdAgain)) {
				Toast.makeText(getActivity(), R.string.toast_pwd_again_error,
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (pwdOld.equals(pwdNew)) {
				Toast.makeText(getActivity(), R.string.toast_pwd_same,
						Toast.LENGTH_SHORT).show();
				return;
			}

			modifyPWD(getUser().getUuid(), pwdOld, pwdNew);
			break;
		}
	}

	private void modifyPWD(final String uuid, final String pwdOld,
			final String pwdNew) {

		showLoadingDialog(getString(R.string.dialog_commit_ing),
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (modifyFuture != null)
							modifyFuture.cancel(true);
					}
				});

		modifyFuture = ThreadPool.submit(new Runnable() {

			@Override
			public void run() {

				int what;
				// Stays -1 unless a CodeErrorException supplies a code, which makes the handler
				// fall back to the generic failure toast.
				int errorCode = -1;

				try {
					UserDAO.getInstance().modifyPwd(uuid, pwdOld, pwdNew);
					what = WHAT_MODIFY_DONE;
				} catch (CodeErrorException exception) {
					LOG.error(TAG, "Modify PWD Failed!", exception);
					what = WHAT_MODIFY_FAILED;
					errorCode = exception.getCode();
				} catch (Exception e) {
					LOG.error(TAG, "Modify PWD Failed!", e);
					what = WHAT_MODIFY_FAILED;
				}

				// A cancelled task posts nothing, so no toast follows a dialog the user cancelled.
				if (Thread.currentThread().isInterrupted())
					return;

				// arg1 carries the error code; arg2 is always 0.
				handler.obtainMessage(what, errorCode, 0).sendToTarget();
			}
		});
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (!isAdded())
				return;

			switch (msg.what) {
			case WHAT_MODIFY_FAILED:
				dismissLoadingDialog();
				// Code 1 shows the wrong-old-password toast. Every other code, including -1, shows
				// the generic failure toast.
				if (msg.arg1 == 1)
					Toast.makeText(getActivity(), R.string.toast_old_pwd_error,
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getActivity(), R.string.toast_commit_failed,
							Toast.LENGTH_SHORT).show();
				break;

			case WHAT_MODIFY_DONE:
				dismissLoadingDialog();
				Toast.makeText(getActivity(), R.string.toast_commit_done,
						Toast.LENGTH_SHORT).show();
				getFragmentManager().popBackStack();
				break;
			}
		}
	};
}

/*
 * Shows the signed-in user's id, avatar and nickname, and lets the user edit the nickname, log
 * out, or open the password screen. onActivityCreated binds the views and fills them from
 * getUser(). afterTextChanged shows the title's right button only when the edited nickname differs
 * from what is stored. Pressing that button runs modifyInfo, which calls UserDAO on a ThreadPool
 * thread and, on success, updates and saves the user. The result reaches handler, which shows a
 * toast and closes the activity on success.
 */
package com.prisanex.ccas.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisanex.ccas.R;
import com.prisanex.ccas.model.dao.UserDAO;
import com.prisanex.ccas.model.dto.UserDTO;
import com.prisanex.ccas.util.BitmapLoader;
import com.prisanex.ccas.util.LOG;
import com.prisanex.ccas.util.ThreadPool;

import java.util.concurrent.Future;

public class LoginInfoFragment extends BaseFragment implements
		View.OnClickListener, TextWatcher {

	public static final String TAG = "LoginInfoFragment";

	private EditText inputNickname;

	private View btnRight;

	/**
	 * Result codes posted by the modifyInfo task and switched on in handler.
	 */
	private final int WHAT_MODIFY_DONE = 10000;
	private final int WHAT_MODIFY_FAILED = 10001;

	/**
	 * Pending nickname update. Cancelling the loading dialog cancels it with interruption, so the
	 * task drops its result.
	 */
	private Future modifyFuture;

	@Override
	protected int getFragmentLayout() {
		return R.layout.fragment_login_info;
	}

	@Override
	protected String getFragmentName() {
		return TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		findViewById(R.id.title_btn_left).setOnClickListener(this);
		findViewById(R.id.info_btn_clear).setOnClickListener(this);
		findViewById(R.id.login_btn_modify).setOnClickListener(this);
		findViewById(R.id.login_btn_logout).setOnClickListener(this);

		ImageView imageHead = (ImageView) findViewById(R.id.info_image);
		TextView idText = (TextView) findViewById(R.id.info_nickname);

		// The right title button acts as the commit button, and afterTextChanged decides when it
		// is visible.
		btnRight = findViewById(R.id.title_btn_right);
		btnRight.setOnClickListener(this);

		inputNickname = (EditText) findViewById(R.id.info_input_nickname);
		inputNickname.addTextChangedListener(this);

		UserDTO user = getUser();

		idText.setText(getString(R.string.login_info_id, user.getUserId()));

		// type 1: account registered by phone number
		if (user.getType() == 1) {
			imageHead.setImageResource(R.drawable.img_default_head);
			// With no nickname the user id is shown instead, and afterTextChanged treats that text
			// as unchanged.
			if (user.getNickname() == null || user.getNickname().isEmpty())
				inputNickname.setText(user.getUserId());
			else
				inputNickname.setText(user.getNickname());
		} else {
			// Other account types get no password-change entry and load their avatar from the
			// photo URL, with the default head image as fallback.
			findViewById(R.id.login_btn_modify).setVisibility(View.GONE);
			BitmapLoader.Params param = new BitmapLoader.Params(
					BitmapLoader.Type.HTTP, user.getPhotoUrl(), 200, 200,
					R.drawable.img_default_head, R.drawable.img_default_head);
			loadBitmap(imageHead, param);
			inputNickname.setText(user.getNickname());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Compares the trimmed text, the same value onClick sends. Example: nickname null, user id
		// "u1": the field starts as "u1", so the button stays hidden. Typing "u12" shows it, and
		// clearing the field hides it again.
		String nickname = s.toString().trim();
		if (nickname.isEmpty())
			btnRight.setVisibility(View.INVISIBLE);
		else if ((getUser().getNickname() == null || getUser().getNickname()
				.isEmpty()) && nickname.equals(getUser().getUserId()))
			btnRight.setVisibility(View.INVISIBLE);
		else if (nickname.equals(getUser().getNickname()))
			btnRight.setVisibility(View.INVISIBLE);
		else
			btnRight.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_left:
			getActivity().finish();
			break;
		case R.id.info_btn_clear:
			inputNickname.setText("");
			break;
		case R.id.title_btn_right:
			// The button is visible only for a non-empty, changed nickname, so an empty string is
			// not sent from here.
			String newNickname = inputNickname.getText().toString().trim();
			modifyInfo(getUser().getUuid(), newNickname);
			break;

		case R.id.login_btn_logout:
			UserDAO.getInstance().logout();
			getActivity().finish();
			break;

		// Hides this fragment and adds the password fragment on the back stack, so popping it
		// brings this screen back.
		case R.id.login_btn_modify:
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.hide(LoginInfoFragment.this);
			transaction.add(R.id.fragment_container, new LoginPWDFragment());
			transaction.addToBackStack(null);
			transaction.commit();
			break;
		}
	}

	/**
	 * Cancelling the dialog cancels modifyFuture with interruption. The listener reads the field
	 * only when invoked, so it sees the future assigned below.
	 */
	private void modifyInfo(final String uuid, final String nickname) {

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
				try {
					UserDAO.getInstance().modifyInfo(uuid, nickname);
					what = WHAT_MODIFY_DONE;
				} catch (Exception e) {
					LOG.error(TAG, "Modify Info Failed!", e);
					what = WHAT_MODIFY_FAILED;
				}

				// A cancelled task neither updates the local user nor posts a message, so nothing
				// reaches the UI.
				if (Thread.currentThread().isInterrupted())
					return;

				if (what == WHAT_MODIFY_DONE) {
					// The stored user gets the new nickname only after UserDAO.modifyInfo returned
					// without throwing, so later comparisons in afterTextChanged use the new
					// value.
					UserDTO user = getUser();
					user.setNickname(nickname);

					UserDAO.getInstance().saveUser(user);
				}

				handler.sendEmptyMessage(what);
			}
		});

	}

	/**
	 * Bound to the looper of the thread that constructs the fragment. It turns the worker's result
	 * code into dialog dismissal and a toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Results that arrive after the fragment has left its activity are dropped, since
			// there would be no activity to show a toast on.
			if (!isAdded())
				return;

			switch (msg.what) {
			case WHAT_MODIFY_FAILED:
				dismissLoadingDialog();
				Toast.makeText(getActivity(), R.string.toast_commit_failed,
						Toast.LENGTH_SHORT).show();
				break;

			case WHAT_MODIFY_DONE:
				dismissLoadingDialog();
				Toast.makeText(getActivity(), R.string.toast_commit_done,
						Toast.LENGTH_SHORT).show();
				getActivity().finish();
				break;

			}
		}
	};

}

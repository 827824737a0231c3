/*
 * Resets a forgotten password from a phone number, a six-digit verification code and a new
 * password entered twice. Clicks validate the input on the UI thread. The code request and the
 * reset then run on ThreadPool and report back through handler, with a message type and an error
 * code in arg1. A 120-second resend countdown on the get-code button is tied to a timestamp in
 * CacheDAO, so reopening the screen resumes the remaining wait, and countDownChain lets only the
 * newest countdown tick.
 */
package com.prisanex.ccas.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prisanex.ccas.R;
import com.prisanex.ccas.model.dao.CacheDAO;
import com.prisanex.ccas.model.dao.UserDAO;
import com.prisanex.ccas.model.dto.UserDTO;
import com.prisanex.ccas.model.exception.CodeErrorException;
import com.prisanex.ccas.util.EditTextUtils;
import com.prisanex.ccas.util.LOG;
import com.prisanex.ccas.util.ThreadPool;

import java.util.concurrent.Future;

public class LoginForgetFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "LoginForgetFragment";

    /**
     * These are the message types that the worker threads post to handler; arg1 carries the
     * CodeErrorException code or the worker's default.
     */
    private final int WHAT_FORGET_DONE = 10000;
    private final int WHAT_FORGET_FAILED = 10001;
    private final int WHAT_SEND_CODE_DONE = 10002;
    private final int WHAT_SEND_CODE_FAILED = 10003;

    private EditText inputPhone;
    private EditText inputVerify;
    private EditText inputPWD;
    private EditText inputPWDAgain;
    private TextView btnGet;

    /**
     * Holds the seconds still to show; each tick decrements it and stopCountDown forces it to 0.
     */
    private long secondsLeft;
    // 倒计时链的编号, 新的倒计时使旧的停止
    private int countDownChain;

    /**
     * Kept so that the loading dialog's cancel listener can interrupt a running reset.
     */
    private Future forgetPWDFuture;

    /**
     * The handler is bound to the looper of the thread that constructs the fragment; handleMessage
     * touches views and the activity, so that thread must be the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Results can arrive after the fragment is detached, when getActivity may be null, so
            // the message is dropped.
            if (!isAdded()) {
                return;
            }

            switch (msg.what) {
                case WHAT_FORGET_DONE: {
                    dismissLoadingDialog();
                    Toast.makeText(getActivity(), R.string.toast_commit_done, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                    break;
                }
                case WHAT_FORGET_FAILED: {
                    dismissLoadingDialog();
                    // arg1 is the CodeErrorException code, or -1 after any other exception, which
                    // falls to the generic failure toast.
                    switch (msg.arg1) {
                        case 1:
                            Toast.makeText(getActivity(), R.string.toast_phone_unregister, Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            Toast.makeText(getActivity(), R.string.toast_verify_error, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(getActivity(), R.string.toast_commit_failed, Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
                }
                case WHAT_SEND_CODE_DONE: {
                    Toast.makeText(getActivity(), R.string.toast_verify_send_done, Toast.LENGTH_SHORT).show();
                    break;
                }
                case WHAT_SEND_CODE_FAILED: {
                    // Code 202 gets the not-registered toast; every other code, including 0 after
                    // a non-code exception, gets the generic send-failure toast.
                    if (msg.arg1 != 202) {
                        Toast.makeText(getActivity(), R.string.toast_verify_send_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.toast_verify_not_register, Toast.LENGTH_SHORT).show();
                    }
                    // Forcing secondsLeft to 0 lets the user request a code again at once; the
                    // running chain ends on its next tick.
                    stopCountDown();
                    break;
                }
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        findViewById(R.id.title_btn_left).setOnClickListener(this);
        findViewById(R.id.forget_btn_get).setOnClickListener(this);
        findViewById(R.id.forget_btn_commit).setOnClickListener(this);

        btnGet = (TextView) findViewById(R.id.forget_btn_get);
        inputPhone = (EditText) findViewById(R.id.forget_input_phone);
        inputVerify = (EditText) findViewById(R.id.forget_input_verify);
        inputPWD = (EditText) findViewById(R.id.forget_input_pwd);
        inputPWDAgain = (EditText) findViewById(R.id.forget_input_pwd_again);

        // For example, a code requested 30 s ago gives 120 - 30 = 90, and the countdown resumes at
        // 90. With no stored stamp (0) or a stamp older than 120 s, the result is zero or negative
        // and the first tick calls stopCountDown.
        secondsLeft = 120 - (System.currentTimeMillis() - CacheDAO.getLong("LoginForgetFragment.TIME_STAMP", 0)) / 1000;
        startCountDown();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_btn_left: {
                getFragmentManager().popBackStack();
                break;
            }
            case R.id.forget_btn_get: {
                String phoneNum = inputPhone.getText().toString();

                if (EditTextUtils.isEmpty(phoneNum, R.string.toast_phone_empty)) {
                    return;
                }
                // The phone number must be 11 digits, starting with 1 followed by a digit from 3
                // to 8; for example, 13812345678 passes and 12812345678 fails.
                if (EditTextUtils.isInvalid(phoneNum, "^1[3-8][\\d]{9}$", R.string.toast_phone_invalid)) {
                    return;
                }

                // The stamp is saved before the request so that leaving and reopening the screen
                // keeps the wait; setting 119 makes the first tick show 119.
                CacheDAO.saveLong("LoginForgetFragment.TIME_STAMP", System.currentTimeMillis());
                secondsLeft = 119;
                startCountDown();
                sendVerifyCode(phoneNum);
                break;
            }
            case R.id.forget_btn_commit: {
                String phoneNum = inputPhone.getText().toString();
                String verifyCode = inputVerify.getText().toString();
                String pwd = inputPWD.getText().toString();
                String pwdAgain = inputPWDAgain.getText().toString();

                if (EditTextUtils.isEmpty(phoneNum, R.string.toast_phone_empty)) {
                    return;
                }
                if (EditTextUtils.isInvalid(phoneNum, "^1[3-8][\\d]{9}$", R.string.toast_phone_invalid)) {
                    return;
                }

                if (EditTextUtils.isEmpty(verifyCode, R.string.toast_verify_empty)) {
                    return;
                }
                // The verification code must be exactly six digits; the password must then be 6 to
                // 20 non-whitespace characters and equal the second entry.
                if (EditTextUtils.isInvalid(verifyCode, "^[\\d]{6}$", R.string.toast_verify_invalid)) {
                    return;
                }

                if (EditTextUtils.isEmpty(pwd, R.string.toast_pwd_empty)) {
                    return;
                }
                if (EditTextUtils.isInvalid(pwd, "^[\\S]{6,20}$", R.string.toast_pwd_invalid)) {
                    return;
                }
                if (!pwd.equals(pwdAgain)) {
                    Toast.makeText(getActivity(), R.string.toast_pwd_again_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                forgetPWD(phoneNum, pwd, verifyCode);
                break;
            }
        }
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_login_forget;
    }

    @Override
    protected String getFragmentName() {
        return TAG;
    }

    /**
     * Posts a tick that shows the seconds left and reschedules itself every 1000 ms until
     * secondsLeft reaches 0. The chain stops without resetting once the fragment is no longer added,
     * or once a newer chain has started.
     */
    private void startCountDown() {
        btnGet.setEnabled(false);
        // Incrementing the chain number makes any earlier runnable see a mismatch on its next tick
        // and stop, so repeated clicks never run two countdowns at once.
        final int chain = ++countDownChain;
        btnGet.post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || chain != countDownChain) {
                    return;
                }
                if (secondsLeft > 0) {
                    // The label shows the value before the decrement, so a start of 119 displays
                    // 119 down to 1 before stopCountDown restores the button.
                    btnGet.setText(getString(R.string.login_btn_get_code_wait, secondsLeft));
                    btnGet.setEnabled(false);
                    secondsLeft--;
                    btnGet.postDelayed(this, 1000);
                } else {
                    stopCountDown();
                }
            }
        });
    }

    private void stopCountDown() {
        secondsLeft = 0;
        btnGet.setText(R.string.login_btn_get_code);
        btnGet.setEnabled(true);
        // Clearing the stamp means a later onActivityCreated computes a negative wait and starts
        // with the button enabled.
        CacheDAO.saveLong("LoginForgetFragment.TIME_STAMP", 0);
    }

    private void forgetPWD(final String phoneNum, final String pwd, final String verifyCode) {
        showLoadingDialog(getString(R.string.dialog_commit_ing), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // cancel(true) interrupts the worker; if the interrupt flag is still set when the
                // reset call returns, the worker neither saves the user nor posts a result.
                if (forgetPWDFuture != null) {
                    forgetPWDFuture.cancel(true);
                }
            }
        });
        forgetPWDFuture = ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                UserDTO user = null;
                int what = WHAT_FORGET_FAILED;
                // The value -1 stays only when the failure is not a CodeErrorException.
                int code = -1;

                try {
                    user = UserDAO.getInstance().forgetPwd(phoneNum, pwd, verifyCode);
                    what = WHAT_FORGET_DONE;
                } catch (CodeErrorException e) {
                    code = e.getCode();
                } catch (Exception e) {
                    LOG.error(TAG, "Forget PWD Failed!", e);
                }

                // The user is saved on the worker thread before the done message is sent, so it is
                // stored by the time the activity finishes.
                if (!Thread.currentThread().isInterrupted()) {
                    if (user != null) {
                        UserDAO.getInstance().saveUser(user);
                    }
                    handler.obtainMessage(what, code, 0).sendToTarget();
                }
            }
        });
    }

    /**
     * No Future is kept, so unlike the reset this request cannot be cancelled; its result is
     * dropped in handleMessage if the fragment is no longer added.
     */
    public void sendVerifyCode(final String phoneNum) {
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                int what = WHAT_SEND_CODE_FAILED;
                // The value 0 is what arg1 carries after a non-code exception, which gives the
                // generic send-failure toast.
                int code = 0;
                String verifyCode = null;

                try {
                    verifyCode = UserDAO.getInstance().fetchVerifyCode(phoneNum, "passBack");
                    what = WHAT_SEND_CODE_DONE;
                } catch (CodeErrorException e) {
                    code = e.getCode();
                } catch (Exception e) {
                    LOG.error(TAG, "Send Verify Code Failed!", e);
                }

                if (handler != null) {
                    handler.obtainMessage(what, code, 0, verifyCode).sendToTarget();
                }
            }
        });
    }

}

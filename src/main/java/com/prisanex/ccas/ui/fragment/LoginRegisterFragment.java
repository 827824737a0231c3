/*
 * Registers a new account by phone number: the user asks for a verification code, then submits the
 * phone number, the code and a password typed twice. Code requests and registration run on
 * ThreadPool workers and report back to the handler through what and arg1, which shows toasts,
 * closes the activity or stops the countdown. A 120-second resend wait survives leaving the screen
 * because the request time is saved in CacheDAO under LoginRegisterFragment.TIME_STAMP.
 * onActivityCreated derives the remaining seconds from that time, and startCountDown drives the
 * button label from secondsLeft.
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

public class LoginRegisterFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "LoginRegisterFragment";

    private EditText inputPhone;
    private EditText inputVerify;
    private EditText inputPWD;
    private EditText inputPWDAgain;
    private TextView btnGet;

    /**
     * Kept so the loading dialog's cancel listener can cancel the running registration; it is
     * replaced on each submit.
     */
    private Future registerFuture;
    /**
     * Seconds still to wait before another code request, read and decremented by the countdown
     * ticks and reset by the request and stop paths.
     */
    private long secondsLeft;
    // 倒计时链的编号, 新的倒计时使旧的停止
    private int countDownChain;

    /**
     * What codes for results posted from worker threads; handleMessage runs on the handler's
     * looper, so view and toast work stays off the workers.
     */
    private final int WHAT_REGISTER_DONE = 10000;
    private final int WHAT_REGISTER_FAILED = 10001;
    private final int WHAT_SEND_CODE_DONE = 10002;
    private final int WHAT_SEND_CODE_FAILED = 10003;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Results can arrive after the fragment is detached, and dropping them avoids calling
            // getActivity() when there is no activity.
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case WHAT_REGISTER_DONE:
                    dismissLoadingDialog();
                    Toast.makeText(getActivity(), R.string.toast_register_done, Toast.LENGTH_SHORT).show();
                    // A successful registration finishes the whole host activity, not only this
                    // fragment.
                    getActivity().finish();
                    break;

                case WHAT_REGISTER_FAILED:
                    dismissLoadingDialog();
                    // arg1 carries the CodeErrorException code, or -1 from register when any other
                    // exception occurred, and -1 falls to the generic failure message.
                    switch (msg.arg1) {
                        case 1:
                            Toast.makeText(getActivity(),
                                    R.string.toast_phone_already_register,
                                    Toast.LENGTH_SHORT).show();
                            break;

                        case 2:
                            Toast.makeText(getActivity(), R.string.toast_verify_error,
                                    Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            Toast.makeText(getActivity(), R.string.toast_register_failed,
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;

                case WHAT_SEND_CODE_DONE:
                    Toast.makeText(getActivity(), R.string.toast_verify_send_done,
                            Toast.LENGTH_SHORT).show();
                    break;

                case WHAT_SEND_CODE_FAILED:
                    // sendVerifyCode starts errorCode at 0, so only a CodeErrorException with code
                    // 201 selects the already-registered message and every other failure gets the
                    // generic one.
                    if (msg.arg1 != 201) {
                        Toast.makeText(getActivity(), R.string.toast_verify_send_failed,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.toast_verify_already_register,
                                Toast.LENGTH_SHORT).show();
                    }
                    // A failed request re-enables the button at once and clears the saved time
                    // stamp, so the user can retry without waiting out the countdown.
                    stopCountDown();
                    break;
            }
        }
    };

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_login_register;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViewById(R.id.title_btn_left).setOnClickListener(this);
        findViewById(R.id.register_btn_get).setOnClickListener(this);
        findViewById(R.id.register_btn_commit).setOnClickListener(this);

        btnGet = (TextView) findViewById(R.id.register_btn_get);
        inputPhone = (EditText) findViewById(R.id.register_input_phone);
        inputVerify = (EditText) findViewById(R.id.register_input_verify);
        inputPWD = (EditText) findViewById(R.id.register_input_pwd);
        inputPWDAgain = (EditText) findViewById(R.id.register_input_pwd_again);
        // Seconds left of the 120-second wait since the last code request
        secondsLeft = 120 - (System.currentTimeMillis() - CacheDAO.getLong("LoginRegisterFragment.TIME_STAMP", 0)) / 1000;
        // Example: a request made 30 s ago gives 120 - 30 = 90 ticks left; a stamp cleared to 0
        // gives a large negative value, so the first tick goes straight to stopCountDown.
        startCountDown();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_btn_left:
                getFragmentManager().popBackStack();
                break;

            case R.id.register_btn_get: {
                String phone = inputPhone.getText().toString();
                // Each EditTextUtils check receives a message resource id, and a true result ends
                // the case before any time stamp is saved or request is sent.
                if (EditTextUtils.isEmpty(phone, R.string.toast_phone_empty) ||
                        EditTextUtils.isInvalid(phone, "^1[3-8][\\d]{9}$", R.string.toast_phone_invalid)) {
                    break;
                }
                // The stamp is saved before the request so that reopening the screen resumes the
                // wait; stopCountDown clears it again if the request fails.
                CacheDAO.saveLong("LoginRegisterFragment.TIME_STAMP", System.currentTimeMillis());
                // The first tick shows 119 and the label counts down to 1 before the button is
                // re-enabled.
                secondsLeft = 119;
                startCountDown();
                sendVerifyCode(phone);
            }
            break;

            case R.id.register_btn_commit: {
                String phone = inputPhone.getText().toString();
                String verify = inputVerify.getText().toString();
                String pwd = inputPWD.getText().toString();
                String pwdAgain = inputPWDAgain.getText().toString();
                // The checks run in field order and the first failure stops the submit: phone, a
                // six-digit code, a password of 6 to 20 non-whitespace characters, then a matching
                // confirmation.
                if (EditTextUtils.isEmpty(phone, R.string.toast_phone_empty) ||
                        EditTextUtils.isInvalid(phone, "^1[3-8][\\d]{9}$", R.string.toast_phone_invalid)) {
                    break;
                }
                if (EditTextUtils.isEmpty(verify, R.string.toast_verify_empty) ||
                        EditTextUtils.isInvalid(verify, "^[\\d]{6}$", R.string.toast_verify_invalid)) {
                    break;
                }
                if (EditTextUtils.isEmpty(pwd, R.string.toast_pwd_empty) ||
                        EditTextUtils.isInvalid(pwd, "^[\\S]{6,20}$", R.string.toast_pwd_invalid)) {
                    break;
                }
                if (!pwd.equals(pwdAgain)) {
                    Toast.makeText(getActivity(), R.string.toast_pwd_again_error, Toast.LENGTH_SHORT).show();
                    break;
                }
                register(phone, pwd, verify);
            }
            break;
        }
    }

    /**
     * Each tick shows the seconds left, decrements and reposts itself one second later. At zero it
     * resets the button. If the fragment is detached, or a newer chain has started, the chain ends
     * without a reset.
     */
    private void startCountDown() {
        btnGet.setEnabled(false);
        // The runnable captures this number and compares it with the field on every tick, which is
        // how an older chain that is still posted on btnGet notices a newer one.
        final int chain = ++countDownChain;
        btnGet.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && chain == countDownChain) {
                    if (secondsLeft > 0) {
                        btnGet.setText(getString(R.string.login_btn_get_code_wait, secondsLeft));
                        btnGet.setEnabled(false);
                        secondsLeft--;
                        btnGet.postDelayed(this, 1000);
                    } else {
                        stopCountDown();
                    }
                }
            }
        });
    }

    private void stopCountDown() {
        // A chain that is still running sees secondsLeft at 0 on its next tick and ends through
        // this method again, which only repeats the same reset.
        secondsLeft = 0;
        btnGet.setText(R.string.login_btn_get_code);
        btnGet.setEnabled(true);
        CacheDAO.saveLong("LoginRegisterFragment.TIME_STAMP", 0);
    }

    private void register(final String phoneNum, final String pwd, final String verifyCode) {
        // Cancelling the loading dialog calls cancel(true), which interrupts the worker if it is
        // still running.
        showLoadingDialog(getString(R.string.dialog_register_ing), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (registerFuture != null) {
                    registerFuture.cancel(true);
                }
            }
        });
        registerFuture = ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                // The defaults describe a failure; only a register call that returns normally
                // switches what to WHAT_REGISTER_DONE.
                int what = WHAT_REGISTER_FAILED;
                int errorCode = -1;
                UserDTO user = null;
                try {
                    user = UserDAO.getInstance().register(phoneNum, pwd, verifyCode);
                    what = WHAT_REGISTER_DONE;
                } catch (CodeErrorException e) {
                    errorCode = e.getCode();
                } catch (Exception e) {
                    LOG.error(TAG, "Register Failed!", e);
                }
                // If the interrupt flag from a dialog cancel is still set, the result is dropped:
                // the user is not saved and no message reaches the handler.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                if (user != null) {
                    // The user is saved on the worker thread before the UI is told of the success.
                    UserDAO.getInstance().saveUser(user);
                }
                handler.obtainMessage(what, errorCode, 0).sendToTarget();
            }
        });
    }

    public void sendVerifyCode(final String phoneNum) {
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                int what = WHAT_SEND_CODE_FAILED;
                int errorCode = 0;
                String verifyCode = null;
                try {
                    verifyCode = UserDAO.getInstance().fetchVerifyCode(phoneNum, "register");
                    what = WHAT_SEND_CODE_DONE;
                } catch (CodeErrorException e) {
                    errorCode = e.getCode();
                } catch (Exception e) {
                    LOG.error(TAG, "Send Verify Code Failed!", e);
                }
                if (handler != null) {
                    // The fetched code travels as msg.obj, but handleMessage never reads it.
                    handler.obtainMessage(what, errorCode, 0, verifyCode).sendToTarget();
                }
            }
        });
    }

    @Override
    protected String getFragmentName() {
        return TAG;
    }
}

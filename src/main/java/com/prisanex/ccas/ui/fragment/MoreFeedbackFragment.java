/*
 * Collects feedback text and an optional attachment field and sends them off the main thread.
 * onClick checks that the trimmed content is not empty, then feedback shows a cancellable loading
 * dialog and submits a task to ThreadPool. The task calls SystemDAO and posts a done or failed
 * code to handler, which closes the dialog, shows a toast, and pops the fragment only on success.
 * Cancelling the dialog interrupts the task, which then posts nothing.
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
import com.prisanex.ccas.model.dao.SystemDAO;
import com.prisanex.ccas.util.LOG;
import com.prisanex.ccas.util.ThreadPool;

import java.util.concurrent.Future;

public class MoreFeedbackFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "MoreFeedbackFragment";

    // 通信线程
    private Future feedbackFuture;

    /**
     * 消息处理器
     **/
    private final int WHAT_FEEDBACK_DONE = 10000;
    private final int WHAT_FEEDBACK_FAILED = 10001;
    /**
     * Created in a field initializer, so results run on the looper of the thread that built the
     * fragment, where the dialog and back stack can be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A result arriving after the fragment was removed is dropped, so getActivity and the
            // fragment manager are never used once it is detached.
            if (!isAdded()) {
                return; // 如果已经退出Fragment，则无需处理任何事件
            }
            switch (msg.what) {
                case WHAT_FEEDBACK_DONE:
                    dismissLoadingDialog();
                    Toast.makeText(getActivity(), R.string.toast_commit_done, Toast.LENGTH_SHORT).show();
                    // The screen closes only after a successful submit.
                    getFragmentManager().popBackStack();
                    break;
                case WHAT_FEEDBACK_FAILED:
                    dismissLoadingDialog();
                    // On failure the screen stays open with the typed text kept, so the user can
                    // submit again.
                    Toast.makeText(getActivity(), R.string.toast_commit_failed, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    // 输入框
    private EditText inputContent;
    private EditText inputAttach;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 标题栏
        findViewById(R.id.title_btn_left).setOnClickListener(this);
        // 功能
        findViewById(R.id.feedback_btn_commit).setOnClickListener(this);
        // 输入框
        inputContent = (EditText) findViewById(R.id.feedback_input_content);
        inputAttach = (EditText) findViewById(R.id.feedback_input_attach);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_btn_left:
                getFragmentManager().popBackStack();
                break;
            case R.id.feedback_btn_commit:
                // Only the content is trimmed, and content made only of whitespace counts as
                // empty; the attachment is sent exactly as typed and may be empty.
                String content = inputContent.getText().toString().trim();
                String attach = inputAttach.getText().toString();
                if (content.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.toast_feedback_empty, Toast.LENGTH_SHORT).show();
                } else {
                    // 提交反馈
                    feedback(getUser().getUuid(), content, attach);
                }
                break;
        }
    }

    private void feedback(final String uuid, final String content, final String attach) {
        // 提交反馈...
        showLoadingDialog(getString(R.string.dialog_commit_ing), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Checked for null because the dialog is shown before the task is submitted and
                // its Future assigned.
                if (feedbackFuture != null) {
                    feedbackFuture.cancel(true);
                }
            }
        });
        // 开启线程
        feedbackFuture = ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                // Holds the result code; the catch below covers every Exception, so a code is
                // always chosen before the interrupt check.
                int msgWhat = 0;
                try {
                    SystemDAO.getInstance().feedback(uuid, content, attach);
                    msgWhat = WHAT_FEEDBACK_DONE;
                } catch (Exception e) {
                    LOG.error(TAG, "Feedback Failed!", e);
                    msgWhat = WHAT_FEEDBACK_FAILED;
                }
                // A task cancelled from the dialog sends nothing, so a late result can't close the
                // screen or show a toast.
                if (!Thread.currentThread().isInterrupted()) {
                    // 发送消息
                    handler.sendEmptyMessage(msgWhat);
                }
            }
        });
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_more_feedback;
    }

    @Override
    protected String getFragmentName() {
        return TAG;
    }
}

/*
 * Runs SystemDAO's upgrade check on a ThreadPool thread and hands the result or the failure to the
 * callback inside CheckParams. The same params object comes back to the callback, so it can read
 * byUser. Callbacks run on that pool thread, not the main thread.
 */
package com.prisanex.ccas.model.action;

import com.prisanex.ccas.model.dao.SystemDAO;
import com.prisanex.ccas.model.dto.VersionDTO;
import com.prisanex.ccas.util.ThreadPool;

/**
 * Asks the server for a newer version off the main thread.
 */
public class CheckVersionAction {

    public interface CheckCallback {
        void onDone(CheckParams params, VersionDTO data);

        void onFailed(CheckParams params, Throwable e);
    }

    public static class CheckParams {
        public final CheckCallback callback;
        public final boolean byUser;

        public CheckParams(CheckCallback callback, boolean byUser) {
            this.callback = callback;
            this.byUser = byUser;
        }
    }

    private static CheckVersionAction instance;

    /**
     * Lazily creates the one instance; synchronized so two first callers cannot create two.
     */
    public static synchronized CheckVersionAction getInstance() {
        if (instance == null)
            instance = new CheckVersionAction();
        return instance;
    }

    public void check(final CheckParams params) {
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    VersionDTO version = SystemDAO.getInstance().checkUpgrade();
                    params.callback.onDone(params, version);
                } catch (Throwable e) {
                    params.callback.onFailed(params, e);
                }
            }
        });
    }
}

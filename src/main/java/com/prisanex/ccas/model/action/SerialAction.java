package com.prisanex.ccas.model.action;

import com.prisanex.ccas.util.LOG;
import com.prisanex.ccas.util.ThreadPool;

/**
 * Background work that runs one at a time: a start while it runs is skipped, and a failure is
 * logged.
 */
abstract class SerialAction {

    private final String tag;
    private final String failMessage;
    private boolean running = false;

    SerialAction(String tag, String failMessage) {
        this.tag = tag;
        this.failMessage = failMessage;
    }

    protected synchronized void runInBackground() {
        if (running)
            return;
        running = true;
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    work();
                } catch (Throwable t) {
                    LOG.warn(tag, failMessage, t);
                } finally {
                    synchronized (SerialAction.this) {
                        running = false;
                    }
                }
            }
        });
    }

    protected abstract void work() throws Exception;
}

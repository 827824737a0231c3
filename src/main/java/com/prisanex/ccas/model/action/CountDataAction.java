package com.prisanex.ccas.model.action;

import com.prisanex.ccas.model.dao.CountDAO;
import com.prisanex.ccas.util.LOG;
import com.prisanex.ccas.util.ThreadPool;

import org.json.JSONArray;

/**
 * Uploads the stored counts, one upload at a time: a send while one runs is skipped, and the rows
 * it would send stay for the next one.
 */
public class CountDataAction {

    public static final String TAG = "CountDataAction";

    private static CountDataAction instance;

    private boolean running = false;
    private long seq = System.currentTimeMillis();

    public static synchronized CountDataAction getInstance() {
        if (instance == null)
            instance = new CountDataAction();
        return instance;
    }

    public synchronized void send() {
        if (running)
            return;
        running = true;
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    upload();
                } catch (Throwable t) {
                    LOG.warn(TAG, "Upload Count Data Failed!", t);
                } finally {
                    synchronized (CountDataAction.this) {
                        running = false;
                    }
                }
            }
        });
    }

    private void upload() throws Exception {
        CountDAO dao = CountDAO.getInstance();
        long max = dao.getMaxId();
        JSONArray items = dao.getCountDataArray(max);
        if (items.length() == 0)
            return;
        long current = ++seq;
        dao.uploadData(dao.packCountData(current, items));
        dao.confirmData(current);
        dao.clearCountData(max);
    }
}

package com.prisanex.ccas.model.action;

import com.prisanex.ccas.model.dao.CountDAO;

import org.json.JSONArray;

/**
 * Uploads the stored counts, one upload at a time: a send while one runs is skipped, and the rows
 * it would send stay for the next one.
 */
public class CountDataAction extends SerialAction {

    public static final String TAG = "CountDataAction";

    private static CountDataAction instance;

    private long seq = System.currentTimeMillis();

    public static synchronized CountDataAction getInstance() {
        if (instance == null)
            instance = new CountDataAction();
        return instance;
    }

    private CountDataAction() {
        super(TAG, "Upload Count Data Failed!");
    }

    public void send() {
        runInBackground();
    }

    @Override
    protected void work() throws Exception {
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

package com.prisanex.ccas.model.action;

import com.prisanex.ccas.model.dao.UserDAO;
import com.prisanex.ccas.model.dao.WallpaperDAO;
import com.prisanex.ccas.model.dto.WallpaperDTO;
import com.prisanex.ccas.util.LOG;
import com.prisanex.ccas.util.ThreadPool;

/**
 * Syncs the user's flagged favourites to the server, one sync at a time: flag 1 is added there,
 * flag 2 deleted there. A failure stops the sync; the next start goes on from that paper.
 */
public class MyPaperAction {

    public static final String TAG = "MyPaperAction";

    private static MyPaperAction instance;

    private boolean running = false;

    public static synchronized MyPaperAction getInstance() {
        if (instance == null)
            instance = new MyPaperAction();
        return instance;
    }

    public synchronized void start() {
        if (running)
            return;
        running = true;
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    sync();
                } catch (Throwable t) {
                    LOG.warn(TAG, "Sync My Paper Failed!", t);
                } finally {
                    synchronized (MyPaperAction.this) {
                        running = false;
                    }
                }
            }
        });
    }

    private void sync() throws Exception {
        String uid = UserDAO.getInstance().getUser().getUuid();
        WallpaperDAO dao = WallpaperDAO.getInstance();
        WallpaperDTO paper;
        while ((paper = dao.getProcessPaper(uid)) != null) {
            if (paper.getAction() == 1) {
                dao.addPaperFavorite(uid, paper.getId());
                dao.markAsNormal(uid, paper.getId());
            } else {
                dao.delPaperFavorite(uid, paper.getId());
                dao.deleteMyPaperFromDB(uid, paper.getId());
            }
        }
    }
}

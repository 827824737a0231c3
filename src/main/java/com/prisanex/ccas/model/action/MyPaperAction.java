package com.prisanex.ccas.model.action;

import com.prisanex.ccas.model.dao.UserDAO;
import com.prisanex.ccas.model.dao.WallpaperDAO;
import com.prisanex.ccas.model.dto.WallpaperDTO;

/**
 * Syncs the user's flagged favourites to the server, one sync at a time: flag 1 is added there,
 * flag 2 deleted there. A failure stops the sync; the next start goes on from that paper.
 */
public class MyPaperAction extends SerialAction {

    public static final String TAG = "MyPaperAction";

    private static MyPaperAction instance;

    public static synchronized MyPaperAction getInstance() {
        if (instance == null)
            instance = new MyPaperAction();
        return instance;
    }

    private MyPaperAction() {
        super(TAG, "Sync My Paper Failed!");
    }

    public void start() {
        runInBackground();
    }

    @Override
    protected void work() throws Exception {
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

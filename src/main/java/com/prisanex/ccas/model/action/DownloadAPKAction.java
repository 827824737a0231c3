/*
 * Downloads on a ThreadPool thread: the target file is derived from the URL, progress goes out as
 * a percentage, and the file is kept only if its MD5 matches. All callbacks run on that pool
 * thread and receive the same APKParams back.
 */
package com.prisanex.ccas.model.action;

import com.prisanex.ccas.model.dto.VersionDTO;
import com.prisanex.ccas.util.FileUtils;
import com.prisanex.ccas.util.HttpLoader;
import com.prisanex.ccas.util.ThreadPool;

import java.io.File;
import java.io.IOException;

/**
 * Downloads a version's APK into the APK folder and checks it against the version's MD5.
 */
public class DownloadAPKAction {

    public interface APKCallback {
        void onProgress(APKParams params, int progress);

        void onDone(APKParams params);

        void onFailed(APKParams params, Throwable e);
    }

    public static class APKParams {
        public final VersionDTO versionDTO;
        public final APKCallback callback;
        public final boolean byUser;

        public APKParams(VersionDTO versionDTO, APKCallback callback, boolean byUser) {
            this.versionDTO = versionDTO;
            this.callback = callback;
            this.byUser = byUser;
        }
    }

    private static DownloadAPKAction instance;

    public static synchronized DownloadAPKAction getInstance() {
        if (instance == null)
            instance = new DownloadAPKAction();
        return instance;
    }

    public void download(final APKParams params) {
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = params.versionDTO.getUrl();
                    File file = FileUtils.createAPKFile(url);
                    HttpLoader.download(url, file, 30000, new HttpLoader.DownloadListener() {
                        @Override
                        public void onProgress(String url, long completed, long total) {
                            // Multiplies in long before the cast so large sizes do not overflow:
                            // 512 of 2048 bytes gives 25, and an unknown or zero total reports 0.
                            params.callback.onProgress(params, total > 0 ? (int) (completed * 100 / total) : 0);
                        }
                    });
                    if (!FileUtils.checkMD5(file, params.versionDTO.getMd5())) {
                        // The mismatching file is deleted before throwing, so a wrong download is
                        // not left in the APK folder.
                        file.delete();
                        throw new IOException("MD5 Check Failed!");
                    }
                    // The path is set only after verification, so a non-null path means a checked
                    // file.
                    params.versionDTO.setPath(file.getPath());
                    params.callback.onDone(params);
                } catch (Throwable e) {
                    // Also reached when onDone itself throws, so one download can report both done
                    // and failed.
                    params.callback.onFailed(params, e);
                }
            }
        });
    }
}

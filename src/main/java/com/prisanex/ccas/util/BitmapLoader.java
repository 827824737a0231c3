/*
 * Loads bitmaps into ImageViews asynchronously from resource ids, file paths or HTTP URLs, through
 * one shared instance. loadBitmap stamps the view's content description with the requested uri and
 * queues the request. The download thread saves an HTTP image to a file, and the main-thread
 * handler then turns the request into a FILE request and queues it for the decode thread, which
 * serves it from an LRU cache or decodes a scaled copy. Each result is posted back to the handler,
 * which applies it only if the view's content description still equals the request's uri, so a
 * view reused for another image ignores late results. Both queues are lists guarded by their own
 * monitors, filled and drained at index 0, so the newest request is served first.
 */
package com.prisanex.ccas.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.prisanex.ccas.AppContext;

import java.io.File;
import java.util.ArrayList;

/**
 * Bitmap获取类，允许通过URI将图片异步的设置给ImageView
 *
 */
public class BitmapLoader {

    public static final String TAG = "BitmapLoader";
    /**
     * Created lazily by the synchronized getInstance, so the worker threads start once per
     * process.
     */
    private static BitmapLoader instance;
    /** 事件处理类 */
    private Handler handler;
    /** 解码线程数组，用于同步 */
    private final ArrayList<Params> decodeArray = new ArrayList<>();
    /** 下载线程数组，用于同步 */
    private final ArrayList<Params> downloadArray = new ArrayList<>();
    /** Bitmap缓存块 */
    private BitmapCache bitmapCache;

    /**
     * Message codes that tell the handler how a request ended.
     */
    private final int WHAT_DECODE_DONE = 10000;
    private final int WHAT_DECODE_FAILED = 10001;
    private final int WHAT_DOWNLOAD_DONE = 10002;
    private final int WHAT_DOWNLOAD_FAILED = 10003;

    private Context context;

    /**
     * 获取BitmapLoader实例
     *
     * @return
     */
    public static synchronized BitmapLoader getInstance() {
        if (instance == null) {
            instance = new BitmapLoader();
        }
        return instance;
    }

    /**
     * 私有构造函数
     */
    private BitmapLoader() {
        super();
        // Bound to the main looper, so ImageView updates run on the UI thread whichever worker
        // posts them.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj == null) {
                    return;
                }
                if (!(msg.obj instanceof Params)) {
                    return;
                }
                Params params = (Params) msg.obj;
                // Stale result: the view now wants a different uri, so nothing is applied.
                if (!params.uri.equals(params.imageView.getContentDescription())) {
                    return;
                }
                switch (msg.what) {
                    case WHAT_DECODE_DONE:
                        params.imageView.setImageBitmap(params.bitmap);
                        break;

                    case WHAT_DECODE_FAILED:
                    case WHAT_DOWNLOAD_FAILED:
                        // An errorResource of 0 or less leaves the placeholder in place.
                        if (params.errorResource > 0) {
                            params.imageView.setImageResource(params.errorResource);
                        }
                        break;

                    case WHAT_DOWNLOAD_DONE:
                        // The downloaded file becomes a FILE request. The content description
                        // switches to the path so the next stale check compares like with like,
                        // and the bitmap is cached under the path.
                        params.type = Type.FILE;
                        params.uri = params.path;
                        params.imageView.setContentDescription(params.path);
                        decodeBitmap(params);
                        break;

                }
            }
        };
        context = AppContext.getContext();
        // Cache budget in bytes, matching sizeOf: a 64 MiB heap gives 8388608 bytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8f);
        bitmapCache = new BitmapCache(cacheSize);
        new DecodeThread().start();
        new DownloadThread().start();
    }

    /**
     * 清空缓存
     */
    public void clearCache() {
        // Only cache entries are dropped; queued requests and bitmaps already shown are untouched.
        bitmapCache.evictAll();
    }

    /**
     * 载入图片并告知已经载入完成并更新标记
     *
     * @param imageView
     * @param params
     * @param option
     */
    public void loadBitmap(ImageView imageView, Params params, Option option) {
        // Returns before touching the view, so its content description keeps any earlier uri.
        if (params.uri == null || params.uri.isEmpty()) {
            return;
        }
        params.imageView = imageView;
        params.option = option;

        // The placeholder is shown at once, before any worker runs.
        if (params.emptyResource > 0) {
            params.imageView.setImageResource(params.emptyResource);
        }
        // Stamped before queueing, because both the workers and the handler compare against it.
        imageView.setContentDescription(params.uri);
        if (params.type == Type.HTTP) {
            downloadBitmap(params);
        } else {
            decodeBitmap(params);
        }
    }

    /**
     * 解码Bitmap
     *
     * @param params
     */
    private void decodeBitmap(Params params) {
        synchronized (decodeArray) {
            // Added and later removed at index 0: if A and B are queued while the thread is busy,
            // B is decoded first. notify wakes the decode thread if it is waiting.
            decodeArray.add(0, params);
            decodeArray.notify();
        }
    }

    /**
     * 下载Bitmap
     *
     * @param params
     */
    private void downloadBitmap(Params params) {
        synchronized (downloadArray) {
            downloadArray.add(0, params);
            downloadArray.notify();
        }
    }

    /**
     * Bitmap解码线程
     *
     */
    class DecodeThread extends Thread {

        @Override
        public void run() {
            try {
                while (true) {
                    Params params;
                    synchronized (decodeArray) {
                        // Waiting in a loop rechecks the queue after every wakeup, spurious ones
                        // included.
                        while (decodeArray.isEmpty()) {
                            decodeArray.wait();
                        }
                        params = decodeArray.remove(0);
                    }
                    // The Option is read when the request is dequeued, so flags changed on a
                    // shared Option still affect queued requests. A skipped request posts no
                    // message and keeps its placeholder.
                    if (!params.option.allowDecode) {
                        continue;
                    }
                    if (params.uri == null || params.uri.isEmpty()) {
                        continue;
                    }
                    // A cache hit is posted without checking the view; the handler does that
                    // check.
                    Bitmap bitmap = bitmapCache.get(params.uri);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        params.bitmap = bitmap;
                        handler.obtainMessage(WHAT_DECODE_DONE, params).sendToTarget();
                        continue;
                    }
                    // Skips decoding for a view that has moved on to another uri.
                    if (!params.uri.equals(params.imageView.getContentDescription())) {
                        continue;
                    }
                    switch (params.type) {
                        case RESOURCE:
                            // For RESOURCE requests the uri holds the resource id as decimal text.
                            bitmap = BitmapUtils.decodeResource(context.getResources(),
                                                                Integer.parseInt(params.uri),
                                                                params.maxWidth, params.maxHeight);
                            break;

                        case FILE:
                            bitmap = BitmapUtils.decodeFile(params.uri, params.maxWidth,
                                                            params.maxHeight);
                            break;

                        default:
                            bitmap = null;
                            break;

                    }
                    // On success the bitmap is cached under the uri, so later loads of the same
                    // file or resource come from memory.
                    if (bitmap != null) {
                        bitmapCache.put(params.uri, bitmap);
                        params.bitmap = bitmap;
                        handler.obtainMessage(WHAT_DECODE_DONE, params).sendToTarget();
                    } else {
                        handler.obtainMessage(WHAT_DECODE_FAILED, params).sendToTarget();
                    }
                }
            } catch (InterruptedException e) {
                // Interruption ends the thread.
                return;
            }
        }

    }

    /**
     * Bitmap下载线程
     *
     */
    class DownloadThread extends Thread {

        @Override
        public void run() {
            try {
                while (true) {
                    Params params;
                    synchronized (downloadArray) {
                        while (downloadArray.isEmpty()) {
                            downloadArray.wait();
                        }
                        params = downloadArray.remove(0);
                    }

                    // A request with downloads disallowed is dropped without a message.
                    if (params.option.allowDownload) {
                        try {
                            // The target file is derived from the uri, and an existing file is
                            // reused instead of downloaded again.
                            File bitmapFile = FileUtils.createBitmapFile(params.uri);
                            if (!bitmapFile.exists() || !bitmapFile.isFile()) {
                                HttpLoader.download(params.uri, bitmapFile, 30000, null);
                            }
                            // The file path is passed to the handler, which turns the request into
                            // a decode request.
                            params.path = bitmapFile.getPath();
                            handler.obtainMessage(WHAT_DOWNLOAD_DONE, params).sendToTarget();
                        } catch (Exception e) {
                            // Any failure, whether creating the file or downloading, is logged and
                            // ends in the error resource.
                            LOG.error(TAG, "Download Bitmap Failed: " + params.uri, e);
                            handler.obtainMessage(WHAT_DOWNLOAD_FAILED, params).sendToTarget();
                        }
                    }
                }
            } catch (InterruptedException e) {
                return;
            }
        }

    }

    /**
     * Bitmap缓存块
     *
     */
    public static class BitmapCache extends LruCache<String, Bitmap> {

        public BitmapCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            if (bitmap == null || bitmap.isRecycled()) {
                return 0;
            }
            // Size in bytes: a 100 x 100 ARGB_8888 bitmap counts 400 x 100 = 40000.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }

    }

    /**
     * 参数类
     *
     */
    public static class Params {

        /** 类型 */
        public Type type;
        /** Bitmap的URI */
        public String uri;
        /** Bitmap的数据 */
        private Bitmap bitmap;
        /** Bitmap的文件路径 */
        private String path;
        /** 要设置的图片控件 */
        private ImageView imageView;
        /** 最大宽度 */
        public int maxWidth;
        /** 最大高度 */
        public int maxHeight;
        /** 为空时的资源ID */
        public int emptyResource;
        /** 错误时的资源ID */
        public int errorResource;
        /**
         * One Params object carries a request through the threads and the handler, which set
         * bitmap, path, type and uri on it along the way.
         */
        private Option option;

        /**
         * 构造函数
         *
         * @param type
         * @param uri
         * @param maxWidth
         * @param maxHeight
         * @param emptyResource
         * @param errorResource
         */
        public Params(Type type, String uri, int maxWidth,
                      int maxHeight, int emptyResource, int errorResource) {
            super();
            // maxWidth and maxHeight cap the decoded size through sampling; emptyResource and
            // errorResource are used only when greater than 0.
            this.type = type;
            this.uri = uri;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.emptyResource = emptyResource;
            this.errorResource = errorResource;
        }

    }

    /**
     * 选项
     */
    public static class Option {

        /**
         * Both flags start true; they are checked by the worker threads when a request is
         * dequeued.
         */
        public boolean allowDecode = true;
        public boolean allowDownload = true;

    }

    /**
     * 类型
     */
    public enum Type {
        /** 资源 */
        RESOURCE,
        /** 文件 */
        FILE,
        /** 网络 */
        HTTP
    }

}

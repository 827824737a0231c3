/*
 * Decodes bitmaps from files, content URIs and resources at a reduced size, fits a decoded image
 * to exact dimensions, and writes bitmaps to files. Each decoder opens its source twice: one
 * stream feeds generateOptions, which reads only the header to pick a sample size and pixel
 * format, and the other is decoded with those options. The decoders log any Throwable,
 * OutOfMemoryError included, and return null. The save methods use PNG for ARGB_8888 bitmaps and
 * JPEG otherwise, and delete a file whose written length doesn't match the encoded bytes.
 */
package com.prisanex.ccas.util;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap工具类
 *
 */
public class BitmapUtils {

    public static final String TAG = "BitmapUtils";

    /**
     * 解码壁纸文件
     *
     * @param pathname
     * @param width
     * @param height
     * @return
     */
    public static Bitmap decodeWallpaper(String pathname, int width, int height) throws
                                OutOfMemoryError {
        Bitmap resultBitmap = null;
        // The target size serves as the sampling limit, so the source already arrives subsampled
        // near the target.
        Bitmap srcBitmap = BitmapUtils.decodeFile(pathname, width, height);
        if (srcBitmap != null) {
            if (srcBitmap.getWidth() != width || srcBitmap.getHeight() != height) {
                // The larger ratio makes the image cover the target. A 1000 x 500 source for a 400
                // x 400 target gives max(0.4, 0.8) = 0.8, so 800 x 400.
                float scale = Math.max(width / (float) srcBitmap.getWidth(),
                                       height / (float) srcBitmap.getHeight());
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                // Centres the overflow: in that example x moves by (400 - 800) / 2 = -200 and y by
                // 0, cropping equally from both sides.
                matrix.postTranslate((width - srcBitmap.getWidth() * scale) / 2f,
                                     (height - srcBitmap.getHeight() * scale) / 2f);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                resultBitmap = Bitmap.createBitmap(width, height, srcBitmap.getConfig());
                new Canvas(resultBitmap).drawBitmap(srcBitmap, matrix, paint);
            } else {
                // An exact-size source is copied, so the result stays valid after the source is
                // recycled below.
                resultBitmap = srcBitmap.copy(srcBitmap.getConfig(), false);
            }
            // The source is recycled in both branches; a failed decode returns null.
            srcBitmap.recycle();
        }

        return resultBitmap;
    }

    /**
     * 从文件中载入图片数据
     *
     * @param pathname
     * @param maxWidth
     * @param maxHeight
     * @return
     */
    public static Bitmap decodeFile(String pathname, int maxWidth, int maxHeight) {
        // Two streams are needed because the header pass consumes the first one.
        try (InputStream bounds = new FileInputStream(pathname);
             InputStream is = new FileInputStream(pathname)) {
            BitmapFactory.Options options = generateOptions(bounds, maxWidth, maxHeight);
            // Null options mean the header couldn't be read, and the method returns null.
            if (options != null) {
                return BitmapFactory.decodeStream(is, null, options);
            }
        } catch (Throwable e) {
            LOG.error(TAG, "Decode File Failed: " + pathname, e);
        }
        return null;
    }

    /**
     * 载入图片数据
     *
     * @param resolver
     * @param uri
     * @param maxWidth
     * @param maxHeight
     * @return
     */
    public static Bitmap decodeUri(ContentResolver resolver, Uri uri, int maxWidth, int maxHeight) {
        try (InputStream bounds = resolver.openInputStream(uri);
             InputStream is = resolver.openInputStream(uri)) {
            BitmapFactory.Options options = generateOptions(bounds, maxWidth, maxHeight);
            if (options != null) {
                return BitmapFactory.decodeStream(is, null, options);
            }
        } catch (Throwable e) {
            LOG.error(TAG, "Decode Uri Failed: " + uri.toString(), e);
        }
        return null;
    }

    /**
     * 载入图片数据
     *
     * @param resources
     * @param id
     * @param maxWidth
     * @param maxHeight
     * @return
     */
    public static Bitmap decodeResource(Resources resources, int id, int maxWidth, int maxHeight) {
        try (InputStream bounds = resources.openRawResource(id);
             InputStream is = resources.openRawResource(id)) {
            BitmapFactory.Options options = generateOptions(bounds, maxWidth, maxHeight);
            if (options != null) {
                return BitmapFactory.decodeStream(is, null, options);
            }
        } catch (Throwable e) {
            LOG.error(TAG, "Decode Resource Failed: " + id, e);
        }
        return null;
    }

    /**
     * 生成Bitmap配置
     *
     * @param is
     * @param maxWidth
     * @param maxHeight
     * @return
     */
    private static BitmapFactory.Options generateOptions(InputStream is, int maxWidth,
                                                         int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth, outHeight and outMimeType without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        // A non-positive size means the stream isn't a decodable image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        if (options.outWidth > maxWidth || options.outHeight > maxHeight) {
            // Integer division: 4000 x 3000 with limits 1000 x 1000 gives max(4, 3) = 4, decoding
            // about 1000 x 750, while 1500 x 800 gives max(1, 0) = 1 and full size. The decoder
            // may round the value down to a power of two.
            options.inSampleSize = Math.max((options.outWidth / maxWidth),
                                            (options.outHeight / maxHeight));
        } else {
            options.inSampleSize = 1;
        }
        // PNG keeps its alpha channel in ARGB_8888; other formats use RGB_565, which takes half
        // the memory at 2 bytes per pixel.
        if ("image/png".equalsIgnoreCase(options.outMimeType)) {
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        } else {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        options.inPurgeable = true;
        options.inInputShareable = true;
        return options;
    }

    /**
     * 保存Bitmap,并压缩到合适的质量
     *
     * @param bitmap
     * @param file
     * @param size
     * @throws Exception
     */
    public static void saveBitmap(Bitmap bitmap, File file, long size) throws Exception {
        Bitmap.CompressFormat format;
        // ARGB_8888 goes to PNG, which keeps alpha; other configs go to lossy JPEG.
        if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            format = Bitmap.CompressFormat.PNG;
        } else {
            format = Bitmap.CompressFormat.JPEG;
        }

        int quality = 100;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(format, quality, baos);
        byte[] data = baos.toByteArray();
        // Quality falls in steps of 10 until the data fits. With size 100000: 150000 bytes at 100,
        // 110000 at 90, 95000 at 80, so 80 is written. Reaching quality 0 means no attempt fit,
        // and the method throws.
        while (quality > 0 && data.length > size) {
            quality -= 10;
            baos.reset();
            bitmap.compress(format, quality, baos);
            data = baos.toByteArray();
        }

        if (quality > 0 && data != null) {
            // The finally block closes the stream and removes a partly written file, while a write
            // exception still propagates.
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(data, 0, data.length);
            } finally {
                fos.close();
                if (file.exists() && file.length() != data.length) {
                    if (!file.delete()) {
                        file.deleteOnExit();
                    }
                }
            }
        } else {
            throw new IOException("Bitmap Compress Failed!");
        }
    }

    /**
     * 保存Bitmap
     *
     * @param bitmap
     * @param file
     * @throws IOException
     */
    public static void saveBitmap(Bitmap bitmap, File file) throws IOException {
        byte[] data = null;
        // The file is created or truncated before compressing; if compressing throws, data stays
        // null and the finally block deletes it.
        FileOutputStream fos = new FileOutputStream(file);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            }
            data = baos.toByteArray();
            fos.write(data, 0, data.length);
        } finally {
            fos.close();
            baos.close();
            // Null data means encoding failed, and a length mismatch means a partial write. If the
            // file can't be deleted now, it is marked for deletion when the VM exits.
            if (file.exists() && (data == null || file.length() != data.length)) {
                if (!file.delete()) {
                    file.deleteOnExit();
                }
            }
        }
    }

}

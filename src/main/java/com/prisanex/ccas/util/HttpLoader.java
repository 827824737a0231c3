/*
 * Fetches a URL into a local file and posts multipart form data, both with byte-level progress
 * callbacks and timeouts. download uses HttpURLConnection: it streams the body into a random temp
 * file, checks the length against Content-Length, copies it to the destination, then always
 * removes the temp file and disconnects. upload builds an UploadMultiEntity from UploadParams and
 * sends it with a fresh Apache DefaultHttpClient. When the client writes the body, the entity
 * wraps the output stream in an UploadStream, which counts bytes and reports progress. Both paths
 * abort with an IOException when the calling thread has been interrupted.
 */
package com.prisanex.ccas.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpLoader {

    public static final String TAG = HttpLoader.class.getSimpleName();

    /**
     * completed is bytes read so far; total is the Content-Length, or -1 when the server sent
     * none.
     */
    public static interface DownloadListener {
        public void onProgress(String url, long completed, long total);
    }

    /**
     * completed counts bytes written to the connection; total is the entity length read just
     * before writing began.
     */
    public static interface UploadListener {
        public void onProgress(String url, long completed, long total);
    }

    /**
     * One named part of a multipart body; key becomes the form field name passed to addPart.
     */
    public static class UploadParams {
        private String key;
        private AbstractContentBody body;

        public UploadParams(String key, AbstractContentBody body) {
            this.key = key;
            this.body = body;
        }

        public String getKey() {
            return key;
        }

        public AbstractContentBody getBody() {
            return body;
        }
    }

    /**
     * Downloads url into destFile. The body first goes to a temp file and is checked against
     * Content-Length where the server sends one, so destFile is written only after a full-length
     * body has arrived. timeout sets both the connect and the read timeout.
     */
    public static void download(String url, File destFile, int timeout, DownloadListener listener) throws Exception {
        if (!NetworkUtils.isNetworkValid()) {
            throw new IOException("Network Invalid!");
        }

        // These headers go on every download, and both timeouts take the same millisecond value.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("accept", "*/*");
        conn.setRequestProperty("connection", "Keep-Alive");
        conn.setRequestProperty("user-agent", "Android");
        conn.setReadTimeout(timeout);
        conn.setConnectTimeout(timeout);
        conn.connect();

        try {
            // Only 200 is accepted; any other code, such as 404 or 206, throws below, and the
            // outer finally still disconnects.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();

                // A UUID name in the default temp directory keeps parallel downloads from sharing
                // a temp file.
                File tmpFile = File.createTempFile(UUID.randomUUID().toString(), null);
                FileOutputStream fos = new FileOutputStream(tmpFile);

                try {
                    // Progress is reported once per read of up to 1024 bytes, so its granularity
                    // depends on how the stream fills the buffer.
                    byte[] buf = new byte[1024];
                    int len;

                    long completedLength = 0;
                    // getContentLength() returns -1 when the header is absent, as for a chunked or
                    // compressed body; such a body is not checked against it.
                    long totalLength = conn.getContentLength();
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        completedLength += len;

                        // The check runs after each chunk is written; throwing here skips the
                        // copy, and the finally below still closes streams and deletes the temp
                        // file.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new IOException("Thread is interrupted!");
                        }

                        if (listener != null) {
                            listener.onProgress(url, completedLength, totalLength);
                        }
                    }

                    // Example: Content-Length 5000 but the stream ends after 4096 bytes, so 4096
                    // != 5000 and this throws before destFile is touched.
                    if (totalLength != -1 && tmpFile.length() != totalLength) {
                        throw new IOException("Download Failed!");
                    }

                    // A copy that stops partway leaves no partial destFile behind.
                    FileUtils.copyFile(tmpFile.getPath(), destFile.getPath());
                } finally {
                    // Both streams are closed before the delete, because an open handle can make
                    // delete fail; a failed delete is deferred to JVM exit.
                    is.close();
                    fos.close();

                    if (tmpFile.exists() && tmpFile.isFile()) {
                        if (!tmpFile.delete()) {
                            tmpFile.deleteOnExit();
                        }
                    }
                }
            } else {
                throw new IOException("Http Status Code Error: " + conn.getResponseCode());
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Wraps the single part in a list for the list overload; only this entry point checks the
     * network first.
     */
    public static String upload(String url, UploadParams uploadParams, int timeout, UploadListener listener) throws Exception {
        if (!NetworkUtils.isNetworkValid()) {
            throw new IOException("Network Invalid!");
        }

        ArrayList<UploadParams> params = new ArrayList<UploadParams>();
        params.add(uploadParams);
        return upload(url, params, timeout, listener);
    }

    public static String upload(String url, ArrayList<UploadParams> uploadParams, int timeout, UploadListener listener) throws Exception {
        // The entity keeps url and listener so progress can be reported while the client writes
        // the body.
        UploadMultiEntity entity = new UploadMultiEntity(url, listener);
        for (UploadParams param : uploadParams) {
            entity.addPart(param.getKey(), param.getBody());
        }

        // Connect and socket-read timeouts share the same millisecond value.
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        // A new client per call, so no connection state is shared between uploads; the finally
        // below releases it.
        HttpClient httpClient = new DefaultHttpClient(params);

        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(entity);

        try {
            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 200 counts as success; its body is decoded as UTF-8 text and returned.
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity responseEntity = response.getEntity();
                return EntityUtils.toString(responseEntity, "utf-8");
            } else {
                throw new IOException("Http Status Code Error: " + statusCode);
            }
        } finally {
            // Closes the client's connections, whatever the status.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * A MultipartEntity that swaps in a counting stream at write time, leaving part handling to
     * the parent class.
     */
    static class UploadMultiEntity extends MultipartEntity {

        private String url;
        private UploadListener listener;

        protected UploadMultiEntity(String url, UploadListener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        public void writeTo(OutputStream outstream) throws IOException {
            // The total is taken from getContentLength before any byte is written and stays fixed
            // for the whole upload.
            super.writeTo(new UploadStream(outstream, url, getContentLength(), listener));
        }
    }

    /**
     * Counts every byte that passes through to the wrapped stream and passes the running count to
     * the listener.
     */
    static class UploadStream extends FilterOutputStream {

        private String url;

        private long currentLength = 0;
        private long totalLength;

        private UploadListener listener;

        public UploadStream(OutputStream out, String url, long totalLength, UploadListener listener) {
            super(out);
            this.url = url;
            this.totalLength = totalLength;
            this.listener = listener;
        }

        /**
         * FilterOutputStream sends its array writes through write(int) one byte at a time, so this
         * sees every byte and calls the listener once per byte.
         */
        @Override
        public void write(int oneByte) throws IOException {
            super.write(oneByte);
            currentLength += 1;

            // An interrupted thread stops the upload mid-body; the IOException propagates out of
            // httpClient.execute.
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Thread is interrupted!");
            }

            if (listener != null) {
                listener.onProgress(url, currentLength, totalLength);
            }
        }
    }
}

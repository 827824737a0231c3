/*
 * Checks that HttpLoader.download writes the whole body to the destination file when the server
 * streams it chunked, with no Content-Length. A JDK HttpServer on a free local port serves a fixed
 * UTF-8 body, and the file's bytes must equal it exactly.
 */
package com.prisanex.ccas.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;

import com.prisanex.ccas.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HttpLoaderTest {

    @Test
    public void chunkedDownloadWithoutContentLengthIsKept() throws Exception {
        TestSupport.resetApp();
        // "壁纸" is 2 characters of 3 UTF-8 bytes each, so 2000 repeats give 12,000 bytes, more than
        // a single small read buffer.
        byte[] body = "壁纸".repeat(2000).getBytes(UTF_8);
        // Port 0 lets the system pick a free port, read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/photo", ex -> {
            // Length 0 makes HttpServer send no Content-Length, so the loader can only stop at end
            // of stream.
            ex.sendResponseHeaders(200, 0); // chunked
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo");
            HttpLoader.download("http://127.0.0.1:" + server.getAddress().getPort() + "/photo", dest, 5000, null);
            assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
    }
}

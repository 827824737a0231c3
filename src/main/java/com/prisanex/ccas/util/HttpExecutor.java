/*
 * Sends the request as a UTF-8 JSON body and returns a JSON object for any status rather than
 * throwing on errors, leaving callers to judge statusCode. It blocks until the reply arrives, so
 * it must run off the main thread.
 */
package com.prisanex.ccas.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * JSON POST: the returned object holds the reply's fields plus the HTTP status as "statusCode".
 */
public class HttpExecutor {

    /**
     * Applied separately to connecting and to reading, in milliseconds.
     */
    private static final int TIMEOUT = 15000;

    public static JSONObject executeJsonPostRequest(String url, JSONObject request) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try {
            OutputStream os = conn.getOutputStream();
            try {
                os.write(request.toString().getBytes("UTF-8"));
            } finally {
                os.close();
            }

            int statusCode = conn.getResponseCode();
            // Statuses of 400 and above keep their body in the error stream, which can be null
            // when there is none.
            InputStream is = statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (is != null) {
                try {
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        body.write(buf, 0, len);
                    }
                } finally {
                    is.close();
                }
            }

            String text = body.toString("UTF-8");
            // An empty body becomes an empty object, so a 500 with no body returns
            // {"statusCode":500}; a body that is not a JSON object throws.
            JSONObject response = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            // Overwrites any statusCode field the server sent.
            response.put("statusCode", statusCode);
            return response;
        } finally {
            // Runs even when writing or parsing fails.
            conn.disconnect();
        }
    }
}

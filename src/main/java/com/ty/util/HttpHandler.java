/*
 * Sends an upload as a URL-encoded form POST on a new thread and reports the outcome through a
 * callback. On HTTP 200 the callback gets the response body. On any other status it gets the
 * status message and code. On an I/O failure it gets the exception text and a null code. The
 * address is serverUrl followed by url, so serverUrl must be set first.
 */
package com.ty.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HttpHandler {
    /**
     * 统计服务器地址, 上传时接在 url 之前
     */
    public static String serverUrl = "";

    /**
     * The callback runs on the upload thread, not the caller's thread. onError's code is null when
     * no HTTP status was received.
     */
    public interface XUtils3Callback<T> {
        void onSuccess(T result);

        void onError(String err, Integer code);
    }

    /**
     * 在后台线程以表单 POST 上传 data 和 mac
     */
    public static void uploadStatistic(final String url, final String data, final String mac,
                                       final XUtils3Callback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // Each value is encoded on its own, so the '+', '/' and '=' of Base64 data
                    // survive form decoding. For example, '+' becomes %2B rather than being read
                    // back as a space.
                    byte[] form = ("data=" + URLEncoder.encode(data, "UTF-8")
                            + "&mac=" + URLEncoder.encode(mac, "UTF-8")).getBytes(StandardCharsets.UTF_8);
                    // serverUrl is read when the thread runs, not when uploadStatistic is called.
                    connection = (HttpURLConnection) new URL(serverUrl + url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(form);
                    out.close();
                    int code = connection.getResponseCode();
                    // Only 200 counts as success. A 201 or 500, for example, goes to onError with
                    // that code.
                    if (code == HttpURLConnection.HTTP_OK) {
                        callback.onSuccess(read(connection.getInputStream()));
                    } else {
                        callback.onError(connection.getResponseMessage(), code);
                    }
                } catch (IOException e) {
                    callback.onError(e.toString(), null);
                } finally {
                    // Disconnecting in finally releases the connection on the success,
                    // error-status and exception paths alike.
                    if (connection != null) connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Drains the stream in 4096-byte chunks until read returns -1. It then decodes the whole body
     * at once, so a UTF-8 character split across two chunks still decodes correctly.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }
}

/*
 * Runs uploads on one worker thread, so they go one at a time in the order they were asked for,
 * and posts each outcome to the main thread through a Handler. uploadRequest builds a multipart
 * body by hand, sends it over HttpURLConnection and reads the reply; the listener never runs on
 * the worker thread.
 */
package com.bridetra.platform.net;

import android.os.Handler;
import android.os.Looper;

import com.bridetra.platform.netresponse.UploadResult;
import com.bridetra.platform.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP requests of the platform pages, run on a worker thread and answered on the main thread.
 */
public class NetManager {
    private static final NetManager instance = new NetManager();
    /**
     * Separates the parts of each upload body; a part whose bytes contained this text would be
     * split at that point.
     */
    private static final String BOUNDARY = "----BDPlatformUpload";

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static NetManager getHttpConnect() {
        return instance;
    }

    /**
     * Posts the file as multipart form data under fileField, with the members of the JSON object as the other
     * form fields. A 2xx reply reaches onNetResponse with the reply text as the result's error string; anything
     * else reaches onNetResponseErr with the HTTP status (-1 when there is none).
     */
    public void uploadRequest(final String url, final int methodId, final String json, final String fileField,
            final File file, final INetListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when the failure comes before a status is read, such as a bad URL or an
                // unreadable file, and that -1 becomes the error code.
                int status = -1;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    // Each JSON member becomes one text part, written as UTF-8 with the value as
                    // plain text.
                    for (Map.Entry<String, String> entry : Utils.jsonToMap(json).entrySet()) {
                        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                                + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
                    }
                    out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField
                            + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                    InputStream in = new FileInputStream(file);
                    copy(in, out);
                    in.close();
                    // The boundary followed by two dashes ends the body; the CRLF before it ends
                    // the file's data.
                    out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
                    // The body must be complete before getResponseCode reads the reply.
                    out.close();
                    status = connection.getResponseCode();
                    // Integer division keeps the hundreds digit: 201 gives 2 and passes, while 404
                    // gives 4, throws, and reaches the catch with status still 404, so the
                    // listener gets errorCode 404.
                    if (status / 100 != 2) {
                        throw new IOException("HTTP " + status);
                    }
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    InputStream replyIn = connection.getInputStream();
                    copy(replyIn, reply);
                    replyIn.close();
                    final UploadResult result = new UploadResult();
                    // The reply text travels in the result's error string even on success, decoded
                    // as UTF-8.
                    result.setErrorString(reply.toString("UTF-8"));
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onNetResponse(methodId, result, 0);
                        }
                    });
                } catch (final Exception e) {
                    // Copied into a final local so the main-thread Runnable can read the status
                    // reached when the exception was thrown.
                    final int errorCode = status;
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // String.valueOf turns an exception without a message into the text
                            // null instead of passing null.
                            listener.onNetResponseErr(methodId, errorCode, 0, String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        });
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}

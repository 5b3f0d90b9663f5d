/*
 * Checks that NetManager's upload sends a multipart POST carrying the form fields and the file,
 * and hands either the reply or the HTTP error to the listener. setUp runs a JDK HttpServer on
 * loopback. Its /upload handler keeps the request body in received and answers a fixed JSON body
 * with the code held in status. upload() starts the request, then pumps Robolectric's main looper
 * until a callback fills result[0]. The test uploads twice, first with 200 and then with 500.
 */
package com.bridetra.platform.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bridetra.platform.netresponse.BaseResult;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetManagerTest {
    private HttpServer server;
    private String received;
    /**
     * Read on each request, so setting it between uploads changes only the next reply; the same
     * JSON body is sent either way.
     */
    private int status = 200;
    /**
     * Written by the listener; null means no answer yet, which is what upload's wait loop tests,
     * so it is cleared before the second upload or that loop would end at once on the old answer.
     */
    private final String[] result = new String[1];

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which upload reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            received = body.toString("UTF-8");
            byte[] reply = "{\"url\":\"http://127.0.0.1/p/1.png\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Uploads and waits for the answer on the main thread. */
    private void upload(File file) throws Exception {
        // 105 comes back as methodId in either callback; the JSON's keys become separate form
        // parts, and Filedata names the file part.
        NetManager.getHttpConnect().uploadRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/upload",
                105, "{\"uid\":\"1001\"}", "Filedata", file, new INetListener() {
                    @Override
                    public void onNetResponse(int methodId, BaseResult res, int extra) {
                        result[0] = methodId + " " + res.getErrorString();
                    }

                    @Override
                    public void onNetResponseErr(int methodId, int errorCode, int extra, String message) {
                        result[0] = methodId + " error " + errorCode;
                    }

                    @Override
                    public void onDownLoadProgressCurSize(long curSize, long totalSize, int downId) {
                    }

                    @Override
                    public void onDownLoadStatus(DownLoadStatus downLoadStatus, int downId) {
                    }
                });
        // At most 100 rounds of 50 ms, about five seconds; each round idles the main looper so
        // callbacks posted there can run. On timeout result[0] stays null and the caller's
        // assertion fails.
        for (int i = 0; i < 100 && result[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void uploadPostsTheFileAndFieldsAndHandsOnTheReply() throws Exception {
        File picture = File.createTempFile("tmp", ".jpg");
        Files.write(picture.toPath(), "PNGDATA".getBytes(StandardCharsets.UTF_8));
        upload(picture);
        assertEquals("105 {\"url\":\"http://127.0.0.1/p/1.png\"}", result[0]);
        assertTrue(received.contains("name=\"uid\"\r\n\r\n1001\r\n"));
        assertTrue(received.contains("name=\"Filedata\"; filename=\"" + picture.getName() + "\""));
        assertTrue(received.contains("PNGDATA"));

        result[0] = null;
        status = 500;
        upload(picture);
        assertEquals("105 error 500", result[0]);
    }
}

package com.bridetra.platform.kwdownload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A loopback HTTP server for the download tests: /game.apk answers ranges (206) or the whole file (200),
 * /old.apk redirects to it (302), /missing.apk answers 404 with a page, /broken.apk always answers 500. Each request
 * is logged as "path range".
 */
public class FileServer {
    public final byte[] data;
    /**
     * Handler threads append concurrently.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** When set, an answer to a range that starts past 0 stops after 50 KB until the latch opens. */
    public volatile CountDownLatch gate;
    /** When set, /game.apk answers the whole file (200) even to a range. */
    public volatile boolean whole;
    /** When set, the next whole answer stops after this many bytes. */
    public volatile int cut;
    private final HttpServer server;

    public FileServer(int size) throws IOException {
        data = new byte[size];
        // Seeded by size, so equal sizes give equal bytes on every run.
        new Random(size).nextBytes(data);
        // Port 0 picks a free port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets a gated answer hold its thread while other requests proceed.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // A missing Range header is logged as "null".
        requests.add(path + " " + range);
        try {
            if (path.equals("/old.apk")) {
                exchange.getResponseHeaders().add("Location", url("/game.apk"));
                // -1 means no body.
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/missing.apk")) {
                byte[] page = "<html><body>404 Not Found</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(404, page.length);
                exchange.getResponseBody().write(page);
            } else if (!path.equals("/game.apk")) {
                exchange.sendResponseHeaders(500, -1);
            } else if (range == null || whole) {
                exchange.sendResponseHeaders(200, data.length);
                // The declared length stays data.length, so a cut answer ends short of it when the
                // exchange closes.
                exchange.getResponseBody().write(data, 0, cut > 0 ? cut : data.length);
                // Only one whole answer is cut.
                cut = 0;
            } else {
                // Only the "bytes=start-end" form is parsed.
                String[] bounds = range.substring("bytes=".length()).split("-");
                int start = Integer.parseInt(bounds[0]);
                // Clamped to the last byte: bytes=102400-204799 on a 150 KB file answers
                // 102400-153599.
                int end = Math.min(Integer.parseInt(bounds[1]), data.length - 1);
                exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
                exchange.sendResponseHeaders(206, end - start + 1);
                OutputStream out = exchange.getResponseBody();
                // Read once, so the gate checked here is the one awaited below.
                CountDownLatch wait = gate;
                // Ranges starting at 0 are never held.
                int part = wait != null && start > 0 ? Math.min(50 * 1024, end - start + 1) : end - start + 1;
                out.write(data, start, part);
                // Pushes the first 50 KB to the client before the wait.
                out.flush();
                if (part < end - start + 1) {
                    // If the latch never opens, the rest is still sent after 20 s.
                    wait.await(20, TimeUnit.SECONDS);
                    out.write(data, start + part, end - start + 1 - part);
                }
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            // Always closed, so no client is left on an open exchange.
            exchange.close();
        }
    }
}

package com.bridetra.platform.kwdownload;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The download queue: at most two tasks run at a time, the others wait in the cache queue.
 */
public class DownloadManager {
    static final int MAX_RUNNING_TASKS = 2;
    private static final int TIMEOUT = 30 * 1000;

    private final BlockingQueue<DownloadTask> mBlockingQueue = new LinkedBlockingQueue<DownloadTask>();
    private final BlockingQueue<DownloadTask> mCacheQueue = new LinkedBlockingQueue<DownloadTask>();
    /**
     * Connection limits grow with the task limits: per host, twice the threads of two tasks;
     * overall, four times. At 3 threads per task that is 12 and 24.
     */
    private final HttpClient mHttpClient = HttpClients.custom()
            .setSSLSocketFactory(new HttpsSocketFactory())
            .setMaxConnPerRoute(MAX_RUNNING_TASKS * DownloadTask.THREAD_COUNT_PER_TASK * 2)
            .setMaxConnTotal(MAX_RUNNING_TASKS * DownloadTask.THREAD_COUNT_PER_TASK * 4)
            .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT)
                    .build())
            .build();

    public HttpClient getHttpClient() {
        return mHttpClient;
    }

    /** The running tasks. */
    public BlockingQueue<DownloadTask> getBlockingQueue() {
        return mBlockingQueue;
    }

    /** The waiting tasks. */
    public BlockingQueue<DownloadTask> getCacheQueue() {
        return mCacheQueue;
    }

    /** Moves a waiting task to the running ones and starts it. */
    public synchronized void startDownload(DownloadTask task) {
        // Taken out of waiting first, so a task is never in both queues. A task that is already
        // running is neither added nor started again.
        mCacheQueue.remove(task);
        if (!mBlockingQueue.contains(task)) {
            mBlockingQueue.add(task);
            task.runTask(true);
        }
    }

    /** Starts the next waiting task when fewer than two run. */
    public synchronized void startNextTask() {
        // Starts at most one task per call, the head of the waiting queue.
        if (mBlockingQueue.size() < MAX_RUNNING_TASKS) {
            DownloadTask next = mCacheQueue.peek();
            if (next != null) {
                startDownload(next);
            }
        }
    }

    /**
     * The client's default TLS sockets, made on the first https download: the system's older org.apache.http
     * classes (Robolectric's android-all) clash with the client's SSL classes, so they are not touched before.
     */
    private static class HttpsSocketFactory implements LayeredConnectionSocketFactory {
        /**
         * Null until the first socket is asked for.
         */
        private LayeredConnectionSocketFactory mFactory;

        /**
         * Synchronized so that concurrent first connections build the delegate only once.
         */
        private synchronized LayeredConnectionSocketFactory factory() {
            if (mFactory == null) {
                mFactory = SSLConnectionSocketFactory.getSocketFactory();
            }
            return mFactory;
        }

        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            return factory().createSocket(context);
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            return factory().connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            return factory().createLayeredSocket(socket, target, port, context);
        }
    }
}

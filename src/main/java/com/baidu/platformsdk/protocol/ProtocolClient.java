/*
 * Runs a coder's command over HTTP. execute wraps the coder's body in the envelope, posts it,
 * reads the answer and lets the coder parse Content. Every outcome goes through finish, which
 * stores it in the coder, calls onFinish and then the callback unless the client was cancelled;
 * that includes a build, network or format failure. send runs the same steps on the task pool.
 * Connections in flight are tracked under the client's lock so that cancel can disconnect them
 * from another thread.
 */
package com.baidu.platformsdk.protocol;

import android.text.TextUtils;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends a coder's command to the server: one HTTP POST of a JSON envelope
 * {"CommandID", "RequestType", "AppID", "SessionID", "Content": body}, answered by
 * {"ResultCode", "ResultDesc", "Content": data}. Callbacks come on the worker thread.
 */
public class ProtocolClient
{
    /** The server could not be reached or did not answer. */
    public static final int RESULT_NETWORK_ERROR = -1;

    /** The request could not be built or the answer was not as expected. */
    public static final int RESULT_FORMAT_ERROR = -2;

    /**
     * Timeouts are in milliseconds. Exceeding either one makes post throw an IOException, which is
     * reported as RESULT_NETWORK_ERROR.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 20000;

    private static final ProtocolClient instance = new ProtocolClient();

    /**
     * With a single thread, tasks run one at a time in the order they were submitted.
     */
    private static final ExecutorService actionExecutor = Executors.newSingleThreadExecutor(new WorkerFactory("protocol-action"));

    /**
     * A cached pool starts a new thread when all of them are busy, so requests made through send
     * run in parallel.
     */
    private static final ExecutorService taskExecutor = Executors.newCachedThreadPool(new WorkerFactory("protocol-task"));

    /**
     * Set by cancel and never cleared, so a cancelled client refuses every later post. It is read
     * under the instance lock.
     */
    private boolean cancelled;

    /**
     * Holds only the connections that post is using right now, guarded by this. post adds and
     * removes them, and cancel takes a copy.
     */
    private final List<HttpURLConnection> connections = new ArrayList<HttpURLConnection>();

    private ProtocolClient()
    {
    }

    /**
     * The shared client.
     */
    public static ProtocolClient getInstance()
    {
        return instance;
    }

    /**
     * A client of its own, which can be cancelled without touching other requests.
     */
    public static ProtocolClient newInstance()
    {
        return new ProtocolClient();
    }

    /**
     * One thread: pre-actions run one after another.
     */
    public static ExecutorService getActionExecutor()
    {
        return actionExecutor;
    }

    public static ExecutorService getTaskExecutor()
    {
        return taskExecutor;
    }

    /**
     * Sends on the task executor; the callback gets the outcome there.
     */
    public <T> void send(final ProtocolCoder<T> coder, final ICallback<? super T> callback)
    {
        // The Future is discarded, so an exception thrown by execute or by the callback is
        // reported nowhere.
        taskExecutor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                execute(coder, callback);
            }
        });
    }

    /**
     * Sends on the calling thread and returns when the outcome is known; the outcome is also kept
     * in the coder. The callback may be null.
     */
    public <T> void execute(ProtocolCoder<T> coder, ICallback<? super T> callback)
    {
        ProtocolContext context = coder.getProtocolContext();
        String url = coder.getUrl();

        JSONObject envelope = new JSONObject();
        try
        {
            envelope.put("CommandID", coder.getCommandId());
            envelope.put("RequestType", coder.getRequestType());
            envelope.put("AppID", ProtocolConfig.appId);
            // SessionID is null before the handshake. JSONObject.put with a null value removes the
            // key, so the field is then left out.
            envelope.put("SessionID", context.getSessionId());
            envelope.put("Content", coder.buildRequestBody(context));
        }
        catch (JSONException e)
        {
            finish(coder, url, RESULT_FORMAT_ERROR, e.getMessage(), null, callback);
            return;
        }

        // Checked after the body is built, so a build error wins over a missing URL. No connection
        // is opened in either case.
        if (TextUtils.isEmpty(url))
        {
            finish(coder, url, RESULT_NETWORK_ERROR, "未设置服务器地址", null, callback);
            return;
        }

        String answer;
        try
        {
            // post throws for a failed connect or read, a status other than 200, or a client that
            // was already cancelled.
            answer = post(url, envelope.toString());
        }
        catch (IOException e)
        {
            LogUtils.error("ProtocolClient", "command " + coder.getCommandId() + ": " + e);
            finish(coder, url, RESULT_NETWORK_ERROR, "网络连接失败", null, callback);
            return;
        }

        int status;
        String desc;
        JSONObject dataRoot;
        try
        {
            // A missing or non-numeric ResultCode makes the whole answer a format error. A missing
            // ResultDesc gives null, and a missing Content gives an empty object, so coders never
            // get a null dataRoot.
            JSONObject root = new JSONObject(answer);
            status = root.getInt("ResultCode");
            desc = root.optString("ResultDesc", null);
            dataRoot = root.optJSONObject("Content");
            if (dataRoot == null)
            {
                dataRoot = new JSONObject();
            }
        }
        catch (JSONException e)
        {
            finish(coder, url, RESULT_FORMAT_ERROR, "数据格式错误", null, callback);
            return;
        }

        // first starts as the server's message, so a coder that does not touch it passes that
        // message on. second stays null unless the coder fills it.
        Pair<String, T> result = new Pair<String, T>(desc, null);
        boolean parsed;
        try
        {
            // Called for every status, not only 0. A RuntimeException thrown while parsing is
            // handled like a false return.
            parsed = coder.parseResponse(context, status, result, dataRoot);
        }
        catch (RuntimeException e)
        {
            LogUtils.error("ProtocolClient", "command " + coder.getCommandId() + ": " + e);
            parsed = false;
            result.first = "数据格式错误";
        }

        // Example: {"ResultCode":5,"ResultDesc":"x"} with a true parse gives (5, "x", data). A
        // false parse gives (-2, the coder's message such as "SessionID: missing", null).
        if (parsed)
        {
            finish(coder, url, status, result.first, result.second, callback);
        }
        else
        {
            finish(coder, url, RESULT_FORMAT_ERROR, result.first, null, callback);
        }
    }

    /**
     * Aborts the requests in flight; their callbacks are not called.
     */
    public void cancel()
    {
        // The list is copied under the lock and disconnected outside it, so the lock post needs in
        // its finally is not held meanwhile. A disconnect makes a blocked read or write throw, and
        // finish then skips the callback.
        List<HttpURLConnection> open;
        synchronized (this)
        {
            cancelled = true;
            open = new ArrayList<HttpURLConnection>(connections);
        }
        for (HttpURLConnection connection : open)
        {
            connection.disconnect();
        }
    }

    private synchronized boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * Coder state is set first, so onFinish and the callback see the new getResultCode. When the
     * client is cancelled, the coder is still updated and onFinish still runs.
     */
    private <T> void finish(ProtocolCoder<T> coder, String url, int resultCode, String resultDesc, T data,
            ICallback<? super T> callback)
    {
        coder.setResult(resultCode, resultDesc);
        coder.onFinish(resultCode, url, data);
        if (callback != null && !isCancelled())
        {
            callback.onCallback(resultCode, resultDesc, data);
        }
    }

    private String post(String url, String body) throws IOException
    {
        // The cancelled check and the add happen under one lock, so each post either sees the flag
        // or is in the copy that cancel disconnects.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        synchronized (this)
        {
            if (cancelled)
            {
                // Thrown before the try, so this connection was never added and its finally does
                // not run.
                throw new IOException("cancelled");
            }
            connections.add(connection);
        }
        try
        {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The length is counted in UTF-8 bytes, not characters. For example, ten ASCII
            // characters plus one Chinese character make 13 bytes.
            byte[] bytes = body.getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try
            {
                out.write(bytes);
            }
            finally
            {
                out.close();
            }

            // Any status other than 200 becomes an IOException, and the error body is never read.
            int httpStatus = connection.getResponseCode();
            if (httpStatus != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + httpStatus);
            }
            InputStream in = connection.getInputStream();
            try
            {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1)
                {
                    buffer.write(chunk, 0, n);
                }
                // Decoded only after the whole stream is read, so a multi-byte character split
                // across two chunks stays intact.
                return buffer.toString("UTF-8");
            }
            finally
            {
                in.close();
            }
        }
        finally
        {
            // Runs on every path, success or failure, which keeps the list limited to live
            // connections.
            connection.disconnect();
            synchronized (this)
            {
                connections.remove(connection);
            }
        }
    }

    /**
     * Every thread of a pool gets the same name. Daemon threads do not keep the process alive.
     */
    private static class WorkerFactory implements ThreadFactory
    {
        private final String name;

        WorkerFactory(String name)
        {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable runnable)
        {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        }
    }
}

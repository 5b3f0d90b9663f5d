/*
 * Stand-in for the SDK's sign-in and billing server, which cannot be had. A plain HTTP server on
 * 127.0.0.1 (a free port) that speaks ProtocolClient's envelope: it reads
 * {"CommandID", "RequestType", "AppID", "SessionID", "Content"} and answers
 * {"ResultCode", "ResultDesc", "Content"}. Each area adds its commands with register(); the
 * answers are computed from the request and the state kept in memory (see Accounts).
 */
package com.baidu.platformsdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StandInServer
{
    public static final int STATUS_UNKNOWN_COMMAND = 10000;
    public static final int STATUS_MISSING_PARAMETER = 10001;
    public static final int STATUS_SESSION_INVALID = 10002;
    public static final int STATUS_ACCESS_TOKEN_INVALID = 10003;
    public static final int STATUS_VERIFY_CODE_WRONG = 10004;
    public static final int STATUS_PASSWORD_WRONG = 10005;

    /**
     * One command: computes the answer to a request.
     */
    public interface CommandHandler
    {
        Reply handle(Request request) throws JSONException;
    }

    /**
     * What the client sent.
     */
    public static class Request
    {
        public final int commandId;
        public final int requestType;
        public final String appId;
        public final String sessionId;
        public final JSONObject content;

        Request(JSONObject envelope)
        {
            commandId = envelope.optInt("CommandID", -1);
            requestType = envelope.optInt("RequestType");
            appId = envelope.optString("AppID", "");
            sessionId = envelope.optString("SessionID", "");
            JSONObject body = envelope.optJSONObject("Content");
            content = body != null ? body : new JSONObject();
        }

        /**
         * A body field, "" when absent.
         */
        public String get(String name)
        {
            return content.optString(name, "");
        }
    }

    /**
     * The answer: status (0 = ok), text and data.
     */
    public static class Reply
    {
        final int status;
        final String desc;
        final JSONObject content;

        public Reply(int status, String desc, JSONObject content)
        {
            this.status = status;
            this.desc = desc;
            this.content = content != null ? content : new JSONObject();
        }

        public static Reply ok(JSONObject content)
        {
            return new Reply(0, "ok", content);
        }

        public static Reply fail(int status, String desc)
        {
            return new Reply(status, desc, null);
        }

        public static Reply missing(String name)
        {
            return fail(STATUS_MISSING_PARAMETER, "缺少参数: " + name);
        }
    }

    private final Map<Integer, CommandHandler> handlers = new HashMap<Integer, CommandHandler>();
    private final Accounts accounts = new Accounts();
    private HttpServer server;
    private ExecutorService executor;

    public synchronized void register(int commandId, CommandHandler handler)
    {
        handlers.put(commandId, handler);
    }

    private synchronized CommandHandler handlerOf(int commandId)
    {
        return handlers.get(commandId);
    }

    /**
     * Accounts, tokens and verify codes, shared by all areas.
     */
    public Accounts getAccounts()
    {
        return accounts;
    }

    /**
     * Listens on a free port of 127.0.0.1.
     */
    public void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable runnable)
            {
                Thread thread = new Thread(runnable, "stand-in-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                answer(exchange);
            }
        });
        server.start();
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The address to put in ProtocolConfig (accountUrl, payUrl), e.g. http://127.0.0.1:40123/.
     */
    public String getUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void answer(HttpExchange exchange) throws IOException
    {
        try
        {
            if (!"POST".equals(exchange.getRequestMethod()))
            {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Request request;
            try
            {
                request = new Request(new JSONObject(read(exchange.getRequestBody())));
            }
            catch (JSONException e)
            {
                exchange.sendResponseHeaders(400, -1);
                return;
            }

            Reply reply;
            CommandHandler handler = handlerOf(request.commandId);
            if (handler == null)
            {
                reply = Reply.fail(STATUS_UNKNOWN_COMMAND, "未知命令: " + request.commandId);
            }
            else
            {
                try
                {
                    reply = handler.handle(request);
                }
                catch (JSONException e)
                {
                    exchange.sendResponseHeaders(500, -1);
                    return;
                }
            }

            JSONObject root = new JSONObject();
            root.put("ResultCode", reply.status);
            root.put("ResultDesc", reply.desc);
            root.put("Content", reply.content);
            byte[] bytes = root.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        catch (JSONException e)
        {
            exchange.sendResponseHeaders(500, -1);
        }
        finally
        {
            exchange.close();
        }
    }

    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1)
        {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }
}

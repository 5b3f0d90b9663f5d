/*
 * Checks ProtocolClient against the StandInServer that the StandInSetup rule starts for each test.
 * The asynchronous send must hand the parsed answer to the callback off the main thread. The
 * blocking execute helper covers server refusals, answers missing a mandatory field, and servers
 * that cannot be reached.
 */
package com.baidu.platformsdk.protocol;

import static com.baidu.platformsdk.server.StandInSetup.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Looper;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.account.coder.ChangePasswordTask;
import com.baidu.platformsdk.server.StandInServer;
import com.baidu.platformsdk.server.StandInSetup;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProtocolClientTest
{
    /**
     * Starts the server and installs its commands before each test, points
     * ProtocolConfig.accountUrl at it with no session, and stops it afterwards.
     */
    @Rule
    public final StandInSetup s = new StandInSetup();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sendPostsTheCommandAndHandsOnTheParsedAnswer() throws Exception
    {
        final BlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();
        ProtocolClient.getInstance().send(BasicConfigRequest.create(context), new ICallback<BasicConfig>()
        {
            @Override
            public void onCallback(int resultCode, String resultDesc, BasicConfig data)
            {
                results.add(new Object[] {resultCode, data, Thread.currentThread()});
            }
        });
        // The callback arrives on another thread, so the queue hands it over; poll waits up to 10
        // seconds.
        Object[] result = results.poll(10, TimeUnit.SECONDS);

        assertEquals(0, result[0]);
        assertEquals("400-000-0000", ((BasicConfig) result[1]).getValue("BaiduServicePhone"));
        // The callback must not run on the main looper's thread.
        assertNotSame(Looper.getMainLooper().getThread(), result[2]);
    }

    @Test
    public void refusalsBadAnswersAndMissingServers() throws Exception
    {
        // the server refuses: its status and text, no data, also kept in the coder
        ChangePasswordTask change = ChangePasswordTask.create(context, "unknown-token", "old", "new");
        // execute runs the coder on the calling thread and fills {resultCode, resultDesc, data}.
        Object[] result = execute(change);
        assertEquals(StandInServer.STATUS_ACCESS_TOKEN_INVALID, result[0]);
        assertEquals("登录已失效，请重新登录", result[1]);
        assertNull(result[2]);
        assertEquals(StandInServer.STATUS_ACCESS_TOKEN_INVALID, change.getResultCode());

        // an answer without a mandatory field is a format error naming the field
        s.server.register(1, request -> StandInServer.Reply.ok(new JSONObject().put("ConfigVersion", "1")));
        result = execute(ProtocolRequest.create(context, false));
        assertEquals(ProtocolClient.RESULT_FORMAT_ERROR, result[0]);
        assertEquals("SessionID: missing", result[1]);

        // nobody answers on the port, or no server is set
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        ProtocolConfig.accountUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        assertEquals(ProtocolClient.RESULT_NETWORK_ERROR, execute(BasicConfigRequest.create(context))[0]);
        // An empty server URL is reported as a network error too.
        ProtocolConfig.accountUrl = "";
        assertEquals(ProtocolClient.RESULT_NETWORK_ERROR, execute(BasicConfigRequest.create(context))[0]);
    }
}

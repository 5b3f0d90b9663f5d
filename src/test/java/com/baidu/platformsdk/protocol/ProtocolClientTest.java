package com.baidu.platformsdk.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Looper;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.account.coder.ChangePasswordTask;
import com.baidu.platformsdk.account.coder.QuickBindPhoneNoSmsTask;
import com.baidu.platformsdk.account.coder.ThirdPartyConfig;
import com.baidu.platformsdk.account.coder.ThirdPartyLoginConfigTask;
import com.baidu.platformsdk.server.AccountCommands;
import com.baidu.platformsdk.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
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
    private Context context;
    private StandInServer server;

    @Before
    public void setUp() throws Exception
    {
        context = RuntimeEnvironment.getApplication();
        server = new StandInServer();
        server.start();
        AccountCommands.install(server);
        ProtocolConfig.accountUrl = server.getUrl();
        ProtocolConfig.appId = "1001";
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void sendPostsTheCommandAndHandsOnTheParsedAnswer() throws Exception
    {
        final BlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();
        ProtocolClient.getInstance().send(ThirdPartyLoginConfigTask.create(context, "qq", null), new ICallback<ThirdPartyConfig>()
        {
            @Override
            public void onCallback(int resultCode, String resultDesc, ThirdPartyConfig data)
            {
                results.add(new Object[] {resultCode, data, Thread.currentThread()});
            }
        });
        Object[] result = results.poll(10, TimeUnit.SECONDS);

        assertEquals(0, result[0]);
        ThirdPartyConfig config = (ThirdPartyConfig) result[1];
        assertEquals("qq", config.getPlatformType());
        assertEquals(server.getUrl() + "oauth/qq/login?version=2", config.getLoginUrl());
        assertEquals(server.getUrl() + "oauth/qq/callback", config.getCallbackUrl());
        assertNotSame(Looper.getMainLooper().getThread(), result[2]);
    }

    @Test
    public void refusalsBadAnswersAndMissingServers() throws Exception
    {
        // the server refuses: its status and text, no data, also kept in the coder
        ChangePasswordTask change = ChangePasswordTask.create(context, "unknown-token", "old", "new");
        Object[] result = execute(change);
        assertEquals(StandInServer.STATUS_ACCESS_TOKEN_INVALID, result[0]);
        assertEquals("登录已失效，请重新登录", result[1]);
        assertNull(result[2]);
        assertEquals(StandInServer.STATUS_ACCESS_TOKEN_INVALID, change.getResultCode());

        // an answer without a mandatory field is a format error naming the field
        server.register(0x000C, request -> StandInServer.Reply.ok(new JSONObject().put("SMSNumber", "10690000")));
        result = execute(QuickBindPhoneNoSmsTask.create(context, "token"));
        assertEquals(ProtocolClient.RESULT_FORMAT_ERROR, result[0]);
        assertEquals("SMSContent: missing", result[1]);
        assertNull(result[2]);

        // nobody answers on the port, or no server is set
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        ProtocolConfig.accountUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        assertEquals(ProtocolClient.RESULT_NETWORK_ERROR, execute(QuickBindPhoneNoSmsTask.create(context, "token"))[0]);
        ProtocolConfig.accountUrl = "";
        assertEquals(ProtocolClient.RESULT_NETWORK_ERROR, execute(QuickBindPhoneNoSmsTask.create(context, "token"))[0]);
    }

    private static Object[] execute(ProtocolCoder<?> coder)
    {
        final Object[] result = new Object[3];
        ProtocolClient.newInstance().execute(coder, new ICallback<Object>()
        {
            @Override
            public void onCallback(int resultCode, String resultDesc, Object data)
            {
                result[0] = resultCode;
                result[1] = resultDesc;
                result[2] = data;
            }
        });
        return result;
    }
}

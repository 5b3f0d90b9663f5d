/*
 * Checks that ActionRunner runs a pre-action first: the handshake, or a skip when none is needed.
 * The action's execute runs only after that pre-action succeeds or is skipped. RecordingAction
 * logs each hook into calls so the order can be asserted. run starts a runner, then waits on an
 * empty task submitted to ProtocolClient's action executor and idles the main looper. The failure
 * cases are a refused handshake, a refused session check, an unreachable server, and a runner
 * cancelled before its pre-action ran.
 */
package com.baidu.platformsdk.action;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.baidu.platformsdk.account.coder.AccessTokenCheckTask;
import com.baidu.platformsdk.protocol.ProtocolClient;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.server.StandInServer;
import com.baidu.platformsdk.server.StandInSetup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActionRunnerTest
{
    @Rule
    public final StandInSetup s = new StandInSetup();
    private final List<String> calls = new ArrayList<String>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void runsTheHandshakeThenTheAction() throws Exception
    {
        run(new ActionRunner(context, new RecordingAction()));
        assertEquals(asList("success", "execute"), calls);
        // After a successful handshake, needPreAction is false, which is why the second run gets
        // the skip hook instead of a new handshake. The app id "1001" is kept in the product info.
        assertFalse(ProtocolContext.getInstance().needPreAction());
        assertEquals("1001", ProtocolContext.getInstance().getProductInfo().getAppId());

        calls.clear();
        run(new ActionRunner(context, new RecordingAction()));
        assertEquals(asList("skip", "execute"), calls);

        // an ActionRequest sends its command as the action
        final BlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();
        // Wraps an access-token check for a token the server does not know. Its callback puts the
        // code into a queue, and the queue is polled with a ten-second limit because the answer
        // arrives on another thread.
        run(new ActionRunner(context, new ActionRequest<Void>(context, AccessTokenCheckTask.create(context, "unknown-token"),
                (code, desc, data) -> codes.add(code))));
        assertEquals(StandInServer.STATUS_ACCESS_TOKEN_INVALID, (int) codes.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void failedOrCancelledPreActionRunsNoAction() throws Exception
    {
        // the handshake is refused (no app id): not retried
        ProtocolConfig.appId = "";
        run(new ActionRunner(context, new RecordingAction()));
        ProtocolConfig.appId = "1001";
        // the session check is refused
        s.server.register(2, request -> StandInServer.Reply.fail(StandInServer.STATUS_SESSION_INVALID, "会话无效"));
        run(new ActionRunner(context, new RecordingAction()));
        // nobody answers: the handshake is tried again, then given up
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        ProtocolConfig.accountUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        run(new ActionRunner(context, new RecordingAction()));
        // Each of the three runs adds exactly one "fail" entry and no "execute", so a failed
        // pre-action does not reach the action.
        assertEquals(asList("fail " + StandInServer.STATUS_MISSING_PARAMETER, "fail " + StandInServer.STATUS_SESSION_INVALID,
                "fail " + ProtocolClient.RESULT_NETWORK_ERROR), calls);

        // a runner cancelled before its pre-action ran reports nothing
        calls.clear();
        final CountDownLatch hold = new CountDownLatch(1);
        // A task blocked on the latch is submitted to the action executor first, so the runner's
        // pre-action has not run when cancel is called.
        ProtocolClient.getActionExecutor().submit(() -> {
            hold.await();
            return null;
        });
        ActionRunner runner = new ActionRunner(context, new RecordingAction());
        runner.start();
        runner.cancel();
        hold.countDown();
        // run(null) starts nothing and only waits on the executor and the main looper, so the
        // released work can finish before calls is checked.
        run(null);
        assertEquals(new ArrayList<String>(), calls);
    }

    /**
     * Starts the runner and waits until its pre-action and the steps it handed to the main looper
     * are done.
     */
    private static void run(ActionRunner runner) throws Exception
    {
        if (runner != null)
        {
            runner.start();
        }
        ProtocolClient.getActionExecutor().submit(() -> null).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The skip and success hooks also call the superclass before recording. The fail hook only
     * records the code.
     */
    private class RecordingAction extends PassportAction
    {
        RecordingAction()
        {
            super(context);
        }

        @Override
        protected void onPreActionSkip(Context context)
        {
            super.onPreActionSkip(context);
            calls.add("skip");
        }

        @Override
        protected void onPreActionSuccess(Context context)
        {
            super.onPreActionSuccess(context);
            calls.add("success");
        }

        @Override
        protected void onPreActionFail(Context context, int code, String desc)
        {
            calls.add("fail " + code);
        }

        @Override
        protected void execute(Context context)
        {
            calls.add("execute");
        }
    }
}

package com.baidu.platformsdk.server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.platformsdk.ContainerActivity;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.protocol.ProtocolClient;
import com.baidu.platformsdk.protocol.ProtocolCoder;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.resource.ResourceHelper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up of the account tests (a rule): the stand-in server with the account commands, the
 * protocol layer pointed at it with no session yet, and the driving of the screen the SDK shows.
 */
public class StandInSetup extends ExternalResource
{
    public final StandInServer server = new StandInServer();
    public final Accounts accounts = server.getAccounts();
    public SessionCommands session;
    public LoginCommands login;
    public AccountManageCommands manage;

    /** The screen that view, text, type and click work on. */
    public Activity screen;

    @Override
    protected void before() throws Throwable
    {
        server.start();
        // The install calls return the command handlers, so tests can inspect or change their
        // state.
        session = SessionCommands.install(server);
        AccountCommands.install(server);
        BridetraAccountCommands.install(server);
        login = LoginCommands.install(server);
        manage = AccountManageCommands.install(server);
        ProtocolConfig.accountUrl = server.getUrl();
        ProtocolConfig.appId = "1001";
        // Starts each test without a session left over from an earlier one.
        ProtocolContext.getInstance().clearSession();
    }

    @Override
    protected void after()
    {
        server.stop();
    }

    /**
     * Builds the container the SDK just started from that context; it becomes the screen.
     */
    public Activity attach(ContextWrapper from)
    {
        // Consumes the intent that `from` started. The SDK must have started the container before
        // this is called.
        screen = Robolectric.buildActivity(ContainerActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        idle();
        return screen;
    }

    public View view(String id)
    {
        // Ids are looked up by resource name at run time through ResourceHelper.
        return screen.findViewById(ResourceHelper.getId(screen, id));
    }

    public String text(String id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    public void type(String id, String text)
    {
        ((EditText) view(id)).setText(text);
    }

    public void click(String id)
    {
        // performClick is false when the view has no click listener; the id becomes the failure
        // message.
        assertTrue(id, view(id).performClick());
        idle();
    }

    /**
     * Sends the command on the calling thread: {resultCode, resultDesc, data}.
     */
    public static Object[] execute(ProtocolCoder<?> coder)
    {
        final Object[] result = new Object[3];
        // A fresh client, so the singleton's state is not shared; the callback has run by the time
        // execute returns.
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

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the workers and the main looper (and its clock) run until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition)
    {
        // Gives up after 10 seconds; the last toast is often the message that explains the
        // failure.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            // idleFor moves the looper clock ahead 50 ms so delayed posts run; the sleep lets
            // worker threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // Interruption is turned into a test failure, since the supplier loop cannot throw
                // checked exceptions.
                throw new AssertionError(e);
            }
        }
    }
}

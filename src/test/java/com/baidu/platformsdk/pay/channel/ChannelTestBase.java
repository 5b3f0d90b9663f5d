/*
 * Gives each channel test a running StandInServer with the session, pay and channel commands, a
 * player signed in both on that server and in the SDK's passport context, and helpers that drive
 * the cashier as a user would. Setup points the static ProtocolConfig addresses at the server
 * before any pay call, so the requests a test triggers go to it. Tests call openCashier, then
 * payWith and the find, type and click helpers, and use waitUntil to let background work and
 * main-looper posts run until a condition holds. The game's callback appends to results, which
 * tests read to see how a payment ended.
 */
package com.baidu.platformsdk.pay.channel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.platformsdk.ContainerActivity;
import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.baidu.platformsdk.account.coder.AutoLoginToken;
import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolManager;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.server.Accounts.Account;
import com.baidu.platformsdk.server.ChannelCommands;
import com.baidu.platformsdk.server.PayCommands;
import com.baidu.platformsdk.server.SessionCommands;
import com.baidu.platformsdk.server.StandInServer;
import com.baidu.platformsdk.utils.ClickUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A logged-in player, the stand-in server with the pay and channel commands, and the game's pay
 * call that opens the cashier; the game's callback results are kept in results.
 */
public abstract class ChannelTestBase
{
    protected Application app;
    protected StandInServer server;
    protected PayCommands pay;
    protected ChannelCommands channels;
    protected Account account;
    /**
     * One entry per game callback, in arrival order, each {code, description, order id} as added
     * by startPay's listener; tests clear it before a second payment.
     */
    protected final List<Object[]> results = new ArrayList<Object[]>();

    @Before
    public void setUpServer() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer();
        server.start();
        SessionCommands.install(server);
        pay = PayCommands.install(server);
        channels = ChannelCommands.install(server, pay);
        // These are static fields, so they are rewritten in every setup to send requests to this
        // test's server and not to an earlier test's.
        ProtocolConfig.accountUrl = server.getUrl();
        ProtocolConfig.payUrl = server.getUrl();
        ProtocolConfig.appId = "1001";
        ProtocolManager.release(app);

        // The account is created and signed in on the server first, so its id, login sign and
        // access token exist to copy into the SDK's login user below; the SDK then holds the
        // credentials the server issued.
        account = server.getAccounts().create(0, "alice", false);
        server.getAccounts().signIn(account);
        AutoLoginToken token = new AutoLoginToken();
        token.setAccountType(0);
        token.setAccountId(account.id);
        token.setLoginSign(account.loginSign);
        LoginUser user = new LoginUser();
        user.setAutoLoginToken(token);
        user.setUserName("alice");
        user.setAccessToken(account.accessToken);
        BDPlatformPassportContext.getInstance().updateNewLoginUser(app, user);
    }

    @After
    public void tearDownServer()
    {
        // Re-initialises the passport context that setup filled, before the server is stopped.
        BDPlatformPassportContext.getInstance().init(app);
        server.stop();
    }

    /** A SIM is in: the card channels are offered. */
    protected void insertSim()
    {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Robolectric's shadow reports a ready SIM with an operator code; without it the card
        // channels are left out of the cashier.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperator("46000");
    }

    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException
    {
        // Up to 500 rounds of running the main looper's pending tasks and sleeping 10 ms, about
        // five seconds; the condition is checked before each round, so one already true costs
        // nothing, and the sleep gives background threads time to post their results.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test when the condition never held within those rounds.
        assertTrue(condition.getAsBoolean());
    }

    /** The game pays an order (cents; 0: the user types the amount). */
    protected void startPay(long amount)
    {
        // Each callback adds one entry to results, so a test can check both how many times the
        // game was told and with what code, message and order id.
        BDGameSDK.pay(app, amount, "元宝", "G-1", "role=7",
                (code, desc, orderId) -> results.add(new Object[] {code, desc, orderId}));
    }

    /** The game pays an order and the cashier opens. */
    protected Activity openCashier(long amount) throws InterruptedException
    {
        startPay(amount);
        // Robolectric records the started intent instead of running the activity, so the helper
        // waits for it, takes it off the queue, and builds ContainerActivity from it through
        // Robolectric's full lifecycle setup.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        // Runs tasks the new screen posted while starting, before the test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the cashier's channel of that name. */
    protected static void payWith(Activity activity, String channelName) throws Exception
    {
        // Each child of the channel list is expected to be a Button labelled with its channel
        // name; the first whose text equals channelName is tapped, and any other child type fails
        // the cast.
        ViewGroup list = find(activity, "bdp_paycenter_layout_channels");
        for (int i = 0; i < list.getChildCount(); i++)
        {
            Button button = (Button) list.getChildAt(i);
            if (button.getText().toString().equals(channelName))
            {
                click(button);
                return;
            }
        }
        // A missing channel fails the test instead of silently tapping nothing.
        throw new AssertionError("no channel " + channelName);
    }

    /** Whether the screen shown has a view of that id. */
    protected static boolean shows(Activity activity, String id)
    {
        return activity.findViewById(ResourceHelper.getId(activity, id)) != null;
    }

    /**
     * The three find overloads resolve the id name through ResourceHelper in the activity's,
     * dialog's or group's context and assert the view exists, with the id as the failure message;
     * the return type is an unchecked cast, so asking for the wrong view type fails where the
     * caller uses it.
     */
    protected static <T extends View> T find(Activity activity, String id)
    {
        T view = activity.findViewById(ResourceHelper.getId(activity, id));
        assertNotNull(id, view);
        return view;
    }

    protected static <T extends View> T find(Dialog dialog, String id)
    {
        T view = dialog.findViewById(ResourceHelper.getId(dialog.getContext(), id));
        assertNotNull(id, view);
        return view;
    }

    protected static <T extends View> T find(ViewGroup group, String id)
    {
        T view = group.findViewById(ResourceHelper.getId(group.getContext(), id));
        assertNotNull(id, view);
        return view;
    }

    protected static String text(View view)
    {
        return ((TextView) view).getText().toString();
    }

    protected static void type(View edit, String text)
    {
        ((EditText) edit).setText(text);
    }

    /**
     * Robolectric's most recently created dialog, which may be null or one already dismissed.
     */
    protected static Dialog latestDialog()
    {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a dialog with a view of that id to show (not the loading one) and returns it. */
    protected static Dialog dialogWith(String id) throws InterruptedException
    {
        // Requiring the view id skips the loading dialog that may be the latest one, and isShowing
        // skips a dismissed dialog; the id is resolved in the dialog's own context.
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing()
                && latestDialog().findViewById(ResourceHelper.getId(latestDialog().getContext(), id)) != null);
        return latestDialog();
    }

    /**
     * Taps, as a user does, a second after the last tap (past the pages' tap throttles; ClickUtils
     * keeps its last tap across tests, whose clocks start anew).
     */
    protected static void click(View view) throws Exception
    {
        // The last tap lives in a private static field, so reflection resets it; half of
        // Long.MIN_VALUE makes any tap look long past while a current time minus it (about now +
        // 2^62) still fits in a long, which Long.MIN_VALUE itself would overflow.
        Field last = ClickUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, Long.MIN_VALUE / 2);
        // Advances the main looper's clock by a second, so throttles timed on that clock also see
        // a gap since the last tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        // Runs the work the tap posted, so the caller sees its effect at once.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

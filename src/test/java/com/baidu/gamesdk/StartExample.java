/*
 * Runs the SDK's public calls in one Robolectric test and prints what each screen shows, with no
 * assertions. The login and pay helpers clear the shared result array and call the SDK with a
 * callback that fills it. They then step the main looper until the game activity has asked to
 * start another activity, and build that ContainerActivity from the recorded intent, because
 * Robolectric records started activities instead of launching them. waitForResult then steps until
 * the callback has written a code or ten seconds have passed. The server's commands must be
 * installed and init called before any login or pay.
 */
package com.baidu.gamesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.platformsdk.ContainerActivity;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.server.AccountCommands;
import com.baidu.platformsdk.server.AccountManageCommands;
import com.baidu.platformsdk.server.BridetraAccountCommands;
import com.baidu.platformsdk.server.LoginCommands;
import com.baidu.platformsdk.server.PayCommands;
import com.baidu.platformsdk.server.SessionCommands;
import com.baidu.platformsdk.server.StandInServer;
import com.synelia.doudizhu.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start, played as a game would: starts the stand-in server, calls init and login, prints the
 * screen the SDK shows, logs in as a guest and prints the result; then logs in again, which the
 * saved account does by itself; then pays an order from the balance the server gave. Run: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    /**
     * Slot 0 holds the callback's code and slot 1 its description or order text; a null slot 0
     * means the current call has not answered yet, which is what waitForResult polls.
     */
    private final Object[] result = new Object[2];

    @Test
    public void play() throws Exception
    {
        StandInServer server = new StandInServer();
        server.start();
        // Every command set is installed on the running server before init, so the SDK's first
        // requests already find their handlers.
        SessionCommands.install(server);
        AccountCommands.install(server);
        LoginCommands.install(server);
        BridetraAccountCommands.install(server);
        AccountManageCommands.install(server);
        // The pay commands are kept because the test sets and reads the user's balance through
        // them.
        PayCommands pay = PayCommands.install(server);
        System.out.println("stand-in server: " + server.getUrl());

        // setup() takes the game activity through create, start and resume so the SDK can use it
        // as the host for the screens it starts.
        Activity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Points the SDK at the local server's URL; the login and pay calls below depend on this
        // init.
        BDGameSDK.init(game, "1001", server.getUrl());

        Activity screen = login(game);
        System.out.println("login shows: " + texts(screen));
        // idle() runs the work the click queued, so texts() reads the changed screen and not the
        // old one.
        screen.findViewById(ResourceHelper.getId(game, "txtOtherLogin")).performClick();
        idle();
        System.out.println("other logins: " + texts(screen));
        System.out.println("tap: 游客登录");
        screen.findViewById(ResourceHelper.getId(game, "txtGuestLogin")).performClick();
        // The guest login goes to the server, so the test waits for the callback instead of
        // checking it right away.
        waitForResult();
        printResult();

        // No button is tapped this time: the login is expected to finish from the saved account,
        // so the test only waits for the callback.
        screen = login(game);
        System.out.println("login again shows: " + texts(screen));
        waitForResult();
        printResult();

        String uid = BDPlatformPassportContext.getInstance().getLoginUser().getUid();
        // The line printed below calls 1000 ten 元 and the order of 600 six 元, so amounts are in
        // hundredths.
        pay.setBalance(uid, 1000);
        System.out.println("server gives the user a balance of 10 元; the game pays 6 元");
        screen = pay(game);
        System.out.println("pay shows: " + texts(screen));
        System.out.println("tap: 立即支付, then 跳过 (no pay password)");
        screen.findViewById(ResourceHelper.getId(game, "bdp_paycenter_btn_account_pay")).performClick();
        // idle() lets the pay screen move on to its next step, so the skip button can be clicked.
        idle();
        screen.findViewById(ResourceHelper.getId(game, "bdp_paycenter_btn_skp")).performClick();
        waitForResult();
        System.out.println("pay result: " + result[0] + " " + result[1] + "; balance left " + pay.getBalance(uid));
        // Stops the server after the last result is printed.
        server.stop();
    }

    private Activity login(Activity game)
    {
        // Cleared first so waitForResult waits for this login's callback and not the previous
        // call's code.
        result[0] = null;
        BDGameSDK.login(game, new ICallback<Void>()
        {
            @Override
            public void onCallback(int code, String desc, Void data)
            {
                result[0] = code;
                result[1] = desc;
            }
        });
        // Steps looper time and real time until the SDK has asked to start its screen; peek leaves
        // the intent queued for the get below.
        while (shadowOf(game).peekNextStartedActivity() == null)
        {
            step();
        }
        // getNextStartedActivity consumes the intent, so the next login or pay waits for a fresh
        // one.
        Activity screen = Robolectric.buildActivity(ContainerActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        idle();
        return screen;
    }

    private Activity pay(Activity game)
    {
        result[0] = null;
        // The callback stores the order id as text in slot 1, so the final print shows the code
        // and that order.
        BDGameSDK.pay(game, 600, "60元宝", "G-1", "role=7", new ICallback<String>()
        {
            @Override
            public void onCallback(int code, String desc, String orderId)
            {
                result[0] = code;
                result[1] = "order " + orderId;
            }
        });
        while (shadowOf(game).peekNextStartedActivity() == null)
        {
            step();
        }
        Activity screen = Robolectric.buildActivity(ContainerActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        idle();
        return screen;
    }

    private void printResult()
    {
        LoginUser user = BDPlatformPassportContext.getInstance().getLoginUser();
        System.out.println("result: " + result[0] + " " + result[1] + "; user " + user.getAccountName()
                + " (uid " + user.getUid() + (user.isGuest() ? ", guest" : "") + ")");
    }

    private static List<String> texts(Activity screen)
    {
        List<String> texts = new ArrayList<String>();
        // Starts from the decor view so that text anywhere in the window is collected, in
        // depth-first tree order.
        collect(screen.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts)
    {
        // A hidden or gone view ends the walk for its whole subtree, so text on views that exist
        // but are not shown is left out.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and typed text are collected;
        // empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private void waitForResult()
    {
        // The deadline is ten seconds of wall-clock time; on timeout the method just returns with
        // result[0] still null, and the printout then shows null.
        long end = System.currentTimeMillis() + 10000;
        while (result[0] == null && System.currentTimeMillis() < end)
        {
            step();
        }
    }

    private static void step()
    {
        // Moves the main looper's clock forward by 100 ms, running every task that falls due in
        // that span, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try
        {
            // The short real sleep gives work on other threads, such as the server's replies, time
            // to finish between looper steps.
            Thread.sleep(10);
        }
        catch (InterruptedException e)
        {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    private static void idle()
    {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

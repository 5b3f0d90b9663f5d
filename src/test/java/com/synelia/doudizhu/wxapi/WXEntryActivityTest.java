/*
 * Tests both WXEntryActivity classes listed in ENTRIES by delivering the response intent that
 * MMessageActV2 builds, as the WeChat app would send it, and checking the message each one posts
 * to AppActivity.myHandler. setUp swaps that static handler for one that records every message,
 * and tearDown puts the game's handler back. A successful auth posts what 10708 with the code and
 * brings AppActivity to the front. The other responses tested post 10700 with a text tag, and
 * every entry finishes itself.
 */
package com.synelia.doudizhu.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.synelia.doudizhu.AppActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest
{
    /**
     * Both packages' entries must behave alike, so each test loops over this list; List.of needs
     * Java 9 or later.
     */
    private static final List<Class<? extends Activity>> ENTRIES = List.of(
            com.synelia.doudizhu.wxapi.WXEntryActivity.class,
            com.synelia.fish.baidu.wxapi.WXEntryActivity.class);

    private final List<Message> received = new ArrayList<>();
    private Handler gameHandler;

    @Before
    public void setUp()
    {
        // myHandler is static, so the original is kept and restored in tearDown rather than
        // leaving the recorder in place for other tests.
        gameHandler = AppActivity.myHandler;
        AppActivity.myHandler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Message.obtain(msg) takes a copy, because the looper recycles and clears the
                // original once handleMessage returns.
                received.add(Message.obtain(msg));
            }
        };
    }

    @After
    public void tearDown()
    {
        AppActivity.myHandler = gameHandler;
    }

    /** Plays the WeChat app: sends resp back to the entry activity the way WeChat does, and starts it. */
    private Activity deliver(Class<? extends Activity> entry, BaseResp resp)
    {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // Under Robolectric send only records the started intent, which is then taken back and
        // used to build the entry activity.
        assertTrue(MMessageActV2.send(app, args));
        Intent fromWx = shadowOf(app).getNextStartedActivity();
        // create() is enough here: onCreate handles the response, and idling then delivers what it
        // posted to the handler.
        Activity activity = Robolectric.buildActivity(entry, fromWx).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void authSuccessPostsCodeAndReturnsToGame()
    {
        for (Class<? extends Activity> entry : ENTRIES)
        {
            received.clear();
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            resp.code = "auth-code-1";
            Activity activity = deliver(entry, resp);

            assertEquals(1, received.size());
            assertEquals(10708, received.get(0).what);
            assertEquals("auth-code-1", received.get(0).obj);
            assertTrue(activity.isFinishing());
            Intent back = shadowOf(activity).getNextStartedActivity();
            assertEquals(AppActivity.class.getName(), back.getComponent().getClassName());
            // Flags are compared exactly: REORDER_TO_FRONT with SINGLE_TOP brings an existing
            // AppActivity forward instead of stacking a new one.
            assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        }
    }

    @Test
    public void otherOutcomesPostErrcode10700()
    {
        // Each code pairs by index with a tag in expected; ERR_COMM gives errcode_unknown.
        int[] codes = {BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_COMM};
        String[] expected = {"errcode_cancel", "errcode_deny", "errcode_unknown"};
        for (Class<? extends Activity> entry : ENTRIES)
        {
            for (int i = 0; i < codes.length; i++)
            {
                received.clear();
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = codes[i];
                assertTrue(deliver(entry, resp).isFinishing());
                assertEquals(10700, received.get(0).what);
                assertEquals(expected[i], received.get(0).obj);
            }
            // a successful share carries no code
            received.clear();
            // Success without an auth response still goes through the 10700 path, tagged
            // errcode_success.
            SendMessageToWX.Resp share = new SendMessageToWX.Resp();
            share.errCode = BaseResp.ErrCode.ERR_OK;
            deliver(entry, share);
            assertEquals(10700, received.get(0).what);
            assertEquals("errcode_success", received.get(0).obj);
        }
    }
}

/*
 * Tests the anti-addiction dialog activity: how BDPlatformService.showAntiAddictionDialog starts
 * it for a result, the rule that only one may be open, the result codes it hands back, and what
 * its JavaScript bridge and a local broadcast do to it. Robolectric builds each dialog from an
 * intent. Its WebView's shadow gives the loaded URL and the bridge object registered as
 * BaiDuMobileGameJsBridge, whose methods the tests call directly. Codes come back in an extra of a
 * RESULT_OK result: -5001 when the intent has no URL, and -5002 when the dialog is closed or
 * refuses to open a second time.
 */
package com.bridetra.platform.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.baidu.platformsdk.BDPlatformService;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.bridetra.platform.DKPlatformInternal;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionDialogActivityTest {
    private static final String PAGE = "http://127.0.0.1/anti_addiction.html";

    private Activity game;
    /**
     * Controllers made through open(); tearDown destroys each one, so a test that destroys one
     * itself must first remove it from this list.
     */
    private final List<ActivityController<AntiAddictionDialogActivity>> opened =
            new ArrayList<ActivityController<AntiAddictionDialogActivity>>();

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        DKPlatformInternal.getInstance().init(game, false);
    }

    /** The dialog's flags live as long as the process: every dialog a test opens is destroyed after it. */
    @After
    public void tearDown() {
        for (ActivityController<AntiAddictionDialogActivity> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    private AntiAddictionDialogActivity open(Intent intent) {
        ActivityController<AntiAddictionDialogActivity> controller =
                Robolectric.buildActivity(AntiAddictionDialogActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Requires RESULT_OK and returns the dialog's own code from the extra, or 0 when the extra is
     * missing.
     */
    private static int resultCode(Activity dialog) {
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        return shadowOf(dialog).getResultIntent().getIntExtra("intent_key_callback_result_code", 0);
    }

    @Test
    public void dialogOpensOnceAnswersItsBridgeAndReturnsItsResult() {
        assertTrue(BDPlatformService.showAntiAddictionDialog(game, PAGE, 7));
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        // Built directly rather than through open(), because this test pauses, stops and destroys
        // it itself at the end.
        ActivityController<AntiAddictionDialogActivity> controller =
                Robolectric.buildActivity(AntiAddictionDialogActivity.class, started.intent).setup();
        AntiAddictionDialogActivity dialog = controller.get();
        WebView webView = (WebView) dialog.findViewById(ResourceHelper.getId(dialog, "webView"));
        Uri loaded = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("/anti_addiction.html", loaded.getPath());
        AntiAddictionDialogActivity.JSBridge bridge = (AntiAddictionDialogActivity.JSBridge)
                shadowOf(webView).getJavascriptInterface("BaiDuMobileGameJsBridge");
        assertEquals(bridge.getPublicParameter(), loaded.getQueryParameter("enter"));

        // open already: no second dialog, and a second instance cancels itself
        assertFalse(BDPlatformService.showAntiAddictionDialog(game, PAGE, 7));
        AntiAddictionDialogActivity second = open(started.intent);
        assertEquals(-5002, resultCode(second));
        assertTrue(second.isFinishing());
        // remove(0) also keeps tearDown from destroying this instance twice; destroying the
        // duplicate leaves the first dialog's open state in place, so showing is still refused.
        opened.remove(0).pause().stop().destroy();
        assertFalse(BDPlatformService.showAntiAddictionDialog(game, PAGE, 7));

        bridge.showToast("请实名认证");
        // The toast is only checked after the main looper is idled, which runs whatever showToast
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请实名认证", ShadowToast.getTextOfLatestToast());
        bridge.closeFloatView();
        assertEquals(-5002, resultCode(dialog));
        assertTrue(dialog.isFinishing());
        // Only destroying the dialog that was actually shown frees the slot, so the next call
        // succeeds.
        controller.pause().stop().destroy();
        assertTrue(BDPlatformService.showAntiAddictionDialog(game, PAGE, 7));
    }

    @Test
    public void noUrlContinuesAndThePlatformPageClosesTheDialog() {
        AntiAddictionDialogActivity noUrl = open(new Intent(game, AntiAddictionDialogActivity.class));
        assertEquals(-5001, resultCode(noUrl));
        assertTrue(noUrl.isFinishing());

        Intent intent = new Intent(game, AntiAddictionDialogActivity.class).putExtra(AntiAddictionDialogActivity.URL_KEY, PAGE);
        AntiAddictionDialogActivity dialog = open(intent);
        // A local broadcast with this action closes the open dialog with -5002;
        // LocalBroadcastManager delivers on the main looper, hence the idle.
        LocalBroadcastManager.getInstance(game).sendBroadcast(new Intent("broadcast_action_NAME_change"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-5002, resultCode(dialog));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void openUrlClosesTheOpenSdkPageAndOpensAnother() {
        // An already open container page with function code 10001, which a type 1 openUrl is
        // expected to finish.
        DKContainerActivity center = Robolectric.buildActivity(DKContainerActivity.class,
                new Intent(game, DKContainerActivity.class).putExtra("function_code", 10001)
                        .putExtra("dk_operate_url", "http://127.0.0.1/center.html")).setup().get();
        Intent intent = new Intent(game, AntiAddictionDialogActivity.class).putExtra(AntiAddictionDialogActivity.URL_KEY, PAGE);
        AntiAddictionDialogActivity dialog = open(intent);
        WebView webView = (WebView) dialog.findViewById(ResourceHelper.getId(dialog, "webView"));
        AntiAddictionDialogActivity.JSBridge bridge = (AntiAddictionDialogActivity.JSBridge)
                shadowOf(webView).getJavascriptInterface("BaiDuMobileGameJsBridge");
        // Type 1 finishes the open container and starts a new DKContainerActivity with the URL in
        // dk_operate_url; type 3 starts an intent that has the URL as its data.
        bridge.openUrl("{\"type\":1,\"url\":\"http://127.0.0.1/realname.html\"}");
        assertTrue(center.isFinishing());
        Intent page = shadowOf(dialog).getNextStartedActivity();
        assertEquals(DKContainerActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1/realname.html", page.getStringExtra("dk_operate_url"));
        bridge.openUrl("{\"type\":3,\"url\":\"http://127.0.0.1/help.html\"}");
        assertEquals("http://127.0.0.1/help.html", shadowOf(dialog).getNextStartedActivity().getDataString());
    }
}

package com.bridetra.platform.floatview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.ContainerActivity;
import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.baidu.platformsdk.account.coder.AutoLoginToken;
import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.server.Accounts.Account;
import com.baidu.platformsdk.server.PayCommands;
import com.baidu.platformsdk.server.SessionCommands;
import com.baidu.platformsdk.server.StandInServer;
import com.bridetra.platform.DKPlatformInternal;
import com.bridetra.platform.download.DownloadService;
import com.bridetra.platform.kwdownload.DownloadRecord;
import com.bridetra.platform.kwdownload.FileServer;
import com.bridetra.platform.netresponse.UploadResult;
import com.bridetra.platform.permission.GamePermissionActivity;
import com.bridetra.platform.ui.DKContainerActivity;
import com.bridetra.platform.ui.DownloadManagerActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HtmlJavascriptInterfaceTest {
    private static final String PAGE = "http://127.0.0.1/personal_center.html";

    private Activity game;
    /**
     * The controller is kept so that a test can drive the container through pause, stop and
     * destroy, and then check that it unregisters itself.
     */
    private ActivityController<DKContainerActivity> controller;
    private DKContainerActivity container;
    private WebView webView;
    private HtmlJavascriptInterface bridge;
    /**
     * This is the same service instance that binding hands out, so the download test can read its
     * records directly.
     */
    private DownloadService service;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        service = Robolectric.buildService(DownloadService.class).create().get();
        // When the game binds to DownloadService it receives this service's own binder, so the
        // binding connects inside the test process.
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(game, DownloadService.class), service.onBind(null));
        DKPlatformInternal.getInstance().init(game, true);
        // Runs the queued main-looper work, including the service connection callback, before any
        // test uses downloads.
        shadowOf(Looper.getMainLooper()).idle();
        // the game's page opens the SDK page for a URL, as the banner and openUrl do
        DKFloatMessageWindow.getInstance().setContext(game);
        // inWebViewPage does not open the page itself; it starts the container activity, and the
        // next line captures the intent for it.
        DKFloatMessageWindow.getInstance().inWebViewPage(PAGE);
        Intent open = shadowOf(game).getNextStartedActivity();
        controller = Robolectric.buildActivity(DKContainerActivity.class, open).setup();
        container = controller.get();
        webView = (WebView) container.findViewById(ResourceHelper.getId(container, "float_web_view"));
        // The bridge is found by the JavaScript name the page calls, so a change to that name
        // breaks every test here.
        bridge = (HtmlJavascriptInterface) shadowOf(webView).getJavascriptInterface("BaiDuMobileGameJsBridge");
    }

    /**
     * The parameters are Base64 of a 16-byte IV followed by AES/CBC ciphertext with PKCS5 padding,
     * under a fixed 16-character key. The first 16 bytes become the IV and the rest is decrypted
     * as UTF-8 JSON.
     */
    private static String pageDecrypt(String text) throws Exception {
        byte[] all = Base64.getDecoder().decode(text);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("BDPlatformH5Key1".getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(Arrays.copyOf(all, 16)));
        return new String(cipher.doFinal(Arrays.copyOfRange(all, 16, all.length)), StandardCharsets.UTF_8);
    }

    @Test
    public void containerOpensThePageWithItsBridge() throws Exception {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // The container adds its own marker to the end of the WebView's default user agent.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" BaiduMgame/4.4.4"));
        assertSame(container, DKPlatformInternal.getInstance().getControllerManager().getUIController());

        JSONObject params = new JSONObject(pageDecrypt(bridge.getPublicParameter()));
        assertEquals(game.getPackageName(), params.getString("PackageName"));
        assertTrue(params.getBoolean("Horizontal"));
        assertTrue(bridge.isHorizontalScreen());
        // the reply to a picture upload reaches this page, which has no upload callback
        UploadResult reply = new UploadResult();
        reply.setErrorString("{\"ResultCode\":0}");
        // Delivers the reply to command 105 to a page that has no upload callback. The test only
        // requires that this does not throw.
        container.onNetResponse(105, reply, 0);

        // Closing only finishes the activity. The controller must still run destroy before the UI
        // controller is cleared.
        bridge.closeFloatView();
        assertTrue(container.isFinishing());
        controller.pause().stop().destroy();
        assertNull(DKPlatformInternal.getInstance().getControllerManager().getUIController());
    }

    @Test
    public void pageHandlersCopyToastAndShowProgress() {
        bridge.copy("邀请码 A1B2");
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 A1B2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // toast is posted to the main thread, so the looper is idled before the latest toast's
        // text is read.
        bridge.toast("领取成功");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
        // showToast uses a custom view whose root is the TextView holding the message.
        bridge.showToast("已复制");
        TextView toastText = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals("已复制", toastText.getText().toString());
        // An empty package name ends in an error toast and starts no app.
        bridge.launchApp("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("包名错误，请重试", ShadowToast.getTextOfLatestToast());

        bridge.showProgressView("正在提交");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("正在提交", ((TextView) progress.findViewById(
                ResourceHelper.getId(container, "tv_progress_small_title"))).getText().toString());
        bridge.closeProgressView();
        assertFalse(progress.isShowing());

        // A failed session opens a dialog in the container.
        bridge.sessionFailedCallBack();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void openUrlByType() {
        // With an empty URL, type 0 ends in a toast instead of a started activity.
        bridge.openUrl("{\"type\":0,\"url\":\"\"}");
        assertEquals("请安装QQ客户端", ShadowToast.getTextOfLatestToast());

        bridge.openUrl("{\"type\":1,\"url\":\"http://127.0.0.1/gift.html\"}");
        Intent page = shadowOf(container).getNextStartedActivity();
        assertEquals(DKContainerActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(10001, page.getIntExtra("function_code", 0));
        assertEquals("http://127.0.0.1/gift.html", page.getStringExtra("dk_operate_url"));

        // Types 2 and 3 both start an ACTION_VIEW intent for the URL. Type 1 instead opens it in
        // another container with function code 10001.
        bridge.openUrl("{\"type\":2,\"url\":\"http://127.0.0.1/news.html\"}");
        Intent view = shadowOf(container).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/news.html", view.getDataString());
        bridge.openUrl("{\"type\":3,\"url\":\"http://127.0.0.1/forum.html\"}");
        assertEquals("http://127.0.0.1/forum.html", shadowOf(container).getNextStartedActivity().getDataString());

        bridge.openUrl("not json");
        bridge.openUrl("{\"type\":9,\"url\":\"http://127.0.0.1/x\"}");
        assertNull(shadowOf(container).getNextStartedActivity());
    }

    /** Waits for the download threads, handing their messages to the page meanwhile. */
    private static void waitUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadAsksForPermissionsAndMobileDataThenFollowsTheGame() throws Exception {
        // The file is 300 KB. With the gate set, the server sends only the first 50 KB of any
        // range starting past 0 until the gate opens.
        FileServer server = new FileServer(300 * 1024);
        server.gate = new CountDownLatch(1);
        String url = server.url("/game.apk");
        try {
            // State 0 means no record exists for this package and URL yet.
            assertEquals(0, bridge.getAppState("com.example.game", 3, "示例", url));
            // Without the runtime permissions, the download opens the game permission screen
            // instead of starting.
            bridge.downloadGame("com.example.game", "示例", "3", null, url, "", "1000");
            assertEquals(GamePermissionActivity.class.getName(),
                    shadowOf(container).getNextStartedActivity().getComponent().getClassName());

            shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            // With the permissions granted, startDownload asks through a dialog before starting.
            // The negative button closes it, and the download count stays 0.
            bridge.startDownload("com.example.game", "示例", 3, null, url, "");
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ask.isShowing());
            assertEquals(0, bridge.getDownLoadNum());

            // This time the positive button lets the download start, and its record in the service
            // can be looked up by URL.
            bridge.startDownload("com.example.game", "示例", 3, null, url, "");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DownloadRecord record = service.getDownloadRecordByDownloadUrl(url);
            // the page hears it is downloading; the first range is in, the second stalls after 32 KB: 44%
            waitUntil(() -> record.getDownloadedLength() == 132 * 1024 && shadowOf(webView).getLastLoadedUrl()
                    .matches("javascript:checkProgress\\('com.example.game',\\d+,2\\)"));
            assertEquals(2, bridge.getAppState("com.example.game", 3, "示例", url));
            assertEquals(44, bridge.checkInitProgress("com.example.game", url));
            assertEquals(1, bridge.getDownLoadNum());
            // Opening the download manager starts its own activity from the container.
            bridge.enterDownLoadManager();
            assertEquals(DownloadManagerActivity.class.getName(),
                    shadowOf(container).getNextStartedActivity().getComponent().getClassName());

            // Opening the gate lets the stalled range finish. The page then receives progress 100
            // with state 3, and getAppState reports 3 as well.
            server.gate.countDown();
            waitUntil(() -> "javascript:checkProgress('com.example.game',100,3)".equals(
                    shadowOf(webView).getLastLoadedUrl()));
            assertEquals(3, bridge.getAppState("com.example.game", 3, "示例", url));
            // The installer intent carries the APK MIME type, and its data path is the record's
            // destination file.
            bridge.installApk(url);
            Intent installer = shadowOf(container).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertEquals(record.getFileDestPath(), installer.getData().getPath());
        } finally {
            // The server is stopped even when an assertion fails, so its threads and port do not
            // outlive the test.
            server.stop();
        }
    }

    @Test
    public void changeAccountClosesThePageAndTellsTheGame() {
        // A one-element array lets the lambda record the result code it is given.
        final int[] code = {0};
        // changeAccount finishes the container and runs the passport context's change-account
        // callback with code 2005.
        BDPlatformPassportContext.getInstance().setChangeAccountCallback((resultCode, desc, data) -> code[0] = resultCode);
        bridge.changeAccount();
        assertTrue(container.isFinishing());
        assertEquals(2005, code[0]);
    }

    /** The title of the container screen the last handler opened. */
    private String openedTitle() {
        Intent intent = shadowOf(game.getApplication()).getNextStartedActivity();
        ContainerActivity screen = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        return ((TextView) screen.findViewById(ResourceHelper.getId(screen, "txtTitle"))).getText().toString();
    }

    @Test
    public void accountHandlersOpenTheUsersScreens() throws Exception {
        // A local protocol server that answers the session and pay commands. The static protocol
        // settings are pointed at it so that the SDK's requests go there.
        StandInServer server = new StandInServer();
        server.start();
        try {
            SessionCommands.install(server);
            PayCommands pay = PayCommands.install(server);
            ProtocolConfig.payUrl = server.getUrl();
            ProtocolConfig.appId = "1001";
            // A guest account is created and signed in on the server. Its id, login sign and
            // access token are then built into the login user that the passport context treats as
            // current.
            Account account = server.getAccounts().create(0, "guest_h11", true);
            server.getAccounts().signIn(account);
            AutoLoginToken token = new AutoLoginToken();
            token.setAccountType(0);
            token.setAccountId(account.id);
            token.setLoginSign(account.loginSign);
            LoginUser user = new LoginUser();
            user.setAutoLoginToken(token);
            user.setUserName("guest_h11");
            user.setGuest(true);
            user.setAccessToken(account.accessToken);
            BDPlatformPassportContext.getInstance().updateNewLoginUser(game, user);
            // the guest bought 60元宝 from the balance
            pay.setBalance(account.id, 600);
            HttpURLConnection post = (HttpURLConnection) new URL(server.getUrl()).openConnection();
            post.setDoOutput(true);
            post.getOutputStream().write(("{\"CommandID\":350,\"RequestType\":4,\"AppID\":\"1001\",\"Content\":"
                    + "{\"AccessToken\":\"" + account.accessToken + "\",\"Amount\":\"6.00\",\"PayAmount\":\"6.00\","
                    + "\"ProductName\":\"60元宝\"}}").getBytes(StandardCharsets.UTF_8));
            assertEquals(200, post.getResponseCode());

            bridge.modifyPassword();
            assertEquals("修改密码", openedTitle());
            // This guest has no bound phone number, so hasBindPhoneNum is false.
            assertFalse(bridge.hasBindPhoneNum());
            bridge.bindPhoneNumber();
            assertEquals("绑定手机", openedTitle());
            // Only the class of the started screen is checked here, not its title.
            bridge.guestToFullMember();
            assertEquals(ContainerActivity.class.getName(),
                    shadowOf(game.getApplication()).getNextStartedActivity().getComponent().getClassName());

            // The history screen loads orders in the background, so the test waits until the list
            // has a row. The row text begins with the product name and amount.
            bridge.getRechargeHistory();
            Intent intent = shadowOf(game.getApplication()).getNextStartedActivity();
            ContainerActivity history = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
            LinearLayout orders = (LinearLayout) history.findViewById(
                    ResourceHelper.getId(history, "dk_recharge_history_list"));
            waitUntil(() -> orders.getChildCount() == 1);
            assertTrue(((TextView) orders.getChildAt(0)).getText().toString().startsWith("60元宝  6.00元"));
        } finally {
            server.stop();
            // Re-initialising the passport context resets it from the game context, so the
            // signed-in guest does not leak into later tests.
            BDPlatformPassportContext.getInstance().init(game);
        }
    }
}

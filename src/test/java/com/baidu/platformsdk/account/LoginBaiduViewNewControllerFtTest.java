package com.baidu.platformsdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.platformsdk.ContainerActivity;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.SapiWebActivityNew;
import com.baidu.platformsdk.account.download.LoginDownloadManager;
import com.baidu.platformsdk.protocol.ProtocolClient;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.protocol.ProtocolRequest;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.server.AccountCommands;
import com.baidu.platformsdk.server.LoginCommands;
import com.baidu.platformsdk.server.SessionCommands;
import com.baidu.platformsdk.server.StandInServer;
import com.baidu.sapi2.SapiAccountManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The login hub shown in the container, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginBaiduViewNewControllerFtTest
{
    private final List<Object[]> results = new ArrayList<Object[]>();
    private Application app;
    private StandInServer server;
    private SessionCommands session;
    private LoginCommands login;
    private ContainerActivity activity;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer();
        server.start();
        session = SessionCommands.install(server);
        AccountCommands.install(server);
        login = LoginCommands.install(server);
        ProtocolConfig.accountUrl = server.getUrl();
        ProtocolConfig.appId = "1001";
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void switchesBetweenPhonePageAndLoginList() throws Exception
    {
        session.setLoginSetting("LoginType", "1,3");
        session.setLoginSetting("OtherLoginType", "2");
        openHub("0");
        assertEquals("手机号登录", text("txtTitle"));
        assertNotNull(view("edtPhone"));

        click("txtOtherLogin");
        assertEquals("登录", text("txtTitle"));
        assertEquals(View.VISIBLE, view("txtBaidu").getVisibility());
        assertEquals(View.GONE, view("txtBridetra").getVisibility());
        assertEquals(View.VISIBLE, view("txt91").getVisibility());
        assertEquals(View.GONE, view("txtQq").getVisibility());
        assertEquals(View.VISIBLE, view("txtWeixin").getVisibility());

        // 91 is closed: only a notice
        click("txt91");
        TextView notice = (TextView) ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getId(app, "txtContent"));
        assertEquals("91账号登录已停止，请使用其他方式登录", notice.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        click("txtPhoneLogin");
        assertEquals("手机号登录", text("txtTitle"));

        // the other look opens on the list; a Bridetra login needs its name
        session.setLoginSetting("LoginType", "2");
        session.setLoginSetting("OtherLoginType", "0");
        openHub("1");
        assertEquals("登录", text("txtTitle"));
        assertEquals(View.VISIBLE, view("txtBridetra").getVisibility());
        assertEquals(View.GONE, view("ll_thirdparty_login").getVisibility());
        click("txtBridetra");
        assertEquals("账号登录", text("txtTitle"));
        click("btnLogin");
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }

    @Test
    public void guestLoginFromTheList() throws Exception
    {
        openHub("1");
        click("txtGuestLogin");
        waitFor(() -> !results.isEmpty());
        assertEquals(0, results.get(0)[0]);
        assertEquals("登录成功", results.get(0)[1]);
        assertTrue(activity.isFinishing());
        assertTrue(BDPlatformPassportContext.getInstance().getLoginUser().isGuest());
    }

    @Test
    public void baiduLoginThroughThePassportPage() throws Exception
    {
        SapiAccountManager.getInstance().getAccountService().register("baidu_h7", "secret1");
        session.setLoginSetting("LoginType", "1");
        openHub("1");
        click("txtBaidu");

        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(SapiWebActivityNew.class.getName(), page.getComponent().getClassName());
        SapiWebActivityNew web = Robolectric.buildActivity(SapiWebActivityNew.class, page).setup().get();
        View root = web.findViewById(android.R.id.content);
        ((EditText) root.findViewWithTag("name")).setText("baidu_h7");
        ((EditText) root.findViewWithTag("password")).setText("secret1");
        root.findViewWithTag("submit").performClick();

        waitFor(() -> !results.isEmpty());
        assertEquals(0, results.get(0)[0]);
        assertFalse(BDPlatformPassportContext.getInstance().getLoginUser().isGuest());
        assertEquals("baidu_h7", BDPlatformPassportContext.getInstance().getLoginUser().getAccountName());
    }

    @Test
    public void smsCodePhoneLoginAndItsErrors() throws Exception
    {
        openHub("0");
        click("btnGetVerifycode");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        final String phone = "13800001111";
        ((EditText) view("edtPhone")).setText(phone);
        click("btnGetVerifycode");
        waitFor(() -> login.getSentSms(phone) != null && "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        Button getCode = (Button) view("btnGetVerifycode");
        assertFalse(getCode.isEnabled());
        assertEquals("60秒后重新获取", getCode.getText().toString());

        click("btnLogin");
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        ((EditText) view("edtVerifycode")).setText("000000");
        click("btnLogin");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(results.isEmpty());

        ((EditText) view("edtVerifycode")).setText(login.getSentSms(phone));
        click("btnLogin");
        waitFor(() -> !results.isEmpty());
        assertEquals(0, results.get(0)[0]);
        assertEquals(phone, BDPlatformPassportContext.getInstance().getLoginUser().getAccountName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wankeLoginWithoutTheAppDownloadsIt() throws Exception
    {
        new File(LoginDownloadManager.getWkSavePath()).delete();
        final byte[] apk = new byte[50000];
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        files.createContext("/wk.apk", exchange ->
        {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        files.start();
        try
        {
            String base = "http://127.0.0.1:" + files.getAddress().getPort();
            session.setLoginSetting("OtherLoginType", "3");
            session.setLoginSetting("WkDownloadUrl", base + "/missing.apk");
            openHub("1");
            click("txtWanke");
            waitFor(() -> "下载失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, view("tv_progress").getVisibility());

            // back to the list, and again with a file that is there
            activity.onBackPressed();
            assertEquals(View.VISIBLE, view("txtWanke").getVisibility());
            session.setLoginSetting("WkDownloadUrl", base + "/wk.apk");
            openHub("1");
            click("txtWanke");
            waitFor(() -> "下载完成".equals(text("tv_hint")));
            assertEquals("100%", text("tv_progress"));
            assertEquals(apk.length, new File(LoginDownloadManager.getWkSavePath()).length());
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());

            // the saved APK is offered again without a download
            activity.onBackPressed();
            click("txtWanke");
            assertEquals("下载完成", text("tv_hint"));
            assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        }
        finally
        {
            files.stop(0);
        }
    }

    /**
     * Shakes hands with the server for the login settings, as the start does, and opens the hub.
     */
    private void openHub(String defaultPage) throws Exception
    {
        session.setLoginSetting("DefaultLoginPage", defaultPage);
        ProtocolContext.getInstance().clearSession();
        ProtocolRequest handshake = ProtocolRequest.create(app, false);
        ProtocolClient.newInstance().execute(handshake, null);
        assertEquals(0, handshake.getResultCode());

        ContainerActivity.start(app, manager -> new LoginBaiduViewNewControllerFt(manager), null,
                new ICallback<Object>()
                {
                    @Override
                    public void onCallback(int resultCode, String resultDesc, Object data)
                    {
                        results.add(new Object[] {resultCode, resultDesc});
                    }
                });
        Intent intent = shadowOf(app).getNextStartedActivity();
        activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    }

    private View view(String id)
    {
        return activity.findViewById(ResourceHelper.getId(app, id));
    }

    private String text(String id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(String id)
    {
        assertTrue(id, view(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the server's answer arrive on the main looper; the looper's clock goes on meanwhile.
     */
    private void waitFor(Callable<Boolean> done) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call())
            {
                return;
            }
            if (System.currentTimeMillis() > end)
            {
                fail("no answer; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(20);
        }
    }
}

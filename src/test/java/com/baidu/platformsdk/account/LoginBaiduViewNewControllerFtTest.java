/*
 * Drives the login screens opened in ContainerActivity against the server run by StandInSetup.
 * That server's session settings choose the default page and which login types are shown. Each
 * test sets those settings, and open then performs a new handshake so the screen sees them. open
 * starts the container with a callback that appends the code and description to results. Views are
 * reached through StandInSetup's view, text, click and type helpers, and server work is awaited
 * with waitFor. The download case serves an APK from a local HttpServer.
 */
package com.baidu.platformsdk.account;

import static com.baidu.platformsdk.server.StandInSetup.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.platformsdk.ContainerActivity;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.account.download.LoginDownloadManager;
import com.baidu.platformsdk.protocol.ProtocolClient;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.protocol.ProtocolRequest;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.server.StandInSetup;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The login hub shown in the container, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginBaiduViewNewControllerFtTest
{
    @Rule
    public final StandInSetup s = new StandInSetup();
    /**
     * Each entry is {resultCode, resultDesc} from the container callback. An empty list means the
     * screen has reported no result.
     */
    private final List<Object[]> results = new ArrayList<Object[]>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void switchesBetweenPhonePageAndLoginList() throws Exception
    {
        // LoginType "1,3" and OtherLoginType "2" decide which list entries are visible. The
        // assertions below expect txtBaidu, txt91 and txtWeixin to be shown and txtBridetra and
        // txtQq to be hidden.
        s.session.setLoginSetting("LoginType", "1,3");
        s.session.setLoginSetting("OtherLoginType", "2");
        // Default page "0" opens on the phone page and "1" opens on the login list, as the titles
        // checked after each openHub show.
        openHub("0");
        assertEquals("手机号登录", s.text("txtTitle"));
        assertNotNull(s.view("edtPhone"));

        s.click("txtOtherLogin");
        assertEquals("登录", s.text("txtTitle"));
        assertEquals(View.VISIBLE, s.view("txtBaidu").getVisibility());
        assertEquals(View.GONE, s.view("txtBridetra").getVisibility());
        assertEquals(View.VISIBLE, s.view("txt91").getVisibility());
        assertEquals(View.GONE, s.view("txtQq").getVisibility());
        assertEquals(View.VISIBLE, s.view("txtWeixin").getVisibility());

        // 91 is closed: only a notice
        s.click("txt91");
        // The notice dialog holds its message in txtContent. It is dismissed afterwards so the
        // next clicks reach the screen again.
        TextView notice = (TextView) ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getId(app, "txtContent"));
        assertEquals("91账号登录已停止，请使用其他方式登录", notice.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        s.click("txtPhoneLogin");
        assertEquals("手机号登录", s.text("txtTitle"));

        // the other look opens on the list; a Bridetra login needs its name
        s.session.setLoginSetting("LoginType", "2");
        s.session.setLoginSetting("OtherLoginType", "0");
        openHub("1");
        assertEquals("登录", s.text("txtTitle"));
        assertEquals(View.VISIBLE, s.view("txtBridetra").getVisibility());
        assertEquals(View.GONE, s.view("ll_thirdparty_login").getVisibility());
        s.click("txtBridetra");
        assertEquals("账号登录", s.text("txtTitle"));
        // With an empty account field, the login button only shows a toast. results stays empty,
        // so nothing reached the callback.
        s.click("btnLogin");
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }

    @Test
    public void smsCodePhoneLoginAndItsErrors() throws Exception
    {
        openHub("0");
        // Clicking before a phone number is typed only shows a toast and sends no code.
        s.click("btnGetVerifycode");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        final String phone = "13800001111";
        s.type("edtPhone", phone);
        s.click("btnGetVerifycode");
        // Waits until the server has a code recorded for this phone and the toast confirms it. The
        // button is then disabled and shows a 60-second countdown.
        waitFor(() -> s.accounts.getSentCode(phone) != null && "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        Button getCode = (Button) s.view("btnGetVerifycode");
        assertFalse(getCode.isEnabled());
        assertEquals("60秒后重新获取", getCode.getText().toString());

        s.click("btnLogin");
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        // "000000" is not the code that was sent, so the server's error comes back as a toast and
        // no result is reported.
        s.type("edtVerifycode", "000000");
        s.click("btnLogin");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(results.isEmpty());

        // Takes the real code from the server's record, so the login succeeds. The expected
        // results are code 0, the phone as the account name, the id the server gave the new type 1
        // account as the uid, and a saved passport.
        s.type("edtVerifycode", s.accounts.getSentCode(phone));
        s.click("btnLogin");
        waitFor(() -> !results.isEmpty());
        assertEquals(0, results.get(0)[0]);
        LoginUser user = BDPlatformPassportContext.getInstance().getLoginUser();
        assertEquals(phone, user.getAccountName());
        assertEquals(s.accounts.findByName(1, phone).id, user.getUid());
        assertNotNull(BDPlatformPassportContext.getInstance().getPassport(app, user.getAutoLoginToken()));
        assertTrue(s.screen.isFinishing());
    }

    @Test
    public void wankeLoginWithoutTheAppDownloadsIt() throws Exception
    {
        // Deletes any APK left by an earlier run so the first attempt has to download.
        new File(LoginDownloadManager.getWkSavePath()).delete();
        final byte[] apk = new byte[50000];
        // Binding to port 0 on the loopback address lets the system pick a free port, which
        // getAddress reads back. Only /wk.apk is served, so /missing.apk fails.
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        files.createContext("/wk.apk", exchange ->
        {
            // Sends the 50000 zero bytes with that exact length so the saved file's size can be
            // compared after the download.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        files.start();
        try
        {
            String base = "http://127.0.0.1:" + files.getAddress().getPort();
            s.session.setLoginSetting("OtherLoginType", "3");
            s.session.setLoginSetting("WkDownloadUrl", base + "/missing.apk");
            openHub("1");
            s.click("txtWanke");
            waitFor(() -> "下载失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, s.view("tv_progress").getVisibility());

            // back to the list, and again with a file that is there
            s.screen.onBackPressed();
            assertEquals(View.VISIBLE, s.view("txtWanke").getVisibility());
            s.session.setLoginSetting("WkDownloadUrl", base + "/wk.apk");
            openHub("1");
            s.click("txtWanke");
            // The download counts as done when tv_hint shows the finished text. At that point the
            // file must hold all 50000 bytes, and an ACTION_VIEW intent with the package-archive
            // type must have been started to install it.
            waitFor(() -> "下载完成".equals(s.text("tv_hint")));
            assertEquals("100%", s.text("tv_progress"));
            assertEquals(apk.length, new File(LoginDownloadManager.getWkSavePath()).length());
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());

            // the saved APK is offered again without a download
            s.screen.onBackPressed();
            // There is no waitFor here because the APK is already saved, so the finished hint and
            // the install intent are expected at once.
            s.click("txtWanke");
            assertEquals("下载完成", s.text("tv_hint"));
            assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        }
        finally
        {
            // Stopped in finally so the port is released even when an assertion fails.
            files.stop(0);
        }
    }

    @Test
    public void dkScreenOffersTheBridetraTabWhenTheServerOpensIt() throws Exception
    {
        // This type 1 account with password "secret" is the one the login at the end of the test
        // uses.
        s.accounts.create(1, "carol", false).password = "secret";
        s.session.setLoginSetting("LoginType", "1");
        open(manager -> new LoginDKViewController(manager));
        // With LoginType "1" the pager has a single page. Adding type 2 gives it a second page.
        assertEquals(1, ((ViewPager) s.view("vpView")).getAdapter().getCount());

        s.session.setLoginSetting("LoginType", "1,2");
        open(manager -> new LoginDKViewController(manager));
        assertEquals(2, ((ViewPager) s.view("vpView")).getAdapter().getCount());
        s.type("edtAccount", "carol");
        s.type("edtPassword", "secret");
        // the Baidu page has a button of the same id
        View page = s.view("edtAccount");
        // Climbs from the account field up to the pager's direct child, which is the page holding
        // that field. The btnLogin found next therefore belongs to this page and not to the other
        // page's button with the same id.
        while (page.getParent() != s.view("vpView"))
        {
            page = (View) page.getParent();
        }
        page.findViewById(ResourceHelper.getId(app, "btnLogin")).performClick();
        waitFor(() -> !results.isEmpty());
        assertEquals(0, results.get(0)[0]);
        assertEquals("carol", BDPlatformPassportContext.getInstance().getLoginUser().getAccountName());
    }

    private void openHub(String defaultPage) throws Exception
    {
        s.session.setLoginSetting("DefaultLoginPage", defaultPage);
        open(manager -> new LoginBaiduViewNewControllerFt(manager));
    }

    /**
     * Shakes hands with the server for the login settings, as the start does, and opens the screen.
     */
    private void open(ContainerActivity.ScreenFactory screen) throws Exception
    {
        // Clears the session so the request built next is a new handshake that picks up the
        // settings just changed. A result code other than 0 fails the test before the screen
        // opens.
        ProtocolContext.getInstance().clearSession();
        ProtocolRequest handshake = ProtocolRequest.create(app, false);
        ProtocolClient.newInstance().execute(handshake, null);
        assertEquals(0, handshake.getResultCode());

        ContainerActivity.start(app, screen, null,
                new ICallback<Object>()
                {
                    @Override
                    public void onCallback(int resultCode, String resultDesc, Object data)
                    {
                        results.add(new Object[] {resultCode, resultDesc});
                    }
                });
        s.attach(app);
    }
}

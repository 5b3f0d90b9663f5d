package com.baidu.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.platformsdk.ContainerActivity;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.SapiWebActivityNew;
import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.protocol.ProtocolManager;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.server.AccountCommands;
import com.baidu.platformsdk.server.AccountManageCommands;
import com.baidu.platformsdk.server.Accounts;
import com.baidu.platformsdk.server.LoginCommands;
import com.baidu.platformsdk.server.OAuthProviders;
import com.baidu.platformsdk.server.SessionCommands;
import com.baidu.platformsdk.server.StandInServer;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.synelia.doudizhu.AppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The login jobs as a game starts them: BDGameSDK.init and login, then the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class BDGameSDKTest
{
    private Application app;
    private StandInServer server;
    private LoginCommands loginCommands;
    private AccountManageCommands manage;
    private Activity game;
    private Integer resultCode;
    private Activity screen;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer();
        server.start();
        SessionCommands.install(server);
        AccountCommands.install(server);
        loginCommands = LoginCommands.install(server);
        manage = AccountManageCommands.install(server);
        ProtocolManager.release(app);
        BDGameSDK.init(app, "1001", server.getUrl());
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void guestLoginIsSavedAndLogsInByItselfNextTime()
    {
        login();
        click("txtOtherLogin");
        click("txtGuestLogin");
        waitForResult();
        assertEquals(Integer.valueOf(0), resultCode);
        LoginUser guest = BDPlatformPassportContext.getInstance().getLoginUser();
        assertTrue(guest.isGuest());

        // next time the saved guest logs in on the auto-login screen, without a tap
        login();
        assertEquals(screen.getString(ResourceHelper.getStringId(app, "bdp_account_autologin_type_guest")),
                text("txt_login_type"));
        waitForResult();
        assertEquals(Integer.valueOf(0), resultCode);
        LoginUser again = BDPlatformPassportContext.getInstance().getLoginUser();
        assertEquals(guest.getUid(), again.getUid());
        assertEquals(guest.getAccountName(), again.getAccountName());
    }

    @Test
    public void passportLoginWithNameAndPassword() throws Exception
    {
        register("alice", "secret");
        login();
        click("txtOtherLogin");
        click("txtBaidu");
        Activity page = open(shadowOf(screen).getNextStartedActivity());
        // a wrong password stays on the page with the passport's message
        submit(page, "alice", "wrong");
        assertEquals("账号或密码错误", ((TextView) page.getWindow().getDecorView().findViewWithTag("error")).getText());
        submit(page, "alice", "secret");
        waitForResult();
        assertEquals(Integer.valueOf(0), resultCode);
        LoginUser user = BDPlatformPassportContext.getInstance().getLoginUser();
        assertEquals("alice", user.getAccountName());
        assertEquals(0, user.getUidType().getValue());

        // the saved Baidu account logs in by itself in a new process, which has no passport session
        java.lang.reflect.Method setSession = SapiAccountManager.class.getDeclaredMethod("setSession", SapiAccount.class);
        setSession.setAccessible(true);
        setSession.invoke(SapiAccountManager.getInstance(), (SapiAccount) null);
        login();
        waitForResult();
        assertEquals(Integer.valueOf(0), resultCode);
        assertEquals(user.getUid(), BDPlatformPassportContext.getInstance().getLoginUser().getUid());
        assertEquals("alice", BDPlatformPassportContext.getInstance().getLoginUser().getAccountName());
    }

    @Test
    public void smsCodePhoneLoginAndItsErrors()
    {
        login();
        click("btnGetVerifycode");
        assertEquals(screen.getString(ResourceHelper.getStringId(app, "bdp_error_empty_phone_no")),
                ShadowToast.getTextOfLatestToast());

        type("edtPhone", "13800000001");
        click("btnGetVerifycode");
        waitFor(() -> loginCommands.getSentSms("13800000001") != null);
        type("edtVerifycode", "000000");
        click("btnLogin");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        type("edtVerifycode", loginCommands.getSentSms("13800000001"));
        click("btnLogin");
        waitForResult();
        assertEquals(Integer.valueOf(0), resultCode);
        assertEquals("13800000001", BDPlatformPassportContext.getInstance().getLoginUser().getAccountName());
    }

    @Test
    public void forbiddenAccountGetsTheNoticeAndStaysOnTheLogin()
    {
        register("bob", "secret");
        login();
        click("txtOtherLogin");
        click("txtBaidu");
        submit(open(shadowOf(screen).getNextStartedActivity()), "bob", "secret");
        waitForResult();
        String uid = BDPlatformPassportContext.getInstance().getLoginUser().getUid();
        loginCommands.forbid(uid);

        // the saved account's auto-login gets the notice, then the login page
        login();
        forbiddenNotice();
        click("txtOtherLogin");
        click("txtBaidu");
        submit(open(shadowOf(screen).getNextStartedActivity()), "bob", "secret");
        forbiddenNotice();
        assertNull(resultCode);
        assertFalse(screen.isFinishing());
    }

    private void forbiddenNotice()
    {
        int content = ResourceHelper.getId(app, "txtContent");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(content) != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("该账号已被封禁，请联系客服", ((TextView) notice.findViewById(content)).getText().toString());
        notice.findViewById(ResourceHelper.getId(app, "btnA")).performClick();
        idle();
        assertFalse(notice.isShowing());
    }

    @Test
    public void qqWeixinAndKkLogInAndOfferTheLinkToBaidu() throws Exception
    {
        install("com.baidu.platformsdk.wxpay", 1);
        install("com.tencent.mobileqq", 1);
        install("com.tencent.mm", 1);
        install("com.kk.bridetra", 2);
        Accounts accounts = server.getAccounts();
        String[][] logins = {{"txtQq", OAuthProviders.QQ}, {"txtWeixin", OAuthProviders.WEIXIN},
                {"txtWanke", OAuthProviders.KK}};
        for (String[] way : logins)
        {
            login();
            click("txtOtherLogin");
            click(way[0]);
            waitFor(() -> signedIn(accounts, way[1]));
            // the link screen sends a code with the login's link token
            waitFor(() -> view("edtAccount") != null);
            String email = way[1] + "@example.com";
            type("edtAccount", email);
            click("btnGetVerifycode");
            waitFor(() -> manage.getSentCode(email) != null);
        }
    }

    @Test
    public void logoutDropsTheTokenAndTheNextLoginAsks()
    {
        login();
        click("txtOtherLogin");
        click("txtGuestLogin");
        waitForResult();
        Accounts.Account account = server.getAccounts().find(BDPlatformPassportContext.getInstance().getLoginUser().getUid());
        assertNotNull(account.accessToken);

        BDGameSDK.logout(game);
        waitFor(() -> account.accessToken == null);
        assertNull(BDPlatformPassportContext.getInstance().getLoginUser());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(-1003, broadcast.getIntExtra("result_code", 0));

        login();
        assertNotNull(view("txtOtherLogin"));
    }

    private boolean signedIn(Accounts accounts, String provider)
    {
        Accounts.Account account = accounts.findByName(4, OAuthProviders.getSignedInUser(provider));
        return account != null && account.accessToken != null;
    }

    /** The game calls login; the container it opens becomes the screen. */
    private void login()
    {
        resultCode = null;
        BDGameSDK.login(game, new ICallback<Void>()
        {
            @Override
            public void onCallback(int code, String desc, Void data)
            {
                resultCode = code;
            }
        });
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        screen = open(shadowOf(game).getNextStartedActivity());
        idle();
    }

    private void register(String name, String password)
    {
        SapiWebActivityNew.show(game, SapiWebActivityNew.MODE_REGISTER, (code, msg, data) -> { });
        submit(open(shadowOf(game).getNextStartedActivity()), name, password);
    }

    private void submit(Activity page, String name, String password)
    {
        View root = page.getWindow().getDecorView();
        ((EditText) root.findViewWithTag("name")).setText(name);
        ((EditText) root.findViewWithTag("password")).setText(password);
        root.findViewWithTag("submit").performClick();
        idle();
    }

    private Activity open(Intent intent)
    {
        Class<? extends Activity> type = intent.getComponent().getClassName().equals(ContainerActivity.class.getName())
                ? ContainerActivity.class : SapiWebActivityNew.class;
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void install(String packageName, int versionCode)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private View view(String id)
    {
        return screen.findViewById(ResourceHelper.getId(app, id));
    }

    private String text(String id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(String id)
    {
        view(id).performClick();
        idle();
    }

    private void type(String id, String text)
    {
        ((EditText) view(id)).setText(text);
    }

    private void waitForResult()
    {
        waitFor(() -> resultCode != null);
    }

    private void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the workers and the main looper (and its clock) run until the condition holds. */
    private void waitFor(java.util.function.BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }
}

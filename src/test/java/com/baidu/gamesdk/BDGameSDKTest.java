/*
 * Robolectric tests that drive the SDK's login flow the way a game does. setUp initializes the SDK
 * against the rule's local server and builds the game activity. Each test calls login, which
 * starts the login container and attaches it as the current screen. Tests then tap views by
 * resource name, type into fields, and wait on the server's account records or the login
 * callback's result code. The covered paths are guest, passport name and password, forbidden
 * accounts, OAuth logins with linking, phone codes and logout.
 */
package com.baidu.gamesdk;

import static com.baidu.platformsdk.server.StandInSetup.idle;
import static com.baidu.platformsdk.server.StandInSetup.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.SapiWebActivityNew;
import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.server.Accounts;
import com.baidu.platformsdk.server.OAuthProviders;
import com.baidu.platformsdk.server.StandInSetup;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.synelia.doudizhu.AppActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The login jobs as a game starts them: BDGameSDK.init and login, then the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class BDGameSDKTest
{
    /**
     * The rule owns the server, the account store and the current screen that click, type, text
     * and view act on.
     */
    @Rule
    public final StandInSetup s = new StandInSetup();
    private Application app;
    private Activity game;
    /**
     * Null until the login callback fires; login resets it so each wait sees only the latest
     * result.
     */
    private Integer resultCode;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // The SDK is initialized with "1001" and the rule's server URL before any activity is
        // built.
        BDGameSDK.init(app, "1001", s.server.getUrl());
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void guestLoginIsSavedAndLogsInByItselfNextTime()
    {
        login();
        s.click("txtOtherLogin");
        s.click("txtGuestLogin");
        waitForResult();
        assertEquals(Integer.valueOf(0), resultCode);
        LoginUser guest = BDPlatformPassportContext.getInstance().getLoginUser();
        assertTrue(guest.isGuest());

        // next time the saved guest logs in on the auto-login screen, without a tap
        login();
        // The label must equal the guest string resource, which shows the saved login type was
        // picked up.
        assertEquals(app.getString(ResourceHelper.getStringId(app, "bdp_account_autologin_type_guest")),
                s.text("txt_login_type"));
        waitForResult();
        assertEquals(Integer.valueOf(0), resultCode);
        LoginUser again = BDPlatformPassportContext.getInstance().getLoginUser();
        // A matching uid and name show the saved guest was reused rather than a new guest created.
        assertEquals(guest.getUid(), again.getUid());
        assertEquals(guest.getAccountName(), again.getAccountName());
    }

    @Test
    public void passportLoginWithNameAndPassword() throws Exception
    {
        register("alice", "secret");
        login();
        s.click("txtOtherLogin");
        s.click("txtBaidu");
        // The passport page is built from the intent the screen just started, because under
        // Robolectric a started activity is only recorded, not built.
        Activity page = page(s.screen);
        // a wrong password stays on the page with the passport's message
        submit(page, "alice", "wrong");
        // The error view is found by its tag on the page's decor view.
        assertEquals("账号或密码错误", ((TextView) page.getWindow().getDecorView().findViewWithTag("error")).getText());
        submit(page, "alice", "secret");
        waitForResult();
        assertEquals(Integer.valueOf(0), resultCode);
        LoginUser user = BDPlatformPassportContext.getInstance().getLoginUser();
        assertEquals("alice", user.getAccountName());
        assertEquals(0, user.getUidType().getValue());

        // the saved Baidu account logs in by itself in a new process, which has no passport session
        java.lang.reflect.Method setSession = SapiAccountManager.class.getDeclaredMethod("setSession", SapiAccount.class);
        // setSession is not public, so it is opened by reflection; clearing it leaves only the
        // SDK's saved account to drive the auto-login.
        setSession.setAccessible(true);
        setSession.invoke(SapiAccountManager.getInstance(), (SapiAccount) null);
        login();
        waitForResult();
        assertEquals(Integer.valueOf(0), resultCode);
        assertEquals(user.getUid(), BDPlatformPassportContext.getInstance().getLoginUser().getUid());
        assertEquals("alice", BDPlatformPassportContext.getInstance().getLoginUser().getAccountName());
    }

    @Test
    public void forbiddenAccountGetsTheNoticeAndStaysOnTheLogin()
    {
        register("bob", "secret");
        login();
        s.click("txtOtherLogin");
        s.click("txtBaidu");
        submit(page(s.screen), "bob", "secret");
        waitForResult();
        String uid = BDPlatformPassportContext.getInstance().getLoginUser().getUid();
        // Forbidding after the first successful login makes both the auto-login and the manual
        // login below hit the notice.
        s.login.forbid(uid);

        // the saved account's auto-login gets the notice, then the login page
        login();
        forbiddenNotice();
        s.click("txtOtherLogin");
        s.click("txtBaidu");
        submit(page(s.screen), "bob", "secret");
        forbiddenNotice();
        // No result code and an unfinished screen show the forbidden account never got a login
        // result.
        assertNull(resultCode);
        assertFalse(s.screen.isFinishing());
    }

    private void forbiddenNotice()
    {
        int content = ResourceHelper.getId(app, "txtContent");
        // The wait requires a showing dialog that contains txtContent, so an unrelated dialog does
        // not satisfy it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(content) != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("该账号已被封禁，请联系客服", ((TextView) notice.findViewById(content)).getText().toString());
        // only its button closes it
        notice.onBackPressed();
        assertTrue(notice.isShowing());
        notice.findViewById(ResourceHelper.getId(app, "btnA")).performClick();
        // idle runs the queued work from the click so the dismissal has happened before the check.
        idle();
        assertFalse(notice.isShowing());
    }

    @Test
    public void qqWeixinAndKkLogInAndOfferTheLinkToBaidu() throws Exception
    {
        // Packages are registered with the shadowed package manager before the loop, so the login
        // screens can see them.
        install("com.baidu.platformsdk.wxpay", 1);
        install("com.tencent.mobileqq", 1);
        install("com.tencent.mm", 1);
        install("com.kk.bridetra", 2);
        String[][] logins = {{"txtQq", OAuthProviders.QQ}, {"txtWeixin", OAuthProviders.WEIXIN},
                {"txtWanke", OAuthProviders.KK}};
        // Each round is a full login, then a link or close, a result check and a logout, so the
        // next round starts logged out.
        for (String[] way : logins)
        {
            login();
            s.click("txtOtherLogin");
            s.click(way[0]);
            waitFor(() -> signedIn(way[1]));
            // the user is logged in before the link screen shows
            waitFor(() -> s.view("edtAccount") != null);
            // The server account is looked up by the provider's signed-in user name.
            String uid = s.accounts.findByName(4, OAuthProviders.getSignedInUser(way[1])).id;
            assertEquals(uid, BDPlatformPassportContext.getInstance().getLoginUser().getUid());
            // For one provider the link screen is closed without linking, while the others go
            // through the full email link.
            if (way[1].equals(OAuthProviders.QQ))
            {
                s.click("imgClose");
            }
            else
            {
                // the link screen sends a code with the login's link token, then links
                String email = way[1] + "@example.com";
                s.type("edtAccount", email);
                s.click("btnGetVerifycode");
                waitFor(() -> s.accounts.getSentCode(email) != null);
                s.type("edtVerifycode", s.accounts.getSentCode(email));
                s.type("edtPassword", "secret");
                s.click("btnOk");
                waitFor(() -> "关联成功".equals(s.text("txtTitle")));
                // Backing out of the success screen ends the flow before the result is awaited.
                s.screen.onBackPressed();
            }
            waitForResult();
            assertEquals(Integer.valueOf(0), resultCode);
            assertEquals(uid, BDPlatformPassportContext.getInstance().getLoginUser().getUid());
            BDGameSDK.logout(game);
            // The round ends only once the server has cleared the token.
            waitFor(() -> s.accounts.find(uid).accessToken == null);
        }
    }

    @Test
    public void savedPhoneAccountLogsInByItselfEachStart()
    {
        login();
        final String phone = "13800002222";
        s.type("edtPhone", phone);
        s.click("btnGetVerifycode");
        waitFor(() -> s.accounts.getSentCode(phone) != null);
        s.type("edtVerifycode", s.accounts.getSentCode(phone));
        s.click("btnLogin");
        waitForResult();
        String uid = BDPlatformPassportContext.getInstance().getLoginUser().getUid();

        // Each of the two rounds drops the local login with logoutUser, then checks that the
        // auto-login brings back the same uid after the link screen is closed.
        for (int start = 0; start < 2; start++)
        {
            BDPlatformPassportContext.getInstance().logoutUser(app);
            login();
            waitFor(() -> s.view("edtAccount") != null);
            s.click("imgClose");
            waitForResult();
            assertEquals(Integer.valueOf(0), resultCode);
            assertEquals(uid, BDPlatformPassportContext.getInstance().getLoginUser().getUid());
        }
    }

    @Test
    public void logoutDropsTheTokenAndTheNextLoginAsks()
    {
        login();
        s.click("txtOtherLogin");
        s.click("txtGuestLogin");
        waitForResult();
        Accounts.Account account = s.accounts.find(BDPlatformPassportContext.getInstance().getLoginUser().getUid());
        assertNotNull(account.accessToken);

        BDGameSDK.logout(game);
        // The test waits because the server clears the token after logout rather than at once.
        waitFor(() -> account.accessToken == null);
        assertNull(BDPlatformPassportContext.getInstance().getLoginUser());

        login();
        // The presence of the other-login entry shows the first login screen is asked for again.
        assertNotNull(s.view("txtOtherLogin"));
    }

    private boolean signedIn(String provider)
    {
        // A provider counts as signed in only when its account exists and holds a token.
        Accounts.Account account = s.accounts.findByName(4, OAuthProviders.getSignedInUser(provider));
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
        // The login container is an activity started by the game; waiting for it before attach
        // makes sure there is a screen to attach.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        s.attach(game);
    }

    private void register(String name, String password)
    {
        // Registration opens the passport page in register mode, and its callback is ignored.
        SapiWebActivityNew.show(game, SapiWebActivityNew.MODE_REGISTER, (code, msg, data) -> { });
        submit(page(game), name, password);
    }

    private void submit(Activity page, String name, String password)
    {
        View root = page.getWindow().getDecorView();
        ((EditText) root.findViewWithTag("name")).setText(name);
        ((EditText) root.findViewWithTag("password")).setText(password);
        root.findViewWithTag("submit").performClick();
        // idle runs queued main-looper work so the submit's outcome is visible when this returns.
        idle();
    }

    /**
     * The passport page the screen or the game just opened.
     */
    private Activity page(Activity from)
    {
        // getNextStartedActivity consumes the recorded intent, so each call takes the next started
        // activity.
        return Robolectric.buildActivity(SapiWebActivityNew.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private void install(String packageName, int versionCode)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void waitForResult()
    {
        // Returns once any callback code arrives, and callers check its value.
        waitFor(() -> resultCode != null);
    }
}

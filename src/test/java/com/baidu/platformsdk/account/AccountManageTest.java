/*
 * Drives the account pages through their real views against a local server provided by the
 * StandInSetup rule. The rule's accounts, session and manage parts let a test seed accounts,
 * settings and e-mails, and read back the codes the server sent. Where a test needs a user, it
 * logs in first through AccountActions, starts a page through the SDK or ContainerActivity, and
 * then works the page with the rule's type, click and view helpers. waitFor blocks until a server
 * answer shows up as a toast, a view or a callback entry, while checks asserted right after a
 * click, with no waitFor, are ones the page makes before any request. results collects the page
 * callback and is cleared each time upgrade or open starts a new page.
 */
package com.baidu.platformsdk.account;

import static com.baidu.platformsdk.server.StandInSetup.idle;
import static com.baidu.platformsdk.server.StandInSetup.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.platformsdk.BDPlatformSDK;
import com.baidu.platformsdk.ContainerActivity;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.SapiWebActivityNew;
import com.baidu.platformsdk.WebActivity;
import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.server.StandInSetup;
import com.baidu.sapi2.SapiAccountManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The account jobs as a game or the SDK's pages start them: guest upgrade, registration, phone
 * binding and change, password change, the SMS sign-up and the link to a Baidu account, against
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManageTest
{
    /**
     * The rule runs the local server for each test and holds the page the helpers act on, which
     * attach sets after a page is started.
     */
    @Rule
    public final StandInSetup s = new StandInSetup();
    /**
     * Code and description of each callback from the page under test; upgrade and open clear it,
     * so index 0 is the first answer of the page opened last.
     */
    private final List<Object[]> results = new ArrayList<Object[]>();
    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // The passport context is initialised before each test, because the tests read the
        // logged-in user and the saved passports from it.
        BDPlatformPassportContext.getInstance().init(app);
    }

    @Test
    public void guestUpgradesByPhone() throws Exception
    {
        // With this login setting the upgrade offers the phone page; the other upgrade test leaves
        // it unset and gets the passport-account page instead.
        s.session.setLoginSetting("UpgradeLoginType", "0");
        loginAsGuest();
        upgrade();
        assertEquals("绑定多酷手机号", s.text("txtTitle"));
        // The page itself rejects an empty phone, and then an empty code, which is why those
        // toasts are asserted without waiting.
        s.click("btnReg");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        final String phone = "13700001111";
        s.type("edtPhone", phone);
        s.click("btnReg");
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        s.click("btnGetVerifycode");
        // A disabled button shows that the code request went out and its countdown began.
        waitFor(() -> !s.view("btnGetVerifycode").isEnabled());
        // the page opened again has its own button, which the closed page's countdown leaves alone
        s.click("imgClose");
        upgrade();
        // One second of looper time would move the old page's countdown; the fresh button still
        // shows its starting label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("获取验证码", s.text("btnGetVerifycode"));
        s.type("edtPhone", phone);
        // The server refuses the wrong code, and results staying empty shows that the page reports
        // no result.
        s.type("edtVerifycode", "000000");
        s.click("btnReg");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(results.isEmpty());

        // another player's phone: the conflict dialog offers that account
        givePhoneToAnotherPlayer("13700002222");
        s.type("edtPhone", "13700002222");
        // newSmsCode issues a valid code for that phone on the server without going through the
        // page's send button.
        s.type("edtVerifycode", s.accounts.newSmsCode("13700002222"));
        s.click("btnReg");
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getId(app, "btnChange")) != null);
        Dialog conflict = ShadowDialog.getLatestDialog();
        assertEquals("该手机号已是其他账号，是否登录该账号？",
                ((TextView) conflict.findViewById(ResourceHelper.getId(app, "txtContent"))).getText().toString());
        // Choosing that account in the dialog ends nothing yet: results stays empty, so no result
        // reaches the game.
        conflict.findViewById(ResourceHelper.getId(app, "btnChange")).performClick();
        assertTrue(results.isEmpty());

        s.type("edtPhone", phone);
        // getSentCode returns the code the server sent for the earlier tap on the send button.
        s.type("edtVerifycode", s.accounts.getSentCode(phone));
        s.click("btnReg");
        waitFor(() -> !results.isEmpty());
        // Code 0 is success: the user is no longer a guest and now has the phone as account name.
        assertEquals(0, results.get(0)[0]);
        LoginUser user = BDPlatformPassportContext.getInstance().getLoginUser();
        assertFalse(user.isGuest());
        assertTrue(user.hasPhoneNum());
        assertEquals(phone, user.getAccountName());

        // the saved account logs in by itself next time
        final List<Object[]> again = new ArrayList<Object[]>();
        // The passport saved by the upgrade is used for an auto-login, which must also answer 0.
        BDPlatformPassport saved = BDPlatformPassportContext.getInstance().getAutoLoginPassport(app);
        AccountActions.autoLogin(app, null, saved.getAutoLoginToken(), (code, desc, data) -> again.add(new Object[] {code}));
        waitFor(() -> !again.isEmpty());
        assertEquals(0, again.get(0)[0]);
    }

    @Test
    public void guestUpgradesByPassportAccountOrMeetsTheConflict() throws Exception
    {
        // the passport account "taken_h9" is already another player's
        SapiAccountManager.getInstance().getAccountService().register("taken_h9", "secret1");
        final List<Object[]> other = new ArrayList<Object[]>();
        // Logging in with the session's bduss links taken_h9 to a game account before the guest
        // appears.
        AccountActions.loginByBduss(app, "taken_h9", SapiAccountManager.getInstance().getSession("bduss"),
                (code, desc, data) -> other.add(new Object[] {code}));
        waitFor(() -> !other.isEmpty());
        loginAsGuest();
        // The guest's uid is kept to check that a successful upgrade keeps it.
        String guestId = BDPlatformPassportContext.getInstance().getLoginUser().getUid();

        upgrade();
        assertEquals("绑定百度账号", s.text("txtTitle"));
        passportLogin("taken_h9", "secret1");
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getId(app, "btnLogin")) != null);
        Dialog conflict = ShadowDialog.getLatestDialog();
        assertEquals("该百度账号已关联其他游戏账号，是否登录该账号？",
                ((TextView) conflict.findViewById(ResourceHelper.getId(app, "txtContent"))).getText().toString());
        // Taking the offered account from the dialog ends the upgrade with code -5002 and leaves
        // the guest logged in.
        conflict.findViewById(ResourceHelper.getId(app, "btnLogin")).performClick();
        idle();
        assertEquals(-5002, results.get(0)[0]);
        assertTrue(BDPlatformPassportContext.getInstance().getLoginUser().isGuest());

        // A passport account that has no game account yet can be bound to the guest.
        SapiAccountManager.getInstance().getAccountService().register("new_h9", "secret2");
        upgrade();
        passportLogin("new_h9", "secret2");
        waitFor(() -> !results.isEmpty());
        assertEquals(0, results.get(0)[0]);
        assertEquals("欢迎您，new_h9，正在为您登录游戏", ShadowToast.getTextOfLatestToast());
        LoginUser user = BDPlatformPassportContext.getInstance().getLoginUser();
        // The upgrade keeps the guest's uid, and the server stores the current passport session's
        // bduss on that account.
        assertEquals(guestId, user.getUid());
        assertFalse(user.isGuest());
        assertEquals(SapiAccountManager.getInstance().getSession("bduss"), s.accounts.find(guestId).bduss);
    }

    @Test
    public void registerByPhone() throws Exception
    {
        // Logging in by phone first gives the server an account for this number, which the
        // register page must refuse further down.
        loginByPhone("13800002222");
        open(manager -> new RegisterBridetraByPhoneViewController(manager));
        // An empty phone is refused by the page, before any request.
        s.click("btnGetVerifycode");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        // a phone with an account cannot register again
        s.type("edtPhone", "13800002222");
        s.click("btnGetVerifycode");
        // The server refuses the existing number, so this toast needs waitFor.
        waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));

        final String phone = "13800003333";
        s.type("edtPhone", phone);
        s.click("btnGetVerifycode");
        waitFor(() -> !s.view("btnGetVerifycode").isEnabled());
        // a second page has its own button, which the first page's countdown leaves alone
        open(manager -> new RegisterBridetraByPhoneViewController(manager));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("获取验证码", s.text("btnGetVerifycode"));
        s.type("edtPhone", phone);
        // Submitting without a code is refused by the page.
        s.click("btnReg");
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        s.type("edtVerifycode", s.accounts.getSentCode(phone));
        s.click("btnReg");
        waitFor(() -> !results.isEmpty());

        assertEquals(0, results.get(0)[0]);
        LoginUser user = BDPlatformPassportContext.getInstance().getLoginUser();
        assertEquals(phone, user.getAccountName());
        // The logged-in uid is the server account found by the new phone as name, and a passport
        // was saved under the user's auto-login token.
        assertEquals(s.accounts.findByName(1, phone).id, user.getUid());
        assertNotNull(BDPlatformPassportContext.getInstance().getPassport(app, user.getAutoLoginToken()));
    }

    @Test
    public void bindPhoneAndItsErrors() throws Exception
    {
        loginAsGuest();
        // A guest starts with no bound phone, so bindPhoneNum opens the binding page, which attach
        // then picks up.
        assertFalse(BDGameSDK.hasBindPhoneNum(app));
        BDGameSDK.bindPhoneNum(app);
        s.attach(app);
        s.click("btnGetVerifycode");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // A seven-digit number fails the format check; the send button stays enabled because no
        // countdown starts after a failure.
        s.type("edtPhoneNo", "1380000");
        s.click("btnGetVerifycode");
        waitFor(() -> "手机号格式不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(s.view("btnGetVerifycode").isEnabled());

        final String phone = "13800004444";
        s.type("edtPhoneNo", phone);
        s.click("btnGetVerifycode");
        // The sent tip turning visible marks that the code went out.
        waitFor(() -> s.view("txtSentTip").getVisibility() == View.VISIBLE);
        s.type("edtVerifycode", "000000");
        s.click("btnSubmit");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        s.type("edtVerifycode", s.accounts.getSentCode(phone));
        s.click("btnSubmit");
        waitFor(() -> s.view("txtAccount") != null);
        // The bound number is shown masked, 13800004444 as 138****4444: the first three and last
        // four digits stay.
        assertEquals("138****4444", s.text("txtAccount"));
        assertEquals("手机绑定成功", s.text("txtTip"));
        assertTrue(BDGameSDK.hasBindPhoneNum(app));
        // OK on the done page finishes the container activity.
        s.click("btnOk");
        assertTrue(s.screen.isFinishing());
    }

    @Test
    public void changeBoundPhoneThroughTheOldPhone() throws Exception
    {
        String oldPhone = "13800005555";
        // The account's login phone is also the bound phone that the change flow verifies first.
        String uid = loginByPhone(oldPhone);
        BDGameSDK.changeBindPhoneNum(app);
        s.attach(app);
        // The first step sends a code to the bound phone and shows that phone masked the same way
        // as the binding page.
        s.click("btnGetVerifycode");
        waitFor(() -> s.view("linBindedPhone").getVisibility() == View.VISIBLE);
        assertEquals("138****5555", s.text("txtBindedPhone"));
        s.type("edtVerifycode", "000000");
        s.click("btnNext");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        s.type("edtVerifycode", s.accounts.getSentCode(oldPhone));
        s.click("btnNext");
        // Once the old phone's code is accepted, the page turns into the new-phone form,
        // recognised by its phone field.
        waitFor(() -> s.view("edtPhoneNo") != null);
        assertEquals("更换手机", s.text("txtTitle"));
        bindNewPhone("13800006666");
        assertEquals("手机更换成功", s.text("txtTip"));
        // On the server, the new phone is now the name of the same account uid.
        assertEquals(uid, s.accounts.findByName(1, "13800006666").id);
    }

    @Test
    public void changeBoundPhoneThroughTheEmail() throws Exception
    {
        String uid = loginByPhone("13800007777");
        // The e-mail is set directly in the server's account data.
        s.manage.setEmail(uid, "player2024@example.com");
        // the next login's answer tells that the account has an e-mail
        loginByPhone("13800007777");
        BDGameSDK.changeBindPhoneNum(app);
        s.attach(app);
        s.click("btnGetVerifycode");
        // With a mail on the account, the first step targets the mail and shows it masked: the
        // start of the name part, three dots and the domain.
        waitFor(() -> s.view("linBindedMail").getVisibility() == View.VISIBLE);
        assertEquals("player...@example.com", s.text("txtBindedMail"));
        // The mailbox link opens a WebActivity, built here from the recorded intent to check its
        // title and the page it loads.
        s.click("txtLoginMail");
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), mail.getComponent().getClassName());
        WebActivity page = Robolectric.buildActivity(WebActivity.class, mail).setup().get();
        assertEquals("登录邮箱", ((TextView) page.findViewById(ResourceHelper.getId(app, "txtTitle"))).getText().toString());
        assertEquals("http://mail.example.com/",
                shadowOf((WebView) page.findViewById(ResourceHelper.getId(app, "webView"))).getLastLoadedUrl());
        s.type("edtVerifycode", "000000");
        s.click("btnNext");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // Sent codes are kept per target, so the mail address is the key here instead of a phone.
        s.type("edtVerifycode", s.accounts.getSentCode("player2024@example.com"));
        s.click("btnNext");
        waitFor(() -> s.view("edtPhoneNo") != null);

        // the new phone must not be another account's
        givePhoneToAnotherPlayer("13800008888");
        s.type("edtPhoneNo", "13800008888");
        s.click("btnGetVerifycode");
        // The server refuses a phone already bound to another account when the code is requested.
        waitFor(() -> "该手机号已绑定其他账号".equals(ShadowToast.getTextOfLatestToast()));
        bindNewPhone("13800009999");
        assertEquals(uid, s.accounts.findByName(1, "13800009999").id);
    }

    @Test
    public void linkToBaiduAccount() throws Exception
    {
        loginByPhone("13600001111");
        final LoginUser user = BDPlatformPassportContext.getInstance().getLoginUser();
        // A one-element array lets the lambda hand out the manager, since a lambda cannot assign a
        // local variable.
        final ViewControllerManager[] manager = new ViewControllerManager[1];
        // TipUpgradeDoneViewController only serves as the first screen, giving the flow a manager
        // to push its page on.
        open(m -> new TipUpgradeDoneViewController(manager[0] = m, null, null));
        new NotBaiduAccountConvert2BaiduFlow(manager[0], user).convert2Baidu();
        // idle() lets the link page appear before its fields are used.
        idle();

        s.type("edtAccount", "linked");
        s.click("btnGetVerifycode");
        // The page refuses text that is neither a phone number nor a mail.
        assertEquals("请输入正确的手机号或邮箱", ShadowToast.getTextOfLatestToast());
        s.type("edtAccount", "linked@example.com");
        s.click("btnGetVerifycode");
        waitFor(() -> s.view("txtSentTip").getVisibility() == View.VISIBLE);
        // The sent tip names the target the code went to.
        assertEquals("验证码已发送至linked@example.com", s.text("txtSentTip"));
        s.type("edtPassword", "pass123");
        s.type("edtVerifycode", "000000");
        s.click("btnOk");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        s.type("edtVerifycode", s.accounts.getSentCode("linked@example.com"));
        s.click("btnOk");
        waitFor(() -> s.view("txtMessage") != null);
        assertEquals("关联成功", s.text("txtTitle"));
        // After linking, the LoginUser taken before the link holds no token.
        assertNull(user.getToken());
    }

    @Test
    public void changePasswordAndItsErrors() throws Exception
    {
        String uid = loginByPhone("13800001234");
        // The old password is set directly on the server's account.
        s.accounts.find(uid).password = "old123";
        BDGameSDK.modifyPassword(app);
        s.attach(app);
        assertEquals("新密码，6-16位字母或数字", ((EditText) s.view("edtNewPwd")).getHint().toString());
        // OK starts disabled while both password fields are empty.
        assertFalse(s.view("btnOk").isEnabled());
        s.type("edtOldPwd", "old123");
        s.type("edtNewPwd", "old123");
        s.click("btnOk");
        // The page refuses a new password equal to the old one.
        assertEquals("新密码不能与原密码相同", ShadowToast.getTextOfLatestToast());

        s.type("edtOldPwd", "wrong1");
        s.type("edtNewPwd", "new456");
        s.click("btnOk");
        waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The server refuses a wrong old password and leaves the stored password unchanged.
        assertEquals("old123", s.accounts.find(uid).password);

        s.type("edtOldPwd", "old123");
        s.click("btnOk");
        waitFor(() -> s.view("txtAccount") != null);
        assertEquals("密码修改成功", s.text("txtTip"));
        // The done page masks the account's phone the same way as the binding page.
        assertEquals("138****1234", s.text("txtAccount"));
        assertEquals("new456", s.accounts.find(uid).password);

        // nobody logged in: nothing is sent
        BDPlatformPassportContext.getInstance().logoutUser(app);
        BDGameSDK.modifyPassword(app);
        s.attach(app);
        s.type("edtOldPwd", "new456");
        s.type("edtNewPwd", "new789");
        s.click("btnOk");
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downlinkSmsLoginSetsAPasswordAndLogsIn() throws Exception
    {
        final ViewControllerManager[] manager = new ViewControllerManager[1];
        open(m -> new TipUpgradeDoneViewController(manager[0] = m, null, null));
        // smsLogin pushes the SMS sign-up page, and waitFor holds until that page's register
        // button exists.
        new DownlinkSmsFlow(manager[0]).smsLogin();
        waitFor(() -> s.view("btnReg") != null);
        s.click("btnGetVerifycode");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        final String phone = "13900001111";
        s.type("edtPhone", phone);
        s.click("btnGetVerifycode");
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        s.click("btnReg");
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // This page's code is not read from the local server's accounts but from the log, through
        // sapiSms.
        s.type("edtVerifycode", sapiSms(phone));
        s.click("btnReg");
        // A correct code leads to the password page, recognised by its skip link; the phone is
        // typed again there.
        waitFor(() -> s.view("txtSkip") != null);
        s.type("edtPhone", phone);
        s.type("edtPassword", "pass123");
        s.click("btnOk");
        waitFor(() -> !results.isEmpty());
        assertEquals(0, results.get(0)[0]);
        LoginUser user = BDPlatformPassportContext.getInstance().getLoginUser();
        assertEquals(phone, user.getAccountName());
        // The chosen password is the one the server stored for the new account.
        assertEquals("pass123", s.accounts.find(user.getUid()).password);

        // the phone has an account now: its SMS login, without a new password
        open(m -> new TipUpgradeDoneViewController(manager[0] = m, null, null));
        new DownlinkSmsFlow(manager[0]).smsLogin();
        waitFor(() -> s.view("btnReg") != null);
        s.type("edtPhone", phone);
        s.click("btnGetVerifycode");
        // The typed phone stays in its field, and the toast points the user to code login for an
        // existing number.
        assertEquals(phone, s.text("edtPhone"));
        assertEquals("该手机号已注册，请用验证码登录", ShadowToast.getTextOfLatestToast());
        s.click("btnGetVerifycode");
        s.type("edtVerifycode", sapiSms(phone));
        s.click("btnReg");
        waitFor(() -> s.view("txtSkip") != null);
        // Skipping the password page still logs in, as the same uid as in the first run.
        s.click("txtSkip");
        // open cleared results, so index 0 is this second run's answer.
        assertEquals(0, results.get(0)[0]);
        assertEquals(user.getUid(), BDPlatformPassportContext.getInstance().getLoginUser().getUid());
    }

    /**
     * The last SMS code the passport stand-in sent to the phone.
     */
    private static String sapiSms(String phone)
    {
        // Returns null when no SMS to that phone was logged.
        String code = null;
        // Items are read in log order and each match overwrites code, so the last SMS wins.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SapiStandIn"))
        {
            if (item.msg.startsWith("SMS to " + phone))
            {
                // The code is the last six characters of the message: a message ending in 123456
                // gives 123456.
                code = item.msg.substring(item.msg.length() - 6);
            }
        }
        return code;
    }

    private void upgrade()
    {
        // Cleared so the checks after each upgrade see only this run's result.
        results.clear();
        // guestToFullMember starts the upgrade page, and attach then points the helpers at it.
        BDPlatformSDK.getInstance().guestToFullMember(app,
                (code, desc, data) -> results.add(new Object[] {code, desc}), 0);
        s.attach(app);
    }

    /**
     * The upgrade page's button opens the passport page, where the user logs in.
     */
    private void passportLogin(String name, String password)
    {
        s.click("btnReg");
        // The tap records an intent for the passport web page, which is built from it so its
        // fields can be filled.
        Intent page = shadowOf(app).getNextStartedActivity();
        SapiWebActivityNew web = Robolectric.buildActivity(SapiWebActivityNew.class, page).setup().get();
        // The page's name, password and submit views are found by tag under its content view.
        View root = web.findViewById(android.R.id.content);
        ((EditText) root.findViewWithTag("name")).setText(name);
        ((EditText) root.findViewWithTag("password")).setText(password);
        root.findViewWithTag("submit").performClick();
    }

    private void bindNewPhone(final String phone) throws Exception
    {
        s.type("edtPhoneNo", phone);
        s.click("btnGetVerifycode");
        // Waits until the server has recorded a code for the phone, so the code typed next is not
        // null.
        waitFor(() -> s.accounts.getSentCode(phone) != null);
        s.type("edtVerifycode", s.accounts.getSentCode(phone));
        s.click("btnSubmit");
        waitFor(() -> s.view("txtAccount") != null);
    }

    private void loginAsGuest() throws Exception
    {
        final List<Object[]> done = new ArrayList<Object[]>();
        AccountActions.loginAsGuest(app, (code, desc, data) -> done.add(new Object[] {code, desc}));
        waitFor(() -> !done.isEmpty());
        // Any code other than 0 fails the test here, before the flow under test starts.
        assertEquals(0, done.get(0)[0]);
    }

    /**
     * Logs a phone account in (made on the first login) and returns its id.
     */
    private String loginByPhone(String phone) throws Exception
    {
        final List<Object[]> done = new ArrayList<Object[]>();
        // newSmsCode supplies a valid code without any page, so the login goes straight through
        // AccountActions.
        AccountActions.loginBySmsCode(app, phone, s.accounts.newSmsCode(phone),
                (code, desc, data) -> done.add(new Object[] {code, desc}));
        waitFor(() -> !done.isEmpty());
        assertEquals(0, done.get(0)[0]);
        // The uid comes from the passport context that the login filled.
        return BDPlatformPassportContext.getInstance().getLoginUser().getUid();
    }

    /**
     * Another player's phone account.
     */
    private void givePhoneToAnotherPlayer(String phone)
    {
        // hasPhoneNum is set so the new account counts as having that phone bound.
        s.accounts.create(1, phone, false).hasPhoneNum = true;
    }

    private void open(ContainerActivity.ScreenFactory factory)
    {
        results.clear();
        // Starts with no extras; the callback feeds results for the test's checks.
        ContainerActivity.start(app, factory, null, new ICallback<Object>()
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

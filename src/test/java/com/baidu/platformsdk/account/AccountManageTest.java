package com.baidu.platformsdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.server.AccountCommands;
import com.baidu.platformsdk.server.AccountManageCommands;
import com.baidu.platformsdk.server.Accounts;
import com.baidu.platformsdk.server.LoginCommands;
import com.baidu.platformsdk.server.SessionCommands;
import com.baidu.platformsdk.server.StandInServer;

import com.baidu.sapi2.SapiAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The account jobs as a game or the SDK's pages start them: guest upgrade, registration, phone
 * binding and change, password change, the SMS sign-up and the link to a Baidu account, against
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManageTest
{
    private final List<Object[]> results = new ArrayList<Object[]>();
    private Application app;
    private StandInServer server;
    private Accounts accounts;
    private SessionCommands session;
    private LoginCommands login;
    private AccountManageCommands manage;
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
        manage = AccountManageCommands.install(server);
        accounts = server.getAccounts();
        ProtocolConfig.accountUrl = server.getUrl();
        ProtocolConfig.appId = "1001";
        ProtocolContext.getInstance().clearSession();
        BDPlatformPassportContext.getInstance().init(app);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void guestUpgradesByPhone() throws Exception
    {
        session.setLoginSetting("UpgradeLoginType", "0");
        loginAsGuest();
        upgrade();
        assertEquals("绑定多酷手机号", text("txtTitle"));
        click("btnReg");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        final String phone = "13700001111";
        type("edtPhone", phone);
        click("btnReg");
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        click("btnGetVerifycode");
        waitFor(() -> !view("btnGetVerifycode").isEnabled());
        type("edtVerifycode", "000000");
        click("btnReg");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(results.isEmpty());

        // another player's phone: the conflict dialog offers that account
        givePhoneToAnotherPlayer("13700002222");
        type("edtPhone", "13700002222");
        type("edtVerifycode", accounts.newSmsCode("13700002222"));
        click("btnReg");
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getId(app, "btnChange")) != null);
        Dialog conflict = ShadowDialog.getLatestDialog();
        assertEquals("该手机号已是其他账号，是否登录该账号？",
                ((TextView) conflict.findViewById(ResourceHelper.getId(app, "txtContent"))).getText().toString());
        conflict.findViewById(ResourceHelper.getId(app, "btnChange")).performClick();
        assertTrue(results.isEmpty());

        type("edtPhone", phone);
        type("edtVerifycode", login.getSentSms(phone));
        click("btnReg");
        waitFor(() -> !results.isEmpty());
        assertEquals(0, results.get(0)[0]);
        LoginUser user = BDPlatformPassportContext.getInstance().getLoginUser();
        assertFalse(user.isGuest());
        assertTrue(user.hasPhoneNum());
        assertEquals(phone, user.getAccountName());

        // the saved account logs in by itself next time
        final List<Object[]> again = new ArrayList<Object[]>();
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
        AccountActions.loginByBduss(app, "taken_h9", SapiAccountManager.getInstance().getSession("bduss"),
                (code, desc, data) -> other.add(new Object[] {code}));
        waitFor(() -> !other.isEmpty());
        loginAsGuest();
        String guestId = BDPlatformPassportContext.getInstance().getLoginUser().getUid();

        upgrade();
        assertEquals("绑定百度账号", text("txtTitle"));
        passportLogin("taken_h9", "secret1");
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getId(app, "btnLogin")) != null);
        Dialog conflict = ShadowDialog.getLatestDialog();
        assertEquals("该百度账号已关联其他游戏账号，是否登录该账号？",
                ((TextView) conflict.findViewById(ResourceHelper.getId(app, "txtContent"))).getText().toString());
        conflict.findViewById(ResourceHelper.getId(app, "btnLogin")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-5002, results.get(0)[0]);
        assertTrue(BDPlatformPassportContext.getInstance().getLoginUser().isGuest());

        SapiAccountManager.getInstance().getAccountService().register("new_h9", "secret2");
        upgrade();
        passportLogin("new_h9", "secret2");
        waitFor(() -> !results.isEmpty());
        assertEquals(0, results.get(0)[0]);
        assertEquals("欢迎您，new_h9，正在为您登录游戏", ShadowToast.getTextOfLatestToast());
        LoginUser user = BDPlatformPassportContext.getInstance().getLoginUser();
        assertEquals(guestId, user.getUid());
        assertFalse(user.isGuest());
        assertEquals(SapiAccountManager.getInstance().getSession("bduss"), accounts.find(guestId).bduss);
    }

    @Test
    public void registerByPhone() throws Exception
    {
        loginByPhone("13800002222");
        open(manager -> new RegisterBridetraByPhoneViewController(manager));
        click("btnGetVerifycode");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        // a phone with an account cannot register again
        type("edtPhone", "13800002222");
        click("btnGetVerifycode");
        waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));

        final String phone = "13800003333";
        type("edtPhone", phone);
        click("btnGetVerifycode");
        waitFor(() -> !view("btnGetVerifycode").isEnabled());
        click("btnReg");
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        type("edtVerifycode", login.getSentSms(phone));
        click("btnReg");
        waitFor(() -> !results.isEmpty());

        assertEquals(0, results.get(0)[0]);
        LoginUser user = BDPlatformPassportContext.getInstance().getLoginUser();
        assertEquals(phone, user.getAccountName());
        assertEquals(accounts.findByName(1, phone).id, user.getUid());
        assertNotNull(BDPlatformPassportContext.getInstance().getPassport(app, user.getAutoLoginToken()));
    }

    @Test
    public void bindPhoneAndItsErrors() throws Exception
    {
        loginAsGuest();
        assertFalse(BDGameSDK.hasBindPhoneNum(app));
        BDGameSDK.bindPhoneNum(app);
        attach();
        click("btnGetVerifycode");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        type("edtPhoneNo", "1380000");
        click("btnGetVerifycode");
        waitFor(() -> "手机号格式不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(view("btnGetVerifycode").isEnabled());

        final String phone = "13800004444";
        type("edtPhoneNo", phone);
        click("btnGetVerifycode");
        waitFor(() -> view("txtSentTip").getVisibility() == View.VISIBLE);
        type("edtVerifycode", "000000");
        click("btnSubmit");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        type("edtVerifycode", manage.getSentCode(phone));
        click("btnSubmit");
        waitFor(() -> view("txtAccount") != null);
        assertEquals("138****4444", text("txtAccount"));
        assertEquals("手机绑定成功", text("txtTip"));
        assertTrue(BDGameSDK.hasBindPhoneNum(app));
        assertEquals(phone, manage.getPhone(BDPlatformPassportContext.getInstance().getLoginUser().getUid()));
        click("btnOk");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changeBoundPhoneThroughTheOldPhone() throws Exception
    {
        String oldPhone = "13800005555";
        String uid = loginByPhone(oldPhone);
        BDGameSDK.changeBindPhoneNum(app);
        attach();
        click("btnGetVerifycode");
        waitFor(() -> view("linBindedPhone").getVisibility() == View.VISIBLE);
        assertEquals("138****5555", text("txtBindedPhone"));
        type("edtVerifycode", "000000");
        click("btnNext");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        type("edtVerifycode", manage.getSentCode(oldPhone));
        click("btnNext");
        waitFor(() -> view("edtPhoneNo") != null);
        assertEquals("更换手机", text("txtTitle"));
        bindNewPhone("13800006666");
        assertEquals("手机更换成功", text("txtTip"));
        assertEquals("13800006666", manage.getPhone(uid));
    }

    @Test
    public void changeBoundPhoneThroughTheEmail() throws Exception
    {
        String uid = loginByPhone("13800007777");
        open(manager -> new BindPhoneCheckMailViewController(manager));
        click("btnGetVerifycode");
        waitFor(() -> "账号未绑定邮箱".equals(ShadowToast.getTextOfLatestToast()));

        manage.setEmail(uid, "player2024@example.com");
        click("btnGetVerifycode");
        waitFor(() -> view("linBindedMail").getVisibility() == View.VISIBLE);
        assertEquals("player...@example.com", text("txtBindedMail"));
        click("txtLoginMail");
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), mail.getComponent().getClassName());
        WebActivity page = Robolectric.buildActivity(WebActivity.class, mail).setup().get();
        assertEquals("登录邮箱", ((TextView) page.findViewById(ResourceHelper.getId(app, "txtTitle"))).getText().toString());
        assertEquals("http://mail.example.com/",
                shadowOf((WebView) page.findViewById(ResourceHelper.getId(app, "webView"))).getLastLoadedUrl());
        type("edtVerifycode", manage.getSentCode("player2024@example.com"));
        click("btnNext");
        waitFor(() -> view("edtPhoneNo") != null);

        // the new phone must not be another account's
        givePhoneToAnotherPlayer("13800008888");
        type("edtPhoneNo", "13800008888");
        click("btnGetVerifycode");
        waitFor(() -> "该手机号已绑定其他账号".equals(ShadowToast.getTextOfLatestToast()));
        bindNewPhone("13800009999");
        assertEquals("13800009999", manage.getPhone(uid));
    }

    @Test
    public void linkToBaiduAccount() throws Exception
    {
        String uid = loginByPhone("13600001111");
        final LoginUser user = BDPlatformPassportContext.getInstance().getLoginUser();
        final ViewControllerManager[] manager = new ViewControllerManager[1];
        open(m -> new TipUpgradeDoneViewController(manager[0] = m, null, null));
        new NotBaiduAccountConvert2BaiduFlow(manager[0], user).convert2Baidu();
        shadowOf(Looper.getMainLooper()).idle();

        type("edtAccount", "linked");
        click("btnGetVerifycode");
        assertEquals("请输入正确的手机号或邮箱", ShadowToast.getTextOfLatestToast());
        type("edtAccount", "linked@example.com");
        click("btnGetVerifycode");
        waitFor(() -> view("txtSentTip").getVisibility() == View.VISIBLE);
        assertEquals("验证码已发送至linked@example.com", text("txtSentTip"));
        type("edtPassword", "pass123");
        type("edtVerifycode", "000000");
        click("btnOk");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        type("edtVerifycode", manage.getSentCode("linked@example.com"));
        click("btnOk");
        waitFor(() -> view("txtMessage") != null);
        assertEquals("关联成功", text("txtTitle"));
        assertEquals("linked@example.com", manage.getLink(uid));
        assertNull(user.getToken());
    }

    @Test
    public void changePasswordAndItsErrors() throws Exception
    {
        String uid = loginByPhone("13800001234");
        accounts.find(uid).password = "old123";
        BDGameSDK.modifyPassword(app);
        attach();
        assertEquals("新密码，6-16位字母或数字", ((EditText) view("edtNewPwd")).getHint().toString());
        assertFalse(view("btnOk").isEnabled());
        type("edtOldPwd", "old123");
        type("edtNewPwd", "old123");
        click("btnOk");
        assertEquals("新密码不能与原密码相同", ShadowToast.getTextOfLatestToast());

        type("edtOldPwd", "wrong1");
        type("edtNewPwd", "new456");
        click("btnOk");
        waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("old123", accounts.find(uid).password);

        type("edtOldPwd", "old123");
        click("btnOk");
        waitFor(() -> view("txtAccount") != null);
        assertEquals("密码修改成功", text("txtTip"));
        assertEquals("138****1234", text("txtAccount"));
        assertEquals("new456", accounts.find(uid).password);

        // nobody logged in: nothing is sent
        BDPlatformPassportContext.getInstance().logoutUser(app);
        BDGameSDK.modifyPassword(app);
        attach();
        type("edtOldPwd", "new456");
        type("edtNewPwd", "new789");
        click("btnOk");
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downlinkSmsLoginSetsAPasswordAndLogsIn() throws Exception
    {
        final ViewControllerManager[] manager = new ViewControllerManager[1];
        open(m -> new TipUpgradeDoneViewController(manager[0] = m, null, null));
        new DownlinkSmsFlow(manager[0]).smsLogin();
        waitFor(() -> view("btnReg") != null);
        click("btnGetVerifycode");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        final String phone = "13900001111";
        type("edtPhone", phone);
        click("btnGetVerifycode");
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        click("btnReg");
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        type("edtVerifycode", sapiSms(phone));
        click("btnReg");
        waitFor(() -> view("txtSkip") != null);
        type("edtPhone", phone);
        type("edtPassword", "pass123");
        click("btnOk");
        waitFor(() -> !results.isEmpty());
        assertEquals(0, results.get(0)[0]);
        LoginUser user = BDPlatformPassportContext.getInstance().getLoginUser();
        assertEquals(phone, user.getAccountName());
        assertEquals("pass123", accounts.find(user.getUid()).password);

        // the phone has an account now: its SMS login, without a new password
        open(m -> new TipUpgradeDoneViewController(manager[0] = m, null, null));
        new DownlinkSmsFlow(manager[0]).smsLogin();
        waitFor(() -> view("btnReg") != null);
        type("edtPhone", phone);
        click("btnGetVerifycode");
        assertEquals(phone, text("edtPhone"));
        assertEquals("该手机号已注册，请用验证码登录", ShadowToast.getTextOfLatestToast());
        click("btnGetVerifycode");
        type("edtVerifycode", sapiSms(phone));
        click("btnReg");
        waitFor(() -> view("txtSkip") != null);
        click("txtSkip");
        assertEquals(0, results.get(0)[0]);
        assertEquals(user.getUid(), BDPlatformPassportContext.getInstance().getLoginUser().getUid());
    }

    /**
     * The last SMS code the passport stand-in sent to the phone.
     */
    private static String sapiSms(String phone)
    {
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SapiStandIn"))
        {
            if (item.msg.startsWith("SMS to " + phone))
            {
                code = item.msg.substring(item.msg.length() - 6);
            }
        }
        return code;
    }

    private void upgrade()
    {
        results.clear();
        BDPlatformSDK.getInstance().guestToFullMember(app,
                (code, desc, data) -> results.add(new Object[] {code, desc}), 0);
        attach();
    }

    /**
     * The upgrade page's button opens the passport page, where the user logs in.
     */
    private void passportLogin(String name, String password)
    {
        click("btnReg");
        Intent page = shadowOf(app).getNextStartedActivity();
        SapiWebActivityNew web = Robolectric.buildActivity(SapiWebActivityNew.class, page).setup().get();
        View root = web.findViewById(android.R.id.content);
        ((EditText) root.findViewWithTag("name")).setText(name);
        ((EditText) root.findViewWithTag("password")).setText(password);
        root.findViewWithTag("submit").performClick();
    }

    private void bindNewPhone(final String phone) throws Exception
    {
        type("edtPhoneNo", phone);
        click("btnGetVerifycode");
        waitFor(() -> manage.getSentCode(phone) != null);
        type("edtVerifycode", manage.getSentCode(phone));
        click("btnSubmit");
        waitFor(() -> view("txtAccount") != null);
    }

    private void loginAsGuest() throws Exception
    {
        final List<Object[]> login = new ArrayList<Object[]>();
        AccountActions.loginAsGuest(app, (code, desc, data) -> login.add(new Object[] {code, desc}));
        waitFor(() -> !login.isEmpty());
        assertEquals(0, login.get(0)[0]);
    }

    /**
     * Logs a phone account in (made on the first login) and returns its id.
     */
    private String loginByPhone(String phone) throws Exception
    {
        final List<Object[]> login = new ArrayList<Object[]>();
        AccountActions.loginBySmsCode(app, phone, accounts.newSmsCode(phone),
                (code, desc, data) -> login.add(new Object[] {code, desc}));
        waitFor(() -> !login.isEmpty());
        assertEquals(0, login.get(0)[0]);
        return BDPlatformPassportContext.getInstance().getLoginUser().getUid();
    }

    /**
     * Another player's phone account.
     */
    private void givePhoneToAnotherPlayer(String phone)
    {
        accounts.create(1, phone, false).hasPhoneNum = true;
    }

    private void open(ContainerActivity.ScreenFactory factory)
    {
        results.clear();
        ContainerActivity.start(app, factory, null, new ICallback<Object>()
        {
            @Override
            public void onCallback(int resultCode, String resultDesc, Object data)
            {
                results.add(new Object[] {resultCode, resultDesc});
            }
        });
        attach();
    }

    /**
     * Builds the container the SDK just started.
     */
    private void attach()
    {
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

    private void type(String id, String text)
    {
        ((EditText) view(id)).setText(text);
    }

    private void click(String id)
    {
        assertTrue(id, view(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the server's answer arrive on the main looper.
     */
    private void waitFor(Callable<Boolean> done) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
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

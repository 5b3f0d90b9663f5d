package com.baidu.platformsdk.account.coder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.baidu.platformsdk.protocol.ProtocolClient;
import com.baidu.platformsdk.protocol.ProtocolCoder;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.server.AccountCommands;
import com.baidu.platformsdk.server.Accounts;
import com.baidu.platformsdk.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoginTasksTest
{
    private Context context;
    private StandInServer server;
    private Accounts accounts;

    @Before
    public void setUp() throws Exception
    {
        context = RuntimeEnvironment.getApplication();
        server = new StandInServer();
        server.start();
        AccountCommands.install(server);
        accounts = server.getAccounts();
        ProtocolConfig.accountUrl = server.getUrl();
        ProtocolConfig.appId = "1001";
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void phoneLoginGivesTheLoggedInUser() throws Exception
    {
        String code = accounts.newSmsCode("13800000000");
        Object[] result = send(SmsCodeLoginTask.create(context, "13800000000", code));

        assertEquals(0, result[0]);
        LoginUser user = (LoginUser) result[2];
        Accounts.Account account = accounts.findByName(1, "13800000000");
        assertEquals(account.id, user.getUid());
        assertEquals(1, user.getAutoLoginToken().getAccountType());
        assertEquals(account.loginSign, user.getAutoLoginToken().getLoginSign());
        assertEquals(account.accessToken, user.getAccessToken());
        assertEquals("13800000000", user.getAccountName());
        assertTrue(user.hasPhoneNum());
        assertFalse(user.isGuest());
        assertSame(user, BDPlatformPassportContext.getInstance().getLoginUser());
        assertNotNull(BDPlatformPassportContext.getInstance().getPassport(context, user.getAutoLoginToken()));

        // the login's access token opens the account commands
        QuickBindPhoneNoSMS sms = (QuickBindPhoneNoSMS) send(QuickBindPhoneNoSmsTask.create(context, user.getAccessToken()))[2];
        assertEquals("BD" + account.id, sms.getSmsContent());
    }

    @Test
    public void guestAutoLoginStatuses() throws Exception
    {
        Accounts.Account guest = accounts.create(0, null, true);
        AutoLoginToken token = token(0, guest.id, guest.loginSign);
        Object[] result = send(GuestAutoLoginTask.create(context, null, token));
        assertEquals(0, result[0]);
        LoginUser user = (LoginUser) result[2];
        assertTrue(user.isGuest());
        assertEquals(guest.loginSign, user.getAutoLoginToken().getLoginSign());
        assertNotNull(BDPlatformPassportContext.getInstance().getPassport(context, token));

        // 36005: the old sign is dead, and the saved account goes
        result = send(GuestAutoLoginTask.create(context, null, token));
        assertEquals(36005, result[0]);
        assertNull(result[2]);
        assertNull(BDPlatformPassportContext.getInstance().getPassport(context, token));

        // 36100 for a guest that is not a Baidu account: the server's guide for the upgrade
        Accounts.Account other = accounts.create(1, null, true);
        other.upgradeRequired = true;
        result = send(GuestAutoLoginTask.create(context, "游客", token(1, other.id, other.loginSign)));
        assertEquals(36100, result[0]);
        assertEquals("请升级账号", ((LoginContext) result[2]).getUpgradeTip().getTitle());

        // a success without AutoLoginSign is a format error
        server.register(0x003E, request -> StandInServer.Reply.ok(new JSONObject().put("AccountID", other.id)));
        result = send(GuestAutoLoginTask.create(context, null, token(1, other.id, other.loginSign)));
        assertEquals(ProtocolClient.RESULT_FORMAT_ERROR, result[0]);
        assertEquals("AutoLoginSign: missing", result[1]);
        assertNull(result[2]);
    }

    private static AutoLoginToken token(int type, String id, String sign)
    {
        AutoLoginToken token = new AutoLoginToken();
        token.setAccountType(type);
        token.setAccountId(id);
        token.setLoginSign(sign);
        return token;
    }

    private static Object[] send(ProtocolCoder<?> coder) throws InterruptedException
    {
        final BlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();
        ProtocolClient.getInstance().send(coder, new ICallback<Object>()
        {
            @Override
            public void onCallback(int resultCode, String resultDesc, Object data)
            {
                results.add(new Object[] {resultCode, resultDesc, data});
            }
        });
        return results.poll(10, TimeUnit.SECONDS);
    }
}

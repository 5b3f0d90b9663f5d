/*
 * Runs GuestAutoLoginTask through StandInSetup.execute, which returns {code, description, data},
 * and checks how each server status shapes the task's result. One guest account logs in and then
 * finds its sign rejected, and a second account needs an upgrade. A reply to command 0x003E
 * without AutoLoginSign is turned into a format error. The token helper builds the request token
 * from an account's type, id and sign.
 */
package com.baidu.platformsdk.account.coder;

import static com.baidu.platformsdk.server.StandInSetup.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.baidu.platformsdk.protocol.ProtocolClient;
import com.baidu.platformsdk.server.Accounts;
import com.baidu.platformsdk.server.StandInServer;
import com.baidu.platformsdk.server.StandInSetup;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTasksTest
{
    @Rule
    public final StandInSetup s = new StandInSetup();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void guestAutoLoginStatuses() throws Exception
    {
        // The id and sign come from the server's own record of the new guest, so the first
        // auto-login matches and succeeds.
        Accounts.Account guest = s.accounts.create(0, null, true);
        AutoLoginToken token = token(0, guest.id, guest.loginSign);
        Object[] result = execute(GuestAutoLoginTask.create(context, null, token));
        assertEquals(0, result[0]);
        LoginUser user = (LoginUser) result[2];
        assertTrue(user.isGuest());
        assertEquals(guest.loginSign, user.getAutoLoginToken().getLoginSign());
        assertNotNull(BDPlatformPassportContext.getInstance().getPassport(context, token));

        // 36005: the old sign is dead, and the saved account goes
        result = execute(GuestAutoLoginTask.create(context, null, token));
        assertEquals(36005, result[0]);
        assertNull(result[2]);
        assertNull(BDPlatformPassportContext.getInstance().getPassport(context, token));

        // 36100 for a guest that is not a Baidu account: the server's guide for the upgrade
        Accounts.Account other = s.accounts.create(1, null, true);
        other.upgradeRequired = true;
        // For this status the data is a LoginContext carrying the server's guide, not a LoginUser.
        result = execute(GuestAutoLoginTask.create(context, "游客", token(1, other.id, other.loginSign)));
        assertEquals(36100, result[0]);
        assertEquals("请升级账号", ((LoginContext) result[2]).getLoginGuide().getTitle());

        // a success without AutoLoginSign is a format error
        s.server.register(0x003E, request -> StandInServer.Reply.ok(new JSONObject().put("AccountID", other.id)));
        result = execute(GuestAutoLoginTask.create(context, null, token(1, other.id, other.loginSign)));
        assertEquals(ProtocolClient.RESULT_FORMAT_ERROR, result[0]);
        // The description names the missing field and the problem in the form "AutoLoginSign:
        // missing".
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
}

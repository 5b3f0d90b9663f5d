/*
 * Exercises the shared passport store on a Robolectric application. It covers saving login
 * records, finding them by account type and id, picking the auto-login account, the five-record
 * limit for each type, and the broadcasts sent when the login changes. setUp fetches the single
 * instance and calls init with the application before each test, so each test starts from whatever
 * state init leaves. Records are built with the token and user helpers, and each user gets a sign
 * derived from its id.
 */
package com.baidu.platformsdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.baidu.platformsdk.account.coder.AutoLoginToken;
import com.baidu.platformsdk.account.coder.LoginUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BDPlatformPassportContextTest
{
    private Application app;
    private BDPlatformPassportContext passports;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        passports = BDPlatformPassportContext.getInstance();
        passports.init(app);
    }

    /**
     * Builds a token from the three fields that saves and lookups use. Tests pass "any" or null as
     * the sign to show that a lookup does not compare it.
     */
    private static AutoLoginToken token(int type, String id, String sign)
    {
        AutoLoginToken token = new AutoLoginToken();
        token.setAccountType(type);
        token.setAccountId(id);
        token.setLoginSign(sign);
        return token;
    }

    /**
     * Each user's sign is "sign-" plus its id, so id "1001" gives "sign-1001". The first test
     * checks that this value comes back from storage.
     */
    private static LoginUser user(int type, String id, String name, boolean guest)
    {
        LoginUser user = new LoginUser();
        user.setAutoLoginToken(token(type, id, "sign-" + id));
        user.setUserName(name);
        user.setGuest(guest);
        return user;
    }

    @Test
    public void savedAccountIsFoundBySameTypeAndIdUntilDeleted() throws Exception
    {
        LoginUser alice = user(0, "1001", "alice", false);
        alice.setBduss("bduss-1001");
        passports.saveUserLoginRecord(app, alice);

        // The lookup finds alice even with sign "any", so the stored sign is not part of the key.
        // The two misses after it show that both the type and the id must match.
        BDPlatformPassport saved = passports.getPassport(app, token(0, "1001", "any"));
        assertEquals("alice", saved.getAccountName());
        assertEquals("sign-1001", saved.getAutoLoginToken().getLoginSign());
        assertEquals("bduss-1001", saved.getBaiduBDUSS());
        assertNull(passports.getPassport(app, token(1, "1001", "any")));
        assertNull(passports.getPassport(app, token(0, "1002", "any")));
        assertEquals("1001", passports.getAutoLoginPassport(app).getAutoLoginToken().getAccountId());
        // the file on disk is encoded, not plain JSON
        byte[] raw = new byte[8];
        // Reads only the first eight bytes of the store file "bdp_bd". A JSON array written as
        // text would begin with "[", so its absence shows the stored form is not that text.
        try (FileInputStream in = app.openFileInput("bdp_bd"))
        {
            in.read(raw);
        }
        assertFalse(new String(raw, "UTF-8").contains("["));

        // a later login of the same user replaces the record and keeps the earlier BDUSS
        LoginUser again = user(0, "1001", "alice2", false);
        // The user object has no BDUSS before this save. After saveLoginUser returns, the same
        // object holds the earlier record's value, so the call fills it in place.
        assertTrue(passports.saveLoginUser(app, again));
        assertEquals("bduss-1001", again.getBduss());
        List<BDPlatformPassport> list = passports.loadManualLoginPassport(app, 0);
        // The list has one entry, so the second save replaced the record with the same type and id
        // instead of adding a new one.
        assertEquals(1, list.size());
        assertEquals("alice2", list.get(0).getAccountName());

        // an invalid sign stops auto-login but keeps the record
        passports.setAutoLoginTokenInvalid(app, token(0, "1001", null), 1L);
        // Once the sign is marked invalid, no auto-login passport comes back. getPassport still
        // finds the record, which shows the record was kept.
        assertNull(passports.getAutoLoginPassport(app));
        assertEquals("alice2", passports.getPassport(app, token(0, "1001", null)).getAccountName());

        passports.deletePassport(app, token(0, "1001", null));
        assertNull(passports.getPassport(app, token(0, "1001", null)));
    }

    @Test
    public void listKeepsFiveAccountsDroppingTheOldest()
    {
        // Saves six users of type 1 with ids u1 to u6. The list then holds five: u1, saved first,
        // is the one dropped, and u6, saved last, remains.
        for (int i = 1; i <= 6; i++)
        {
            passports.saveLoginUser(app, user(1, "u" + i, "user" + i, false));
        }
        assertEquals(5, passports.loadManualLoginPassport(app, 1).size());
        assertNull(passports.getPassport(app, token(1, "u1", null)));
        assertEquals("user6", passports.getPassport(app, token(1, "u6", null)).getAccountName());
    }

    @Test
    public void guestBecomingFullMemberAndConversionToBaiduAreBroadcast()
    {
        // The test expects these four updates to broadcast four times and the logout a fifth time.
        // The broadcasts are a first login, guest 2001 becoming a member under the same id, a new
        // type 4 login, and then id 3001 under type 0 after its type 4 login, which counts as a
        // conversion.
        passports.updateNewLoginUser(app, user(0, "2001", "guest", true));
        passports.updateNewLoginUser(app, user(0, "2001", "member", false));
        passports.updateNewLoginUser(app, user(4, "3001", "qq", false));
        passports.updateNewLoginUser(app, user(0, "3001", "baidu", false));
        passports.logoutUser(app);

        // Robolectric's shadow keeps every broadcast the application sent, in order, so indices 0
        // to 4 follow the five calls above.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(5, sent.size());
        assertEquals("com.baidu.platformsdk.intent.login", sent.get(0).getAction());
        assertEquals("登录成功", sent.get(0).getStringExtra("result_desc"));
        assertEquals("com.baidu.platformsdk.intent.guest2fullmember", sent.get(1).getAction());
        assertEquals("com.baidu.platformsdk.intent.login", sent.get(2).getAction());
        assertEquals("com.baidu.platformsdk.intent.convert2baiduaccount", sent.get(3).getAction());
        // The logout broadcast carries result_code -1003. The default of 0 passed to getIntExtra
        // would show up if the extra were missing.
        assertEquals(-1003, sent.get(4).getIntExtra("result_code", 0));
        assertFalse(passports.isLogined());
    }
}

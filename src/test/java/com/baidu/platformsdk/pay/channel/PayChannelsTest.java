/*
 * Checks how the pay channel list is built: PayChannelFilter loads channels from a StandInServer
 * with the pay commands and drops those the logged-in account type or the device cannot use, and
 * PayChannelParser turns a server packet into channels with amounts in cents. Each test logs a
 * user into the passport context directly, with no server session, and reads the list through the
 * asynchronous loadPayChannels callback. The static pay address and WeChat check flag are set in
 * setup and the flag is reset in teardown, since static values outlive a test.
 */
package com.baidu.platformsdk.pay.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.baidu.platformsdk.account.coder.AutoLoginToken;
import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.server.PayCommands;
import com.baidu.platformsdk.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PayChannelsTest
{
    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer();
        server.start();
        PayCommands.install(server);
        ProtocolConfig.payUrl = server.getUrl();
        // Keeping the check on means the installed WeChat package decides whether its channel
        // stays, which the first test relies on when it installs the package part-way.
        ProtocolConfig.skipWeixinCheck = false;
    }

    @After
    public void tearDown()
    {
        ProtocolConfig.skipWeixinCheck = false;
        BDPlatformPassportContext.getInstance().init(app);
        server.stop();
    }

    /**
     * Builds a login user carrying only the account type, an account id made from it (type 2 gives
     * "72") and a fixed access token; the filtering in these tests varies with the type.
     */
    private void login(int accountType)
    {
        AutoLoginToken token = new AutoLoginToken();
        token.setAccountType(accountType);
        token.setAccountId("7" + accountType);
        LoginUser user = new LoginUser();
        user.setAutoLoginToken(token);
        user.setAccessToken("t");
        BDPlatformPassportContext.getInstance().updateNewLoginUser(app, user);
    }

    private PayChannelList load() throws InterruptedException
    {
        // The callback may arrive off the test thread, so its list is passed back through an
        // AtomicReference and polled: up to 500 rounds of idling the main looper and sleeping 10
        // ms, about five seconds, before the assertion fails the test.
        AtomicReference<PayChannelList> result = new AtomicReference<PayChannelList>();
        PayChannelFilter.loadPayChannels(app, (code, desc, list) -> result.set(list));
        for (int i = 0; i < 500 && result.get() == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(result.get() != null);
        return result.get();
    }

    /**
     * Renders the channel ids in list order, e.g. "[AliPay, TencentPay]", so one assertion checks
     * both which channels stay and in what order.
     */
    private static String ids(PayChannelList list)
    {
        List<String> ids = new ArrayList<String>();
        for (PayChannel channel : list.getChannels())
        {
            ids.add(channel.getId());
        }
        return ids.toString();
    }

    @Test
    public void filterDropsWhatTheUserCannotUseAndPutsTheLastUsedChannelFirst() throws Exception
    {
        // a 91 account may not pay with Kubi; WeChat is not installed, no SIM for the card channel
        login(2);
        // The bean channel is held apart from the list, and with nothing launched before there is
        // no last-used channel.
        PayChannelList list = load();
        assertEquals("BaiduBeanPay", list.getBeanChannel().getId());
        assertNull(list.getLocalChannel());
        assertEquals("[AliPay, TencentPay, Bean91Pay]", ids(list));

        // a Bridetra account may not pay with 91 beans; with WeChat and a SIM their channels stay
        login(1);
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        weixin.versionCode = 1380;
        shadowOf(app.getPackageManager()).installPackage(weixin);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperator("46000");
        // Index 1 of the first list is TencentPay; launching it records it as the last used
        // channel, which the next load returns as the local channel and no longer puts in the main
        // list.
        PayChannel tencent = list.getChannels().get(1);
        PayChannelFilter.launchChannel(app, tencent);
        list = load();
        assertEquals("TencentPay", list.getLocalChannel().getId());
        // With the type-1 account, WeChat installed and a SIM ready, Bean91Pay goes, and
        // WeixinWallet, QuickPay and KubiPay appear.
        assertEquals("[AliPay, WeixinWallet, QuickPay, KubiPay]", ids(list));
    }

    @Test
    public void parserReadsAmountsInCentsAndDropsEntriesItCannotRead() throws Exception
    {
        JSONObject packet = new JSONObject("{\"PaymentChannel\": ["
                + "{\"ID\": \"AliPay\", \"Name\": \"a\", \"Channel\": ["
                + "  {\"ID\": \"AliKuai\", \"PayID\": \"1\", \"PayType\": \"2\", \"AmountLimit\": \"0.5,500\"},"
                + "  {\"ID\": \"AliFast\", \"PayID\": \"1\", \"PayType\": \"2\", \"AmountLimit\": \"5\"}]},"
                + "{\"ID\": \"GameCardPay\", \"Name\": \"g\", \"Channel\": ["
                + "  {\"ID\": \"GameCard\", \"PayID\": \"1\", \"PayType\": \"9\", \"BankID\": \"b\", \"Ratio\": \"0.8\","
                + "   \"AmountList\": \"50,10,30\"}]},"
                + "{\"ID\": \"Mo9Pay\", \"Name\": \"m\", \"Channel\": [{\"ID\": \"Mo9Credit\", \"PayType\": \"7\"}]},"
                + "{\"ID\": \"Unknown\", \"Name\": \"u\", \"Channel\": [{\"ID\": \"x\", \"PayID\": \"1\", \"PayType\": \"1\"}]},"
                + "\"not a group\"]}");
        List<PayChannel> channels = new PayChannelParser().parseChannels(app, packet);
        // the entry without a comma in its limit, the group without PayID and the unknown group are
        // dropped; an entry that is no object ends the list
        assertEquals(2, channels.size());
        List<ChannelEntry> ali = channels.get(0).getEntries();
        assertEquals(1, ali.size());
        // AmountLimit "0.5,500" is in yuan: 0.5 × 100 = 50 cents minimum and 500 × 100 = 50000
        // cents maximum.
        assertEquals(50, ali.get(0).getMinAmount());
        assertEquals(50000, ali.get(0).getMaxAmount());
        // a game card's largest value is its maximum
        ChannelEntry card = channels.get(1).getEntries().get(0);
        assertEquals(0, card.getMinAmount());
        // The AmountList "50,10,30" is unsorted; its largest value, 50, gives 5000 cents, and the
        // minimum stays 0.
        assertEquals(5000, card.getMaxAmount());
        // 4000 cents passes and 4001 fails, so this group accepts at most 4000 here, below the
        // entry's 5000 maximum.
        assertTrue(PayChannelFilter.hasGameCardAmountRange(app, channels.get(1), 4000));
        assertTrue(!PayChannelFilter.hasGameCardAmountRange(app, channels.get(1), 4001));
    }
}

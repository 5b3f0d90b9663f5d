/*
 * Tests the cashier screen through ChannelTestBase. Its openCashier opens the screen for an order
 * price, its pay field sets and reads account balances and vouchers, and its server field answers
 * the cashier's requests. The cases cover the channels shown, balance payment with and without a
 * pay password, a typed amount when the price is 0, a password dialog when the balance changes, a
 * voucher worth more than the order, the voucher and kudian popups, a stopped server, and a user
 * who is not logged in. Results arrive in results as {code, description, data} and are awaited
 * with waitUntil.
 */
package com.baidu.platformsdk.pay.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.baidu.platformsdk.pay.cashier.accountamount.KudianListView;
import com.baidu.platformsdk.pay.cashier.accountamount.VoucherListView;
import com.baidu.platformsdk.pay.channel.ChannelTestBase;
import com.baidu.platformsdk.pay.coder.Kudian;
import com.baidu.platformsdk.pay.coder.Voucher;
import com.baidu.platformsdk.pay.result.PayResultStatus;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.server.PayCommands;
import com.baidu.platformsdk.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CashierTest extends ChannelTestBase
{
    /**
     * Reads each child of the channel layout as a Button, so the returned names follow the order
     * the cashier shows them in.
     */
    private static List<String> channelNames(Activity activity)
    {
        LinearLayout channels = find(activity, "bdp_paycenter_layout_channels");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < channels.getChildCount(); i++)
        {
            names.add(((Button) channels.getChildAt(i)).getText().toString());
        }
        return names;
    }

    @Test
    public void cashierShowsTheOrderAndTheServersChannelsFiltered() throws Exception
    {
        // 600 is the order price. Balances use the same unit: a balance of 1000 is offered as at
        // most 10, and paying 600 from it leaves 400.
        Activity activity = openCashier(600);
        assertEquals("元宝", text(find(activity, "bdp_paycenter_tv_product_name")));
        // Baidu beans pay from the balance, not as a channel; WeChat is not installed and there is no
        // SIM for the card channels
        assertEquals("[支付宝, 财付通, 库币, 91豆, Mo9先玩后付]", channelNames(activity).toString());
        // nothing to pay from the account: no balance part
        assertEquals(View.GONE, find(activity, "bdp_paycenter_layout_account_amount").getVisibility());
    }

    @Test
    public void balancePaySetsThePayPasswordFirstAndReachesTheGame() throws Exception
    {
        // A balance of 1000 covers the 600 order, so the use-balance box starts checked.
        pay.setBalance(account.id, 1000);
        Activity activity = openCashier(600);
        CheckBox useBalance = find(activity, "bdp_paycenter_cb_use_balance");
        assertTrue(useBalance.isChecked());
        click(find(activity, "bdp_paycenter_btn_account_pay"));

        // no pay password yet: the set-password page comes first
        EditText pwd = find(activity, "bdp_paycenter_et_pwd_input");
        // "12345" has five digits, one below the minimum of six, so only a toast appears. "135790"
        // is accepted and the payment goes on.
        pwd.setText("12345");
        click(find(activity, "bdp_paycenter_btn_next"));
        assertEquals("密码长度为6-16位", ShadowToast.getTextOfLatestToast());
        pwd.setText("135790");
        click(find(activity, "bdp_paycenter_btn_next"));

        waitUntil(() -> !results.isEmpty());
        assertEquals(0, results.get(0)[0]);
        // The data is an order number expected to start with "P". The balance drops from 1000 by
        // 600 to 400.
        assertTrue(((String) results.get(0)[2]).startsWith("P"));
        assertTrue(activity.isFinishing());
        assertEquals(400, pay.getBalance(account.id));
    }

    @Test
    public void withoutAFixedPriceTheTypedAmountIsPaidFromTheBalance() throws Exception
    {
        pay.setBalance(account.id, 1000);
        // A price of 0 means the user types the amount. The hint shows the most the balance
        // allows: 1000 becomes 10.
        Activity activity = openCashier(0);
        EditText amount = find(activity, "bdp_paycenter_et_input_number");
        assertEquals("最多可用 10 元", amount.getHint().toString());
        // Typing 12 exceeds the 10 allowed and brings up the short-balance toast. Typing 3 is then
        // paid, and the balance goes from 1000 to 700, so each typed unit is worth 100 of the
        // stored balance.
        amount.setText("12");
        click(find(activity, "bdp_paycenter_btn_balance_pay"));
        assertEquals("余额不足，请选择其他支付方式", ShadowToast.getTextOfLatestToast());

        amount.setText("3");
        click(find(activity, "bdp_paycenter_btn_balance_pay"));
        // bdp_paycenter_btn_skp goes on without setting a pay password.
        click(find(activity, "bdp_paycenter_btn_skp"));
        waitUntil(() -> !results.isEmpty());
        assertEquals(0, results.get(0)[0]);
        assertEquals(700, pay.getBalance(account.id));
    }

    @Test
    public void laterPayVerifiesThePasswordAndReportsAShortBalance() throws Exception
    {
        AtomicInteger set = new AtomicInteger(-1);
        // Sets the pay password in advance and waits for code 0. Paying then asks for the password
        // in a dialog instead of showing the set-password page.
        com.baidu.platformsdk.action.PaymentActions.setPayPassword(app, "135790", (c, d, v) -> set.set(c));
        waitUntil(() -> set.get() == 0);
        pay.setBalance(account.id, 1000);
        Activity activity = openCashier(600);
        // the balance is spent elsewhere while the cashier is open
        pay.setBalance(account.id, 100);
        click(find(activity, "bdp_paycenter_btn_account_pay"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText input = dialog.findViewById(ResourceHelper.getId(app, "bdp_paycenter_input"));
        input.setText("000000");
        // A wrong password keeps the dialog open, shows a toast and reports no result. The right
        // password closes the dialog and reports the fail code with the server's text, and the
        // balance stays at 100.
        click(dialog.findViewById(ResourceHelper.getId(app, "bdp_paycenter_btn_dialog_pay")));
        waitUntil(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertTrue(results.isEmpty());

        input.setText("135790");
        click(dialog.findViewById(ResourceHelper.getId(app, "bdp_paycenter_btn_dialog_pay")));
        waitUntil(() -> !results.isEmpty());
        assertFalse(dialog.isShowing());
        assertEquals(PayResultStatus.fail.getCode(), results.get(0)[0]);
        assertEquals("余额不足", results.get(0)[1]);
        assertEquals(100, pay.getBalance(account.id));
    }

    @Test
    public void voucherPaysTheOrderAndPutsWhatIsLeftInTheBalance() throws Exception
    {
        // Of these two vouchers, only V-10 is offered and used for this order, while V-big stays
        // unused.
        pay.addVoucher(account.id, "V-big", 5000, 1000, false);
        pay.addVoucher(account.id, "V-10", 1000, 0, true);
        Activity activity = openCashier(600);
        // With a usable voucher, the use-balance box is hidden.
        assertEquals(View.GONE, find(activity, "bdp_paycenter_cb_use_balance").getVisibility());
        // only the voucher the order may use is offered
        assertEquals("使用余额代金券 10.0 元", ((TextView) find(activity, "bdp_paycenter_tv_voucher_amount")).getText()
                .toString());
        click(find(activity, "bdp_paycenter_cb_use_voucher"));
        // V-10 is worth 1000, which covers the 600 order, so nothing remains to pay.
        assertEquals("还需支付：0 元", ((TextView) find(activity, "bdp_paycenter_tv_remain")).getText().toString());
        click(find(activity, "bdp_paycenter_btn_account_pay"));

        // worth more than the order: the user confirms what goes to the balance
        Dialog tips = ShadowDialog.getLatestDialog();
        // The dialog states that 6 is used and 4 goes to the balance: 1000 minus 600 leaves 400,
        // which is the final balance checked below.
        assertEquals("本次使用 6 元，剩余 4 元存入余额，是否继续？", ((TextView) tips.findViewById(ResourceHelper.getId(app,
                "txtContent"))).getText().toString());
        click(tips.findViewById(ResourceHelper.getId(app, "btnConfirm")));
        // going on without a pay password
        click(find(activity, "bdp_paycenter_btn_skp"));

        waitUntil(() -> !results.isEmpty());
        assertEquals(0, results.get(0)[0]);
        assertTrue(pay.isCouponUsed(account.id, "V-10"));
        assertFalse(pay.isCouponUsed(account.id, "V-big"));
        assertEquals(400, pay.getBalance(account.id));
    }

    /**
     * Idles the main looper so any posted popup update runs, then counts the rows in the latest
     * popup's ListView.
     */
    private static int popupRows(Activity activity)
    {
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView())
                .getChildCount();
    }

    @Test
    public void voucherAndKudianPickersShowTheListTheyAreGiven()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView anchor = new TextView(activity);
        activity.setContentView(anchor);
        VoucherListView vouchers = new VoucherListView(activity, 0);
        // Sets the list with selection 0, then bindViews ties it to the anchor and two text views.
        // Each later update call then shows the popup with the list it is given.
        vouchers.setVouchers(Arrays.asList(new Voucher(), new Voucher()), 0);
        vouchers.getSelectedVoucher();
        vouchers.bindViews(anchor, new TextView(activity), new TextView(activity));
        vouchers.updateVouchers(Arrays.asList(new Voucher(), new Voucher()));
        assertEquals(2, popupRows(activity));
        // an empty list changes nothing; a shorter one is what the popup then shows
        vouchers.updateVouchers(new ArrayList<Voucher>());
        vouchers.updateVouchers(Arrays.asList(new Voucher()));
        assertEquals(1, popupRows(activity));

        KudianListView kudians = new KudianListView(activity, 0);
        kudians.setKudians(Arrays.asList(new Kudian(), new Kudian()), 0);
        kudians.getSelectedKudian();
        kudians.bindViews(anchor, new TextView(activity), new TextView(activity));
        kudians.updateKudians(Arrays.asList(new Kudian(), new Kudian()));
        assertEquals(2, popupRows(activity));
        kudians.updateKudians(Arrays.asList(new Kudian()));
        assertEquals(1, popupRows(activity));
    }

    @Test
    public void payWithoutAnAnswerKeepsTheCashierOpen() throws Exception
    {
        pay.setBalance(account.id, 1000);
        Activity activity = openCashier(600);
        // Stopping the server makes the pay request fail, so the cashier only shows a toast and
        // stays open. The server is started again at the end of the test.
        server.stop();
        click(find(activity, "bdp_paycenter_btn_account_pay"));
        click(find(activity, "bdp_paycenter_btn_skp"));
        waitUntil(() -> "支付失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(results.isEmpty());
        assertFalse(activity.isFinishing());
        server.start();
    }

    @Test
    public void notLoggedInReportsThatAndSendsNothing() throws Exception
    {
        AtomicInteger requests = new AtomicInteger();
        // Counts the calls to the channel-list command. With init called and no user logged in,
        // startPay is expected to report CODE_NOT_LOGIN right away, since results is checked on
        // the very next line.
        server.register(PayCommands.CHANNEL_LIST, request -> {
            requests.incrementAndGet();
            return StandInServer.Reply.fail(1, "");
        });
        BDPlatformPassportContext.getInstance().init(app);
        startPay(600);
        assertEquals(1, results.size());
        assertEquals(PayResultStatus.CODE_NOT_LOGIN, results.get(0)[0]);
        // The sleep and the looper idle give any background request time to arrive before the test
        // checks that none did and that no activity was started.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, requests.get());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

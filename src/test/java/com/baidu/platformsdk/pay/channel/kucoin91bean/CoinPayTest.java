/*
 * Pays from the two coin balances kept by the channel commands, reading them back in cents to see
 * what was taken. Kubi pays only when the balance covers the order, whether a fixed 6 元 order or
 * an amount the user types; 91 beans also need the pay password, set first through PaymentActions,
 * typed into a dialog.
 */
package com.baidu.platformsdk.pay.channel.kucoin91bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.baidu.platformsdk.action.PaymentActions;
import com.baidu.platformsdk.pay.channel.ChannelTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CoinPayTest extends ChannelTestBase
{
    @Test
    public void kubiPaysFromTheBalanceOnlyWhenItCoversTheOrder() throws Exception
    {
        Activity activity = openCashier(600);
        payWith(activity, "库币");
        // With a zero balance, choosing the channel only shows the shortfall tip in a dialog and
        // the game is not called back.
        assertEquals("库币余额不足，当前余额 0", text(find(dialogWith("bdp_paycenter_layout_balance_tips"),
                "bdp_paycenter_layout_balance_tips")));
        assertTrue(results.isEmpty());

        // Kind 1 is the balance the Kubi channel draws from here: 1000 cents.
        channels.setCoins(account.id, 1, 1000);
        payWith(activity, "库币");
        waitUntil(() -> shows(activity, "bdp_paycenter_tv_need_pay_number"));
        // The 600-cent order is shown as 6 Kubi.
        assertEquals("需支付：6 库币", text(find(activity, "bdp_paycenter_tv_need_pay_number")));
        click(find(activity, "bdp_paycenter_btn_pay"));
        waitUntil(() -> !results.isEmpty());
        assertEquals(0, results.get(0)[0]);
        assertTrue(((String) results.get(0)[2]).startsWith("C"));
        // 1000 − 600 = 400 cents left.
        assertEquals(400, channels.getCoins(account.id, 1));
    }

    @Test
    public void aTypedKubiAmountIsPaidToTheFen() throws Exception
    {
        channels.setCoins(account.id, 1, 1000);
        Activity activity = openCashier(0);
        payWith(activity, "库币");
        waitUntil(() -> shows(activity, "bdp_paycenter_et_money"));
        // "2.10" is read to the fen: 210 cents, leaving 1000 − 210 = 790.
        type(find(activity, "bdp_paycenter_et_money"), "2.10");
        click(find(activity, "bdp_paycenter_btn_pay"));
        waitUntil(() -> !results.isEmpty());
        assertEquals(0, results.get(0)[0]);
        assertEquals(790, channels.getCoins(account.id, 1));
    }

    @Test
    public void bean91AsksForThePayPasswordBeforePaying() throws Exception
    {
        AtomicInteger set = new AtomicInteger(-1);
        // The password is set on the server first, and the test waits for result code 0 before
        // paying.
        PaymentActions.setPayPassword(app, "135790", (c, d, v) -> set.set(c));
        waitUntil(() -> set.get() == 0);
        channels.setCoins(account.id, 2, 1000);
        Activity activity = openCashier(600);
        payWith(activity, "91豆");
        waitUntil(() -> shows(activity, "bdp_paycenter_btn_pay"));
        click(find(activity, "bdp_paycenter_btn_pay"));

        Dialog password = dialogWith("bdp_paycenter_input");
        // the find-password address comes with the dialog and clears its field: type after it
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        type(find(password, "bdp_paycenter_input"), "000000");
        click(find(password, "bdp_paycenter_btn_dialog_pay"));
        waitUntil(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(password.isShowing());
        // A wrong password shows a toast, keeps the dialog open and takes nothing from the kind-2
        // balance.
        assertEquals(1000, channels.getCoins(account.id, 2));

        type(find(password, "bdp_paycenter_input"), "135790");
        click(find(password, "bdp_paycenter_btn_dialog_pay"));
        waitUntil(() -> !results.isEmpty());
        assertEquals(0, results.get(0)[0]);
        // The right password pays: 1000 − 600 = 400 cents left.
        assertEquals(400, channels.getCoins(account.id, 2));
    }
}

/*
 * Drives the cashier's cash-card and credit-card payments under Robolectric through helpers from
 * ChannelTestBase, such as payWith, find, type, click, waitUntil and dialogWith. The `channels`
 * back end holds card balances, bound cards and the SMS codes it sent, and `results` collects each
 * payment callback as {status, text}. The tests check that the form reports one missing field at a
 * time and that the SMS dialog checks the code before paying. They also check that a card becomes
 * bound only after a successful payment and that a bound card can be removed from the card
 * management dialog.
 */
package com.baidu.platformsdk.pay.channel.yibao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.platformsdk.pay.channel.ChannelTestBase;
import com.baidu.platformsdk.pay.channel.yibao.common.CardType;
import com.baidu.platformsdk.pay.coder.PayChannelItem;
import com.baidu.platformsdk.pay.result.PayResultStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CardPayTest extends ChannelTestBase
{
    /**
     * A 16-digit number that passes the card check; its 12-digit prefix, typed in the first test,
     * is still refused.
     */
    private static final String CASH_CARD = "6222021234567890";
    private static final String PHONE = "13800000001";

    /** Fills the new cash card form and pays; the SMS dialog comes up. */
    private Dialog payWithNewCashCard(Activity activity) throws Exception
    {
        payWith(activity, "储蓄卡");
        // The card form appears only after the channel is chosen, so typing before this wait would
        // find no field.
        waitUntil(() -> shows(activity, "edt_card_number"));
        type(find(activity, "edt_card_number"), CASH_CARD);
        type(find(activity, "edt_card_phone"), PHONE);
        type(find(activity, "edt_id_card"), "110101199001011234");
        type(find(activity, "edt_realname"), "张三");
        click(find(activity, "btn_pay"));
        // Returns the SMS dialog; no payment result exists until a code is confirmed in it.
        return dialogWith("edt_verify_code");
    }

    /** Asks for the code and types it. */
    private void confirmWithSentCode(Dialog sms, String phone) throws Exception
    {
        // Clears earlier toasts, for example from the first test's own code request, so the wait
        // below cannot pass on an old "验证码已发送" before the new code is sent.
        ShadowToast.reset();
        click(find(sms, "bdp_paycenter_btn_get_verify_code"));
        waitUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // Reads the code the back end sent to that phone, so the typed code always matches it.
        type(find(sms, "edt_verify_code"), channels.getSentCode(phone));
        click(find(sms, "bdp_paycenter_btn_dialog_pay"));
    }

    /**
     * Validation answers on the main thread, so the toast can be read right after the click
     * without waiting.
     */
    private void assertToastAfterPay(Activity activity, String toast) throws Exception
    {
        click(find(activity, "btn_pay"));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newCashCardIsCheckedThenPaysThroughTheSmsCheck() throws Exception
    {
        insertSim();
        Activity activity = openCashier(600);
        payWith(activity, "储蓄卡");
        waitUntil(() -> shows(activity, "edt_card_number"));
        // The 600 passed to openCashier is shown as 6 yuan.
        assertEquals("支付金额：6 元", text(find(activity, "txt_pay_money")));
        // Each click reports only the first failing check, in this order: card number (empty, then
        // too short), phone, ID number, holder name.
        assertToastAfterPay(activity, "请输入正确的储蓄卡号");
        type(find(activity, "edt_card_number"), "622202123456");
        assertToastAfterPay(activity, "请输入正确的储蓄卡号");
        type(find(activity, "edt_card_number"), CASH_CARD);
        assertToastAfterPay(activity, "请输入手机号");
        type(find(activity, "edt_card_phone"), PHONE);
        assertToastAfterPay(activity, "请输入身份证号");
        type(find(activity, "edt_id_card"), "110101199001011234");
        assertToastAfterPay(activity, "请输入持卡人姓名");
        type(find(activity, "edt_realname"), "张三");
        click(find(activity, "btn_pay"));

        Dialog sms = dialogWith("edt_verify_code");
        // Paying with an empty code is refused, and so is a 5-digit code; the dialog stays open
        // after both.
        click(find(sms, "bdp_paycenter_btn_dialog_pay"));
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        click(find(sms, "bdp_paycenter_btn_get_verify_code"));
        waitUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        type(find(sms, "edt_verify_code"), "12345");
        click(find(sms, "bdp_paycenter_btn_dialog_pay"));
        assertEquals("请输入6位验证码", ShadowToast.getTextOfLatestToast());
        assertTrue(sms.isShowing());

        // the card has no money: unpaid
        type(find(sms, "edt_verify_code"), channels.getSentCode(PHONE));
        click(find(sms, "bdp_paycenter_btn_dialog_pay"));
        waitUntil(() -> !results.isEmpty());
        // The failure carries the back end's text, and a failed payment leaves the card unbound.
        assertEquals(PayResultStatus.fail.getCode(), results.get(0)[0]);
        assertEquals("银行卡余额不足", results.get(0)[1]);
        assertFalse(channels.isBound(account.id, CASH_CARD));

        // A balance of 1000 covers the 600. A new cashier is opened, and results is cleared so the
        // next wait sees only the new callback.
        channels.setCardBalance(CASH_CARD, 1000);
        results.clear();
        confirmWithSentCode(payWithNewCashCard(openCashier(600)), PHONE);
        waitUntil(() -> !results.isEmpty());
        // Status 0 is success, and only now is the card bound.
        assertEquals(0, results.get(0)[0]);
        assertTrue(channels.isBound(account.id, CASH_CARD));
    }

    @Test
    public void cardManageDialogTakesCardsBeforeItFirstShows() throws Exception
    {
        // updateCards is handed an empty list before show(); the unbind layout must still come up
        // visible.
        PayBankCardDisBindDialog dialog = new PayBankCardDisBindDialog(
                Robolectric.buildActivity(Activity.class).setup().get(), CardType.cashCard);
        dialog.updateCards(new ArrayList<PayChannelItem>());
        dialog.show();
        assertEquals(View.VISIBLE, find(dialog, "bdp_paycenter_layout_unbind_parent").getVisibility());
    }

    @Test
    public void aWrongSmsCodeCanBeTypedAgain() throws Exception
    {
        insertSim();
        channels.setCardBalance(CASH_CARD, 1000);
        Dialog sms = payWithNewCashCard(openCashier(600));
        // Six digits pass the length check but differ from the sent code. The wait also stops on
        // any result, so a payment here fails the assertion instead of timing out.
        type(find(sms, "edt_verify_code"), "111111");
        click(find(sms, "bdp_paycenter_btn_dialog_pay"));
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()) || !results.isEmpty());
        assertTrue(results.isEmpty());
        assertTrue(sms.isShowing());

        // The same dialog takes a new code after the wrong one.
        confirmWithSentCode(sms, PHONE);
        waitUntil(() -> !results.isEmpty());
        assertEquals(0, results.get(0)[0]);
    }

    @Test
    public void boundCreditCardIsUnboundOrPaysThroughTheSmsCheck() throws Exception
    {
        insertSim();
        // Two bound credit cards. Only the second has a balance, and it has its own phone, so its
        // code is later read for 13800000002.
        channels.bindCard(account.id, true, "招商银行", "4392250012345678", PHONE);
        channels.bindCard(account.id, true, "建设银行", "6225880011112222", "13800000002");
        channels.setCardBalance("6225880011112222", 1000);
        Activity activity = openCashier(600);
        payWith(activity, "信用卡");
        waitUntil(() -> shows(activity, "bdp_paycenter_layout_cards"));
        ViewGroup cards = find(activity, "bdp_paycenter_layout_cards");
        // One row per bound card.
        assertEquals(2, cards.getChildCount());

        click(find(activity, "bdp_paycenter_btn_card_manage"));
        Dialog manage = dialogWith("bdp_paycenter_layout_card_parent");
        ViewGroup rows = find(manage, "bdp_paycenter_layout_card_parent");
        // Removes the first row's card; the tip names its full number before the removal is
        // confirmed.
        click(find((ViewGroup) rows.getChildAt(0), "bdp_paycenter_bank_card_remove_bind"));
        assertEquals("确定解绑卡号 4392250012345678 吗？", text(find(manage, "bdp_paycenter_tv_dialog_remove_tips")));
        click(find(manage, "bdp_paycenter_btn_dialog_ensure"));
        waitUntil(() -> !channels.isBound(account.id, "4392250012345678"));
        // Waits on both the back end and the cashier's list, which drops to the one remaining
        // card.
        waitUntil(() -> cards.getChildCount() == 1);
        assertTrue(text(cards.getChildAt(0)).contains("6225880011112222"));

        // Clicking a bound card goes straight to the SMS dialog, with no card form.
        click(cards.getChildAt(0));
        confirmWithSentCode(dialogWith("edt_verify_code"), "13800000002");
        waitUntil(() -> !results.isEmpty());
        assertEquals(0, results.get(0)[0]);
    }
}

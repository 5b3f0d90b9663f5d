package com.baidu.platformsdk.pay.cashier.accountamount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.platformsdk.pay.coder.Kudian;
import com.baidu.platformsdk.pay.coder.Voucher;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccountAmountPayViewDispatcherTest
{
    private static Voucher voucher(double yuan)
    {
        Voucher voucher = new Voucher();
        voucher.setAmount(yuan);
        voucher.setType(Voucher.VoucherType.Normal_Voucher);
        return voucher;
    }

    /**
     * Only fields declared on the object's own class are found, not inherited ones.
     */
    private static void setField(Object target, String name, Object value) throws Exception
    {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void theChosenBalanceVoucherOrKudianDecidesWhatIsLeftToPay() throws Exception
    {
        AccountAmountPayViewDispatcher dispatcher = new AccountAmountPayViewDispatcher();
        Voucher two = voucher(2);
        Voucher three = voucher(3);
        List<Voucher> vouchers = new ArrayList<Voucher>(Arrays.asList(two, three));
        Kudian kudian = new Kudian();
        setField(kudian, "amount", 3.0);
        // 300 and 600 are cents: a 3 元 balance and a 6 元 order, matching the comments below.
        dispatcher.setPayInfo(300, 600, vouchers, false, true, new ArrayList<Kudian>(Arrays.asList(kudian)));
        // the balance is listed first, as a Baidu coin voucher
        assertEquals(Voucher.VoucherType.Baidu_coin_Voucher, dispatcher.getVoucherList().get(0).getType());
        assertEquals(3.0, dispatcher.getVoucherList().get(0).getAmount(), 0);
        assertTrue(dispatcher.hasPayOption());
        // the first voucher is 2 元: with the 3 元 balance it does not cover 6 元
        assertFalse(dispatcher.canVoucherCoverWithBalance());

        dispatcher.setPayMode(AccountAmountPayViewDispatcher.MODE_BEAN);
        assertEquals(AccountAmountPayViewDispatcher.STATE_BEAN_PARTIAL, dispatcher.computeState());
        // With the balance alone, 600 - 300 = 300 is still owed.
        assertEquals(300, dispatcher.getBalanceShortfall());

        // a voucher alone leaves the rest to a channel
        dispatcher.setSelectedVoucher(two);
        dispatcher.setPayMode(AccountAmountPayViewDispatcher.MODE_VOUCHER_ONLY);
        assertEquals(AccountAmountPayViewDispatcher.STATE_VOUCHER_PARTIAL, dispatcher.computeState());
        // The 2 元 voucher leaves 600 - 200 = 400.
        assertEquals(400, dispatcher.getVoucherRemain());
        // with the balance it covers the order only when both together are enough
        assertFalse(dispatcher.canMergeVoucher());
        dispatcher.setSelectedVoucher(three);
        dispatcher.setPayMode(AccountAmountPayViewDispatcher.MODE_BEAN_VOUCHER);
        assertTrue(dispatcher.canMergeVoucher());
        // The order less the 3 元 voucher: 600 - 300 = 300.
        assertEquals(300, dispatcher.getRealPayAmount());
        // a voucher or Kudian chosen and then cleared takes nothing off
        dispatcher.setSelectedVoucher(null);
        assertFalse(dispatcher.canMergeVoucher());
        dispatcher.setSelectedKudian(kudian);
        assertTrue(dispatcher.canMergeKudian());
        dispatcher.setSelectedKudian(null);
        assertFalse(dispatcher.canMergeKudian());

        // no fixed price: the user types the amount; a disabled account has no option
        AccountAmountPayViewDispatcher nonFix = new AccountAmountPayViewDispatcher();
        // An order amount of 0 selects non-fixed mode.
        nonFix.setPayInfo(300, 0, new ArrayList<Voucher>(), false, false, null);
        assertTrue(nonFix.isNonFixMode());
        assertEquals(AccountAmountPayViewDispatcher.STATE_NON_FIX, nonFix.computeState());
        AccountAmountPayViewDispatcher disabled = new AccountAmountPayViewDispatcher();
        disabled.setPayInfo(900, 600, new ArrayList<Voucher>(Arrays.asList(voucher(9))), true, true, null);
        assertFalse(disabled.hasPayOption());
    }
}

package com.baidu.platformsdk.pay.model;

import android.content.Context;

import java.math.BigDecimal;
import java.util.List;

/**
 * Amounts: the pay code counts in cents (long); the server and the screens use yuan.
 */
public class AmountConverter
{
    /**
     * Yuan to cents, rounded to the nearest cent (0.29 gives 29).
     */
    public static long toCents(double yuan)
    {
        // Rounds rather than casts: 0.29 * 100 is 28.999999999999996 in double, and a cast would
        // give 28.
        return Math.round(yuan * 100);
    }

    /**
     * Cents as yuan text without needless zeros: 600 gives "6", 650 "6.5", 605 "6.05".
     */
    public static String formatAmount(long cents)
    {
        // valueOf(cents, 2) is exact with no double step. Stripping 1000 cents gives 1E+1 (scale
        // -1), and setScale(0) turns it back into 10.
        BigDecimal yuan = BigDecimal.valueOf(cents, 2).stripTrailingZeros();
        if (yuan.scale() < 0)
        {
            yuan = yuan.setScale(0);
        }
        return yuan.toPlainString();
    }

    /**
     * The balance in cents.
     */
    public static long getBalanceCent(AccountBalance balance)
    {
        return balance.getCents();
    }

    public static String formatBalance(AccountBalance balance)
    {
        return formatAmount(getBalanceCent(balance));
    }

    /**
     * Whether the balance covers the amount (cents).
     */
    public static boolean isEnough(AccountBalance balance, long cents)
    {
        // Both sides are in cents, so no floating-point comparison is involved.
        return getBalanceCent(balance) >= cents;
    }

    /**
     * What the balance keeps after paying the amount (cents).
     */
    public static long getRemainingCent(AccountBalance balance, long cents)
    {
        // Negative when the balance falls short.
        return getBalanceCent(balance) - cents;
    }

    /**
     * The amounts as yuan texts, in the same order.
     */
    public static String[] toTexts(List<Long> amounts)
    {
        if (amounts == null)
        {
            // A null list gives an empty array rather than an exception.
            return new String[0];
        }
        String[] texts = new String[amounts.size()];
        for (int i = 0; i < texts.length; i++)
        {
            // Unboxing a null element throws NullPointerException.
            texts[i] = formatAmount(amounts.get(i));
        }
        return texts;
    }

    /**
     * An amount in whole yuan (the cents below are dropped), as the pages take whole yuan.
     */
    public static long normalize(long cents)
    {
        // Integer division drops the cents: 1299 gives 1200, and -150 gives -100.
        return cents / 100 * 100;
    }

    /**
     * The whole part of an amount.
     */
    public static long toLong(double amount)
    {
        // The cast truncates toward zero: 9.99 gives 9, and -1.5 gives -1.
        return (long) amount;
    }

    /**
     * A typed number of beans must be above 0; otherwise a tip is shown and false returned.
     */
    public static boolean checkBalance(Context context, int beans)
    {
        // Both zero and negative counts are refused with the same tip.
        if (beans <= 0)
        {
            PayModelUtils.showMoneyInvalidTip(context);
            return false;
        }
        return true;
    }
}

package com.baidu.platformsdk.pay.coder;

import com.baidu.platformsdk.pay.model.AmountConverter;

/**
 * A voucher of the user's account, as the balance query lists it for the order. Amount in yuan.
 */
public class Voucher
{
    public enum VoucherType
    {
        /** The Baidu bean balance shown as the first card of the list. */
        Baidu_coin_Voucher,
        /** Pays the order; what it is worth above the order goes to the balance. */
        Balance_Voucher,
        /** Pays the order; what it is worth above the order is lost. */
        Normal_Voucher
    }

    /**
     * These package-private fields can be set directly from this package; only amount and type
     * have setters.
     */
    String id;
    /**
     * In yuan as a double; convert with AmountConverter.toCents before comparing or adding it to
     * cent amounts.
     */
    private double amount;
    private VoucherType type;
    String title;
    String category;
    String description;
    String expireDate;
    /**
     * The flags stay the strings the server sent; compare them with "1" using equals.
     */
    String expireEndFlag;
    String diffConditionMoney;
    String unusableFlag;

    public String getId()
    {
        return id;
    }

    public double getAmount()
    {
        return amount;
    }

    public void setAmount(double amount)
    {
        this.amount = amount;
    }

    public VoucherType getType()
    {
        return type;
    }

    public void setType(VoucherType type)
    {
        this.type = type;
    }

    /**
     * The amount as shown: yuan without needless zeros.
     */
    public String getValue()
    {
        // Rounds to cents first so double error never shows: 0.29 becomes 29 cents and prints
        // "0.29", and 5.0 prints "5".
        return AmountConverter.formatAmount(AmountConverter.toCents(amount));
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * "15" for a voucher that came from Kudian.
     */
    public String getCategory()
    {
        return category;
    }

    public String getDescription()
    {
        return description;
    }

    public String getExpireDate()
    {
        return expireDate;
    }

    /**
     * "1" when the voucher runs out soon, else "0".
     */
    public String getExpireEndFlag()
    {
        return expireEndFlag;
    }

    /**
     * How much more the order would have to cost for the voucher to be usable ("0" when usable).
     */
    public String getDiffConditionMoney()
    {
        return diffConditionMoney;
    }

    /**
     * "1" when the voucher cannot pay this order.
     */
    public String getUnusableFlag()
    {
        return unusableFlag;
    }
}

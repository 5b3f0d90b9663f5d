package com.baidu.platformsdk.pay.coder;

/**
 * Kudian (K points) of the user's account, as the balance query lists them. Amount in yuan.
 */
public class Kudian
{
    public enum KudianType
    {
        /** Pays the order; what it is worth above the order goes to the balance. */
        Balance_Kudian,
        /** Pays the order; what it is worth above the order is lost. */
        Normal_Kudian
    }

    /**
     * The fields are package-private and have no setters, so only code in this package fills a
     * Kudian.
     */
    String id;
    /**
     * The amount is a double in yuan, so fractional amounts may not be exact.
     */
    double amount;
    KudianType type;
    String expireDate;

    public String getId()
    {
        return id;
    }

    public double getAmount()
    {
        return amount;
    }

    public KudianType getType()
    {
        return type;
    }

    public String getExpireDate()
    {
        return expireDate;
    }
}

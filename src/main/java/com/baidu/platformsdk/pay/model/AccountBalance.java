package com.baidu.platformsdk.pay.model;

/**
 * A balance in one currency (0 Baidu bean, 1 Kubi, 2 91 bean): amount / precision coins (precision
 * 1, 10 or 100), each worth exchangeRate yuan.
 */
public class AccountBalance
{
    private float exchangeRate;
    private int currencyType;
    private long amount;
    /**
     * Defaults to 1. A precision of 0 makes the division infinite, and Math.round then returns
     * Long.MAX_VALUE.
     */
    private int precision = 1;

    public void setExchangeRate(float exchangeRate)
    {
        this.exchangeRate = exchangeRate;
    }

    public void setCurrencyType(int currencyType)
    {
        this.currencyType = currencyType;
    }

    public void setAmount(long amount)
    {
        this.amount = amount;
    }

    public void setPrecision(int precision)
    {
        this.precision = precision;
    }

    /**
     * What the balance is worth, in cents.
     */
    long getCents()
    {
        // Computed in double so amount * 100 cannot overflow long, and rounding absorbs float
        // error in the rate. For example, 250 at precision 10 and rate 1.0 gives 2500 cents.
        return Math.round(amount * (double) exchangeRate * 100 / precision);
    }

    /**
     * The value in yuan of a whole number of Baidu beans the user typed (one bean is one yuan).
     */
    public static double getAmount(int beans)
    {
        return beans;
    }
}

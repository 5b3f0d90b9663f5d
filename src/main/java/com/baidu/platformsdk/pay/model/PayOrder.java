package com.baidu.platformsdk.pay.model;

/**
 * The game's order being paid. Amounts are in cents: the total the game asks for, the part paid
 * by the chosen way (less than the total when a voucher, Kudian or balance covers the rest) and
 * the balance the user chose to use.
 */
public class PayOrder
{
    private String orderId;
    private String productName;
    private long totalAmount;
    private long payAmount;
    private long balanceAmount;

    /**
     * @param orderId the game's own order number
     * @param productName what the game sells
     * @param totalAmount in cents; 0 lets the user type the amount
     */
    public PayOrder(String orderId, String productName, long totalAmount)
    {
        this.orderId = orderId;
        this.productName = productName;
        this.totalAmount = totalAmount;
        // The paid part starts as the whole total and changes only through setPayAmount.
        this.payAmount = totalAmount;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public String getProductName()
    {
        return productName;
    }

    public long getTotalAmount()
    {
        return totalAmount;
    }

    public void setAmount(long totalAmount)
    {
        // Changes only the total; payAmount keeps its old value unless setPayAmount is also
        // called.
        this.totalAmount = totalAmount;
    }

    public long getPayAmount()
    {
        return payAmount;
    }

    public void setPayAmount(long payAmount)
    {
        this.payAmount = payAmount;
    }

    public long getBalanceAmount()
    {
        return balanceAmount;
    }

    public void setBalanceAmount(long balanceAmount)
    {
        this.balanceAmount = balanceAmount;
    }

    /**
     * How many of the product one yuan buys, for an order whose amount the user types (the game's
     * pay call sets no ratio: 1).
     */
    public int getExchangeRatio()
    {
        // Always 1, whatever the order.
        return 1;
    }

    /**
     * True when the game set the price; false when the user types the amount.
     */
    public boolean isFixedAmount()
    {
        // A total of 0 or below means the user types the amount. A positive setAmount makes the
        // order fixed from then on.
        return totalAmount > 0;
    }
}

/*
 * Holds one order-history entry as nine strings that are set once in the constructor; only the
 * item name, amount, start time and state message have getters.
 */
package com.baidu.platformsdk.pay.coder;

/**
 * One order of the user's order history, as the server lists it.
 */
public class ConsumeOrder
{
    private final String appName;
    private final String orderType;
    private final String cashOrderSerial;
    private final String itemName;
    /**
     * The amount and start time stay as the server's strings; nothing here parses or formats them.
     */
    private final String amount;
    private final String startDateTime;
    private final String orderStatus;
    private final String stateMsg;
    private final String payName;

    /**
     * Arguments are stored as given with no null or format check, and all fields are final, so an
     * entry never changes after it is built.
     */
    public ConsumeOrder(String appName, String orderType, String cashOrderSerial, String itemName, String amount,
            String startDateTime, String orderStatus, String stateMsg, String payName)
    {
        this.appName = appName;
        this.orderType = orderType;
        this.cashOrderSerial = cashOrderSerial;
        this.itemName = itemName;
        this.amount = amount;
        this.startDateTime = startDateTime;
        this.orderStatus = orderStatus;
        this.stateMsg = stateMsg;
        this.payName = payName;
    }

    public String getItemName()
    {
        return itemName;
    }

    public String getAmount()
    {
        return amount;
    }

    public String getStartDateTime()
    {
        return startDateTime;
    }

    public String getStateMsg()
    {
        return stateMsg;
    }
}

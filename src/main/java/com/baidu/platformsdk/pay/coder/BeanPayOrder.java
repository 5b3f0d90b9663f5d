package com.baidu.platformsdk.pay.coder;

import com.baidu.platformsdk.pay.model.AccountBalance;

/**
 * A paid bean order: the server's order number and the balance left.
 */
public class BeanPayOrder
{
    private String cashOrderSerial;
    private AccountBalance balance;

    public void setCashOrderSerial(String cashOrderSerial)
    {
        this.cashOrderSerial = cashOrderSerial;
    }

    /**
     * Returns the cash order serial; the getter's name differs from the setter's.
     */
    public String getOrderId()
    {
        return cashOrderSerial;
    }

    public void setBalance(AccountBalance balance)
    {
        this.balance = balance;
    }

    public AccountBalance getBalance()
    {
        return balance;
    }
}

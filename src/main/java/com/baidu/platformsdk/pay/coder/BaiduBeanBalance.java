package com.baidu.platformsdk.pay.coder;

import java.util.ArrayList;
import java.util.List;

/**
 * What the user's account can pay an order with: the Baidu bean balance (cents), the vouchers
 * and Kudian, and the account's pay settings.
 */
public class BaiduBeanBalance
{
    /**
     * The fields are package-private so BalanceRequestFactory fills them directly. Only
     * payPasswordSet has a setter.
     */
    long accountBalance;
    /**
     * Both lists start empty, so they are empty rather than null when the server lists none.
     */
    List<Voucher> voucherList = new ArrayList<Voucher>();
    List<Kudian> kudianList = new ArrayList<Kudian>();
    boolean balanceVoucherUncontrolled;
    boolean balanceKudianUncontrolled;
    boolean payDisabled;
    boolean payPasswordSet;

    public long getAccountBalance()
    {
        return accountBalance;
    }

    public List<Voucher> getVoucherList()
    {
        return voucherList;
    }

    public List<Kudian> getKudianList()
    {
        return kudianList;
    }

    /**
     * True when a balance voucher worth more than the order may be used without the switch that
     * rounds the order up to whole yuan.
     */
    public boolean isBalanceVoucherUncontrolled()
    {
        return balanceVoucherUncontrolled;
    }

    public boolean isBalanceKudianUncontrolled()
    {
        return balanceKudianUncontrolled;
    }

    /**
     * True when the account may not pay from its balance, vouchers or Kudian.
     */
    public boolean isPayDisabled()
    {
        return payDisabled;
    }

    public boolean isPayPasswordSet()
    {
        return payPasswordSet;
    }

    public void setPayPasswordSet(boolean payPasswordSet)
    {
        this.payPasswordSet = payPasswordSet;
    }
}

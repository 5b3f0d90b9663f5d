package com.baidu.platformsdk.pay.coder;

import com.baidu.platformsdk.pay.model.AccountBalance;

/**
 * The 91 bean balance and whether paying with it needs the pay password.
 */
public class Bean91Balance
{
    private final AccountBalance balance;
    private final boolean passwordRequired;

    /**
     * Package-private: BalanceRequestFactory builds it from the 91 bean answer.
     */
    Bean91Balance(AccountBalance balance, boolean passwordRequired)
    {
        this.balance = balance;
        this.passwordRequired = passwordRequired;
    }

    public AccountBalance getBalance()
    {
        return balance;
    }

    public boolean isPasswordRequired()
    {
        return passwordRequired;
    }
}

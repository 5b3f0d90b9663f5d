package com.baidu.platformsdk.account.coder;

import android.text.TextUtils;

/**
 * The saved auto-login credential of one account: its account type (0 Baidu, 1 Bridetra, 2 91,
 * 4 auth), the account id and the sign the server gave for auto-login.
 */
public class AutoLoginToken
{
    private int accountType;
    private String accountId;
    private String loginSign;

    public int getAccountType()
    {
        return accountType;
    }

    public void setAccountType(int accountType)
    {
        this.accountType = accountType;
    }

    public String getAccountId()
    {
        return accountId;
    }

    public void setAccountId(String accountId)
    {
        this.accountId = accountId;
    }

    public String getLoginSign()
    {
        return loginSign;
    }

    public void setLoginSign(String loginSign)
    {
        this.loginSign = loginSign;
    }

    /**
     * True when both tokens belong to the same account: same type and same account id. The sign is
     * not compared.
     */
    public boolean matches(AutoLoginToken token)
    {
        // token must not be null. Two null ids of the same type count as a match, since
        // TextUtils.equals treats null equal to null.
        return accountType == token.accountType && TextUtils.equals(accountId, token.accountId);
    }

    @Override
    public String toString()
    {
        // Prints only the type and the id; the login sign never appears in this text.
        return "AutoLoginToken {type:" + accountType + ", id:" + accountId + "}";
    }
}

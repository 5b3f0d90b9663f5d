package com.baidu.platformsdk.account.coder;

/**
 * Where a verify code was sent: the account's mail address or phone number.
 */
public class SecurityInfo
{
    /**
     * Either field may be null. The parser builds this only when at least one of the two is
     * present.
     */
    private String email;
    private String phoneNo;

    public SecurityInfo(String email, String phoneNo)
    {
        this.email = email;
        this.phoneNo = phoneNo;
    }

    public String getEmail()
    {
        return email;
    }

    public String getPhoneNo()
    {
        return phoneNo;
    }
}

package com.baidu.platformsdk.account.coder;

/**
 * What a login task hands back for a status that is not plain success: the access token, the user
 * name and account type, and the server's guide for the next step.
 */
public class LoginContext
{
    private String accessToken;
    private String userName;
    private int accountType;
    private LoginGuide loginGuide;

    public String getAccessToken()
    {
        return accessToken;
    }

    public void setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public void setAccountType(int accountType)
    {
        this.accountType = accountType;
    }

    public void setLoginGuide(LoginGuide loginGuide)
    {
        this.loginGuide = loginGuide;
    }

    /**
     * Null unless a task set one. AccountLinkCoder sets it only when the server sent a title or a
     * text.
     */
    public LoginGuide getLoginGuide()
    {
        return loginGuide;
    }
}

/*
 * Stand-in for the passport sign-in SDK's account manager (com.baidu.sapi2), which cannot be had.
 * Written from the SDK's callers: it keeps the signed-in session and the account service
 * (SapiAccountService) that signs in.
 */
package com.baidu.sapi2;

public class SapiAccountManager
{
    private static final SapiAccountManager instance = new SapiAccountManager();

    private SapiAccount session;
    private final SapiAccountService accountService = new SapiAccountService(this);

    public static SapiAccountManager getInstance()
    {
        return instance;
    }

    public SapiAccountService getAccountService()
    {
        return accountService;
    }

    synchronized void setSession(SapiAccount session)
    {
        this.session = session;
    }

    /**
     * The stand-in signs in without settings.
     */
    public void init(SapiConfiguration configuration)
    {
    }

    /**
     * The signed-in account, null when nobody signed in.
     */
    public synchronized SapiAccount getSession()
    {
        return session;
    }

    /**
     * One value of the session ("bduss", "username"), null when nobody signed in.
     */
    public synchronized String getSession(String key)
    {
        if (session == null)
        {
            return null;
        }
        if ("bduss".equals(key))
        {
            return session.bduss;
        }
        if ("username".equals(key))
        {
            return session.username;
        }
        return null;
    }
}

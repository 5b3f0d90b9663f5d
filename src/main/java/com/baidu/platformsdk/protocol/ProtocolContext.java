package com.baidu.platformsdk.protocol;

import android.content.Context;

import com.baidu.platformsdk.product.ProductInfo;

/**
 * State of the protocol session: what the handshake (ProtocolRequest) gave and whether the check
 * after it (CoderRequest) passed. Until both succeeded, actions run the handshake first.
 */
public class ProtocolContext
{
    /**
     * One session is shared by every coder that uses getInstance.
     */
    private static final ProtocolContext instance = new ProtocolContext();

    private String sessionId;
    private String configVersion;
    private ProductInfo productInfo;
    private int accountPreferType;
    private boolean sessionChecked;
    private ProtocolListener protocolListener;

    private ProtocolContext()
    {
    }

    public static ProtocolContext getInstance()
    {
        return instance;
    }

    /**
     * True until the handshake and the session check both succeeded.
     */
    public synchronized boolean needPreAction()
    {
        return !sessionChecked;
    }

    /**
     * Keeps what the handshake gave; the session still has to be checked.
     */
    public synchronized void setSession(String sessionId, String configVersion, ProductInfo productInfo,
            int accountPreferType)
    {
        this.sessionId = sessionId;
        this.configVersion = configVersion;
        this.productInfo = productInfo;
        this.accountPreferType = accountPreferType;
        // Each new handshake resets the check, so actions keep running pre-actions until
        // setSessionChecked is called again.
        this.sessionChecked = false;
    }

    public synchronized void setSessionChecked()
    {
        this.sessionChecked = true;
    }

    /**
     * Drops the session; the next action runs the handshake again.
     */
    public synchronized void clearSession()
    {
        sessionId = null;
        configVersion = null;
        productInfo = null;
        accountPreferType = 0;
        // 0 is also what the handshake stores when AccountPreferType is missing.
        sessionChecked = false;
    }

    public synchronized String getSessionId()
    {
        return sessionId;
    }

    /**
     * Version of the server's basic config, from the handshake.
     */
    public synchronized String getConfigVersion()
    {
        return configVersion;
    }

    public synchronized ProductInfo getProductInfo()
    {
        return productInfo;
    }

    /**
     * Kinds of account the game takes, from the handshake: 0 all, 1 Baidu, Bridetra and auth,
     * 2 Baidu and 91, 4 Baidu and auth.
     */
    public synchronized int getAccountPreferType(Context context)
    {
        // The context argument is not read. The value is 0 before a handshake and after
        // clearSession.
        return accountPreferType;
    }

    public synchronized void setProtocolListener(ProtocolListener protocolListener)
    {
        this.protocolListener = protocolListener;
    }
}

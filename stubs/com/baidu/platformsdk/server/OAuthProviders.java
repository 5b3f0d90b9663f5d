/*
 * Stand-in for the sign-in servers of QQ, WeChat and the KK app, which cannot be had. The auth
 * stand-ins on the device (wxpay.BDPWXPaySDK, kkauth.KkAuthClient) ask it for a one-time code for
 * the user signed in to that app, and the stand-in server's login commands exchange the code for
 * that user's openid. Kept in memory; each provider has one signed-in user per process.
 */
package com.baidu.platformsdk.server;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class OAuthProviders
{
    public static final String QQ = "qq";
    public static final String WEIXIN = "wx";
    public static final String KK = "kk";

    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, String> signedInUsers = new HashMap<String, String>();
    private static final Map<String, String> codes = new HashMap<String, String>();

    /**
     * Openid of the user signed in to the provider's app on this device.
     */
    public static synchronized String getSignedInUser(String provider)
    {
        String openid = signedInUsers.get(provider);
        if (openid == null)
        {
            openid = provider + "_" + Long.toHexString(random.nextLong());
            signedInUsers.put(provider, openid);
        }
        return openid;
    }

    /**
     * A new one-time code that stands for the signed-in user.
     */
    public static synchronized String issueCode(String provider)
    {
        String code = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        // Codes here never expire before they are redeemed, unlike QQ and WeChat, whose login
        // codes expire within minutes.
        codes.put(provider + ":" + code, getSignedInUser(provider));
        return code;
    }

    /**
     * The openid the code stands for, null for an unknown or used code.
     */
    public static synchronized String redeem(String provider, String code)
    {
        return codes.remove(provider + ":" + code);
    }
}

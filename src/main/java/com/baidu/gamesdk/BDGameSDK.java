package com.baidu.gamesdk;

import android.content.Context;

import com.baidu.platformsdk.BDPlatformSDK;
import com.baidu.platformsdk.ICallback;

/**
 * What a game calls: start the SDK once, then log the user in and out, and pay.
 */
public class BDGameSDK
{
    /**
     * @param appId     the game's id at the server
     * @param serverUrl the sign-in and billing server
     */
    public static void init(Context context, String appId, String serverUrl)
    {
        BDPlatformSDK.getInstance().init(context, appId, serverUrl);
    }

    /**
     * Shows the login; the callback gets 0 once a user is logged in, another code when the user
     * closed the login.
     */
    public static void login(Context context, ICallback<Void> callback)
    {
        BDPlatformSDK.getInstance().login(context, callback);
    }

    public static void logout(Context context)
    {
        BDPlatformSDK.getInstance().logout(context);
    }

    /**
     * Pays the game's order in the cashier: amount in cents (0 lets the user type it), the
     * product's name, the game's order number and its own data for the pay notice. The callback
     * gets 0 and the server's order number when paid (PayResultStatus codes otherwise; -3 when
     * nobody is logged in, with nothing sent).
     */
    public static void pay(Context context, long amount, String productName, String orderId, String extInfo,
            ICallback<String> callback)
    {
        BDPlatformSDK.getInstance().pay(context, amount, productName, orderId, extInfo, callback);
    }
}

/*
 * Stand-in for the cloud-phone SDK (com.baidu.operationsdk), which cannot be had. Outside a cloud
 * phone there is no cloud host to ask: it reports no cloud phone, and asking for a new sign-in or
 * opening the cloud pay page fails.
 */
package com.baidu.operationsdk;

import android.content.Context;

public class BDGameSDK
{
    private static final BDGameSDK instance = new BDGameSDK();

    public static BDGameSDK getInstance(Context context)
    {
        return instance;
    }

    public boolean isCloudPhoneEnvironment()
    {
        return false;
    }

    /**
     * Asks the cloud host for the player's access token again; false when there is no host.
     */
    public boolean requestAuth()
    {
        return isCloudPhoneEnvironment();
    }

    /**
     * Opens the cloud host's pay page for the order; false when there is no host.
     */
    public boolean launchPaymentPage(String orderId, String productName, String payInfo)
    {
        return isCloudPhoneEnvironment();
    }
}

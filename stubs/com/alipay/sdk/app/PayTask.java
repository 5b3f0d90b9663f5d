/*
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), which is not on Maven Central. The
 * Alipay app that would take the order cannot be had: the user leaves it without paying (6001),
 * unless a test's own call to setUserPays(true) says the user pays (9000). The answer has the
 * SDK's form resultStatus={code};memo={text};result={...}.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask
{
    private static volatile boolean userPays;
    private static volatile String lastOrderInfo;

    /**
     * The activity is ignored, unlike the real PayTask, which starts Alipay with it.
     */
    public PayTask(Activity activity)
    {
    }

    public static void setUserPays(boolean pays)
    {
        userPays = pays;
    }

    /**
     * The order text last handed to pay, or null.
     */
    public static String getLastOrderInfo()
    {
        return lastOrderInfo;
    }

    /**
     * Pays the order; blocks until the user is done, so it is called off the main thread.
     */
    public String pay(String orderInfo, boolean showLoading)
    {
        lastOrderInfo = orderInfo;
        if (userPays)
        {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}

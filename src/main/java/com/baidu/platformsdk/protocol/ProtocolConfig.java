package com.baidu.platformsdk.protocol;

/**
 * Static settings of the protocol layer. The server URLs are set by whoever starts the SDK (the
 * tests and the example point them at the local stand-in server); an empty URL makes every
 * request fail at once.
 */
public class ProtocolConfig
{
    /** URL of the account (sign-in) commands. */
    public static String accountUrl = "";

    /** URL of the payment commands. */
    public static String payUrl = "";

    /** The game's id at the server, sent with every request. */
    public static String appId = "";

    /** Running inside a cloud phone. */
    public static boolean cloudGameMode = false;

    /** Load the pay channel settings from the server instead of the local file. */
    public static boolean useCloudConfig = false;

    /** Offer WeChat pay without checking that WeChat is installed. */
    public static boolean skipWeixinCheck = false;

    /** Ask for the pay channels with the newer command (400 instead of 300). */
    public static boolean newPaymentChannelEnabled = false;

    /**
     * This does the same as writing the field. The statics are not volatile, so set them before
     * requests start on other threads.
     */
    public static void setCloudGameMode(boolean cloudGameMode)
    {
        ProtocolConfig.cloudGameMode = cloudGameMode;
    }
}

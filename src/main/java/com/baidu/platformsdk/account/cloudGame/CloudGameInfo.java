package com.baidu.platformsdk.account.cloudGame;

/**
 * What the cloud-game host hands to the SDK: the access token of the user playing in the cloud
 * phone. The cloud login polls it.
 */
public class CloudGameInfo
{
    /**
     * volatile, so the host's write is seen by the polling code. The value is null until the host
     * sets it.
     */
    public static volatile String accessToken;
}

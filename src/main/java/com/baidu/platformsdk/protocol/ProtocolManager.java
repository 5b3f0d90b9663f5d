package com.baidu.platformsdk.protocol;

import android.content.Context;

/**
 * Releases the protocol layer when the SDK is destroyed.
 */
public class ProtocolManager
{
    /**
     * Drops the session, so the next action starts with a new handshake.
     */
    public static void release(Context context)
    {
        // Only the session is dropped. ConstantSetting and the client threads are left as they
        // are.
        ProtocolContext.getInstance().clearSession();
    }
}

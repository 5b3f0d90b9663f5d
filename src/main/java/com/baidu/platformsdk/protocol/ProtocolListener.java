package com.baidu.platformsdk.protocol;

/**
 * Listener the SDK may hand to ProtocolContext; the files only ever clear it.
 */
public interface ProtocolListener
{
}

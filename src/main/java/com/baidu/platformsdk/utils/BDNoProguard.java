package com.baidu.platformsdk.utils;

/**
 * Marks a class whose names must survive obfuscation (e.g. a JavaScript bridge).
 */
public interface BDNoProguard
{
}

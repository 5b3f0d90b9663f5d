package com.baidu.platformsdk.protocol.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reversible codec for the SDK's local data files: UTF-8 text in Base64.
 */
public class DataCodec
{
    public static byte[] encode(String text)
    {
        // NO_WRAP keeps the output on one line. For example "ab" encodes to "YWI=", 4 bytes for 2.
        // decode must use the same flag.
        return Base64.encode(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Throws IllegalArgumentException for data that is not Base64.
     */
    public static String decode(byte[] data)
    {
        return new String(Base64.decode(data, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}

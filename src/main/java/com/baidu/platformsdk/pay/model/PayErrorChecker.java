package com.baidu.platformsdk.pay.model;

/**
 * Tells a server's refusal from a failure to get an answer.
 */
public class PayErrorChecker
{
    /**
     * True for a status the server sent (above 0): the request was answered and refused. Codes of
     * 0 or below are success or a local, network or format failure.
     */
    public static boolean isBusinessError(int code)
    {
        // Only positive codes count; 0 and every negative code give false.
        return code > 0;
    }
}

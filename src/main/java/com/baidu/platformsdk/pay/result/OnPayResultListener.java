package com.baidu.platformsdk.pay.result;

/**
 * A pay page's result: 0 failed, 1 paid, 1000 submitted (the outcome is checked later).
 */
public interface OnPayResultListener
{
    /**
     * The code takes one of the three values listed above.
     */
    void onResult(int code, String message);
}

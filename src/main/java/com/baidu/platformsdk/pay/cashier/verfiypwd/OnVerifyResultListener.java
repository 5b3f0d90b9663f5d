package com.baidu.platformsdk.pay.cashier.verfiypwd;

/**
 * Told whether the pay password check passed.
 */
public interface OnVerifyResultListener
{
    /**
     * false means the password did not pass the check.
     */
    void onVerifyResult(boolean success);
}

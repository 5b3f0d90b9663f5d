/*
 * Stand-in for the passport sign-in SDK's captcha result (com.baidu.sapi2), which cannot be had:
 * the captcha picture as PNG bytes.
 */
package com.baidu.sapi2.result;

public class GetCaptchaResult extends SapiResult
{
    public byte[] captchaImage;
}

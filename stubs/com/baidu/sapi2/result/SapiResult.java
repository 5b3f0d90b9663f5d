/*
 * Stand-in for the passport sign-in SDK's results (com.baidu.sapi2), which cannot be had: a code
 * (0 = success, 6 = a captcha is needed) and a message.
 */
package com.baidu.sapi2.result;

public class SapiResult
{
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_CAPTCHA_REQUIRED = 6;
    public static final int RESULT_PHONE_INVALID = -101;
    public static final int RESULT_CODE_WRONG = -102;
    public static final int RESULT_CAPTCHA_WRONG = -103;
    public static final int RESULT_PHONE_EXIST = -104;
    public static final int RESULT_LOGIN_FAILED = -105;
    public static final int RESULT_NAME_EXIST = -106;
    public static final int RESULT_EMPTY_FIELD = -107;

    private int resultCode;
    private String resultMsg;

    public int getResultCode()
    {
        return resultCode;
    }

    public String getResultMsg()
    {
        return resultMsg;
    }

    public void setResult(int resultCode, String resultMsg)
    {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }
}

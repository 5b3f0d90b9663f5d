package com.baidu.platformsdk.account.coder;

/**
 * Where to send the text that binds the phone, and what to write in it.
 */
public class QuickBindPhoneNoSMS
{
    /**
     * Only setters are shown; the number and the text are written here but not read in this class.
     */
    private String smsNumber;
    private String smsContent;

    public void setSmsNumber(String smsNumber)
    {
        this.smsNumber = smsNumber;
    }

    public void setSmsContent(String smsContent)
    {
        this.smsContent = smsContent;
    }
}

package com.baidu.platformsdk.account.coder;

import android.content.Context;

import com.baidu.platformsdk.protocol.ProtocolCoder;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to send an SMS verify code to a phone. The kind says what the code is for
 * ("2" a phone login; the register and upgrade screens send their own kinds). Status 113: a code
 * was sent a moment ago.
 */
public class PhoneVerifyCodeCoder extends ProtocolCoder<Void>
{
    /**
     * There is no parseResponse of its own, so the caller gets only the status, such as 113 when a
     * code was just sent.
     */
    private static final short commandCode = 0x0055;

    private String mobileNo;
    private String smsType;

    private PhoneVerifyCodeCoder(Context context, String url, ProtocolContext protocolContext)
    {
        super(context, url, protocolContext);
    }

    /**
     * mobileNo is sent as given, with no format check here.
     */
    public static PhoneVerifyCodeCoder create(Context context, String mobileNo, String smsType)
    {
        PhoneVerifyCodeCoder coder = new PhoneVerifyCodeCoder(context, ProtocolConfig.accountUrl,
                ProtocolContext.getInstance());
        coder.setRequestType(0);
        coder.setCommandId(commandCode);
        coder.mobileNo = mobileNo;
        coder.smsType = smsType;
        return coder;
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext context) throws JSONException
    {
        JSONObject json = new JSONObject();
        // The keys go out with exactly this spelling and case: mobileNo in lower camel case,
        // SmsType capitalised.
        json.put("mobileNo", mobileNo);
        json.put("SmsType", smsType);
        return json;
    }
}

/*
 * Fetches an SMS number and SMS content for the account behind an access token and returns them as
 * a QuickBindPhoneNoSMS. create stores the token and buildRequestBody sends it alone.
 * parseResponse accepts a status-0 reply only when both SMSNumber and SMSContent are non-empty.
 * getUrl reads ProtocolConfig.accountUrl at call time.
 */
package com.baidu.platformsdk.account.coder;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolCoder;
import com.baidu.platformsdk.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快速绑定手机协议请求
 */
public class QuickBindPhoneNoSmsTask extends ProtocolCoder<QuickBindPhoneNoSMS> {

    /**
     * Command id that create applies.
     */
    private static final short commandCode = 0x000C;

    private String accessToken;

    private QuickBindPhoneNoSmsTask(Context context, String url, ProtocolContext protocolContext) {
        super(context, url, protocolContext);
    }

    /**
     * A null token leaves AccessToken out of the body, because org.json drops null values.
     */
    public static QuickBindPhoneNoSmsTask create(Context context, String accessToken) {
        QuickBindPhoneNoSmsTask task = new QuickBindPhoneNoSmsTask(context, ProtocolConfig.accountUrl, ProtocolContext.getInstance());
        task.setRequestType(4);
        task.setCommandId(commandCode);

        task.accessToken = accessToken;
        return task;
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("AccessToken", accessToken);
        return json;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, QuickBindPhoneNoSMS> result, JSONObject dataRoot) {
        super.parseResponse(context, status, result, dataRoot);

        // Fields are read only when status is 0; for any other value the result stays as the
        // base class left it and true is still returned.
        if (0 == status) {
            String smsNumber = JsonUtils.getString(dataRoot, "SMSNumber");
            // A missing field puts its message into result.first and returns false; because of the
            // check order, a reply missing both fields reports SMSNumber.
            if (TextUtils.isEmpty(smsNumber)) {
                result.first = missingFieldMessage("SMSNumber");
                return false;
            }

            String smsContent = JsonUtils.getString(dataRoot, "SMSContent");
            if (TextUtils.isEmpty(smsContent)) {
                result.first = missingFieldMessage("SMSContent");
                return false;
            }

            QuickBindPhoneNoSMS data = new QuickBindPhoneNoSMS();
            data.setSmsNumber(smsNumber);
            data.setSmsContent(smsContent);

            // first is "ok" and second holds the data only when both fields were found.
            result.first = "ok";
            result.second = data;
        }

        return true;
    }

    @Override
    protected String getUrl() {
        // A null or empty accountUrl defers to the base class.
        if (!TextUtils.isEmpty(ProtocolConfig.accountUrl)) {
            return ProtocolConfig.accountUrl;
        }
        return super.getUrl();
    }
}

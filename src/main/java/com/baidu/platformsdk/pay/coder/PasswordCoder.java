/*
 * Builds requests that set, modify or verify the payment password. The three factories differ only
 * in command id. Each stores the access token and password, and buildRequestBody sends them as
 * PayPassword and AccessToken. parseResponse ignores the reply and returns true, so the result
 * type is Void and callers get no parsed data back.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolCoder;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付密码相关请求
 */
public class PasswordCoder extends ProtocolCoder<Void> {
    /**
     * Sent as given. This class does not check or transform the password.
     */
    private String payPassword;         // 密码
    private String accessToken;         // AccessToken

    private PasswordCoder(Context context, String url, ProtocolContext ctx) {
        super(context, url, ctx);
    }

    /**
     * 设置支付密码
     */
    public static PasswordCoder newSetPasswordInstance(Context context, String accessToken, String password) {
        ProtocolContext pc = ProtocolContext.getInstance();
        PasswordCoder coder = new PasswordCoder(context, ProtocolConfig.payUrl, pc);
        coder.setRequestType(4);
        coder.setCommandId((short) 306);
        coder.payPassword = password;
        coder.accessToken = accessToken;

        return coder;
    }

    /**
     * 修改支付密码
     */
    public static PasswordCoder newModifyPasswordInstance(Context context, String accessToken, String password) {
        ProtocolContext pc = ProtocolContext.getInstance();
        PasswordCoder coder = new PasswordCoder(context, ProtocolConfig.payUrl, pc);
        coder.setRequestType(4);
        coder.setCommandId((short) 307);
        coder.payPassword = password;
        coder.accessToken = accessToken;

        return coder;
    }

    /**
     * 校验支付密码
     */
    public static PasswordCoder newVerifyPasswordInstance(Context context, String accessToken, String password) {
        ProtocolContext pc = ProtocolContext.getInstance();
        PasswordCoder coder = new PasswordCoder(context, ProtocolConfig.payUrl, pc);
        coder.setRequestType(4);
        coder.setCommandId((short) 368);
        coder.payPassword = password;
        coder.accessToken = accessToken;

        return coder;
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext ctx) throws JSONException {
        JSONObject postData = new JSONObject();
        // Both values are put as stored. No check on either value happens here.
        postData.put("PayPassword", payPassword);
        postData.put("AccessToken", accessToken);
        return postData;
    }

    @Override
    protected String getUrl() {
        // payUrl is read when the URL is requested. An empty value falls back to the base URL.
        if (!TextUtils.isEmpty(ProtocolConfig.payUrl))
            return ProtocolConfig.payUrl;
        return super.getUrl();
    }

    /**
     * Returns success for every response code and leaves result untouched, since no reply field is
     * used.
     */
    @Override
    protected boolean parseResponse(ProtocolContext context, int responseCode, Pair<String, Void> result, JSONObject responseObject) {
        // Do nothing here
        return true;
    }
}

/*
 * Sends an access token to the account URL and reports only whether the server accepted it. create
 * is the way to get an instance, since the constructor is private; it sets the command id and
 * request type and stores the token. buildRequestBody puts the token into the body, parseResponse
 * turns a status-0 reply into the result text "ok", and getUrl reads ProtocolConfig.accountUrl
 * each time it is called.
 */
package com.baidu.platformsdk.account.coder;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolCoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查AccessToken协议请求
 */
public class AccessTokenCheckTask extends ProtocolCoder<Void> {

    /**
     * Command id that create applies to every instance of this task.
     */
    private final static short commandCode = 0x0009;

    private String accessToken;

    private AccessTokenCheckTask(Context context, String url, ProtocolContext protocolContext) {
        super(context, url, protocolContext);
    }

    /**
     * The token is stored as given; a null token leaves the AccessToken key out of the body, since
     * org.json drops null values.
     */
    public static AccessTokenCheckTask create(Context context, String accessToken) {
        AccessTokenCheckTask task = new AccessTokenCheckTask(context, ProtocolConfig.accountUrl, ProtocolContext.getInstance());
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
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, Void> result, JSONObject dataRoot) {
        super.parseResponse(context, status, result, dataRoot);

        // Only status 0 sets "ok"; true is returned for every status.
        if (0 == status) {
            result.first = "ok";
        }

        return true;
    }

    @Override
    protected String getUrl() {
        // The static accountUrl is read again at call time, so a later change to it takes effect;
        // when it is null or empty the base class decides the URL.
        if (!TextUtils.isEmpty(ProtocolConfig.accountUrl)) {
            return ProtocolConfig.accountUrl;
        }
        return super.getUrl();
    }
}

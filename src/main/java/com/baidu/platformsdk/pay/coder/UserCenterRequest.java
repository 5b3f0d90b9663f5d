/*
 * Requests the user's pay-center summary from ProtocolConfig.payUrl using the shared
 * ProtocolContext instance. It extends ProtocolCoder directly rather than PayRequestCoder, so no
 * channel or order is involved, and create fixes command 383.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;

import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolCoder;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the user's pay center summary.
 */
public class UserCenterRequest extends ProtocolCoder<UserCenterResult>
{
    private final String accessToken;

    private UserCenterRequest(Context context, String accessToken, short commandId)
    {
        super(context, ProtocolConfig.payUrl, ProtocolContext.getInstance());
        this.accessToken = accessToken;
        setRequestType(4);
        setCommandId(commandId);
    }

    /**
     * The user's summary.
     */
    public static UserCenterRequest create(Context context, String accessToken)
    {
        return new UserCenterRequest(context, accessToken, (short) 383);
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext ctx) throws JSONException
    {
        // Builds a fresh object rather than extending a parent body, so AccessToken is the only
        // key sent.
        JSONObject body = new JSONObject();
        body.put("AccessToken", accessToken);
        return body;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, UserCenterResult> result, JSONObject data)
    {
        // Any non-zero status returns true without setting result.second. Status 0 stores an empty
        // UserCenterResult, and the data object is not read.
        if (status != 0)
        {
            return true;
        }
        result.second = new UserCenterResult();
        return true;
    }
}

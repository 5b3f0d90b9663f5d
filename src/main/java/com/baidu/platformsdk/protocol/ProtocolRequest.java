/*
 * Sends the handshake (command 1), whose body only says whether this attempt repeats a failed one.
 * On status 0 it requires a SessionID and a ConfigVersion, stores them in the ProtocolContext and
 * loads the login settings. The stored outcome then drives getRetryFlag and canRetry.
 */
package com.baidu.platformsdk.protocol;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.product.ProductInfo;
import com.baidu.platformsdk.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handshake, the first pre-action: opens a session and gives the config version, the
 * passport product line and the login settings.
 */
public class ProtocolRequest extends ProtocolCoder<Void>
{
    private static final short COMMAND_ID = 1;

    /** This request repeats one that failed. */
    private boolean retryFlag;

    private ProtocolRequest(Context context, String url, ProtocolContext protocolContext)
    {
        super(context, url, protocolContext);
    }

    public static ProtocolRequest create(Context context, boolean retryFlag)
    {
        ProtocolRequest request = new ProtocolRequest(context, ProtocolConfig.accountUrl, ProtocolContext.getInstance());
        request.setRequestType(0);
        request.setCommandId(COMMAND_ID);
        request.retryFlag = retryFlag;
        return request;
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext context) throws JSONException
    {
        JSONObject json = new JSONObject();
        // Retry is sent as the string "1" or "0", not as a JSON boolean.
        json.put("Retry", retryFlag ? "1" : "0");
        return json;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, Void> result, JSONObject dataRoot)
    {
        // A non-zero status passes through unchanged, and the session is left as it was.
        if (status != 0)
        {
            return true;
        }
        String sessionId = JsonUtils.getString(dataRoot, "SessionID");
        if (TextUtils.isEmpty(sessionId))
        {
            result.first = missingFieldMessage("SessionID");
            return false;
        }
        String configVersion = JsonUtils.getString(dataRoot, "ConfigVersion");
        if (TextUtils.isEmpty(configVersion))
        {
            result.first = missingFieldMessage("ConfigVersion");
            return false;
        }
        ProductInfo productInfo = new ProductInfo(JsonUtils.getString(dataRoot, "Tpl"),
                JsonUtils.getString(dataRoot, "AppID"), JsonUtils.getString(dataRoot, "AppSignKey"));

        // A null number gives 0, which means all kinds of account.
        Number accountPreferType = JsonUtils.getNumber(dataRoot, "AccountPreferType");
        // setSession marks the session unchecked, so needPreAction stays true until the session
        // check succeeds.
        context.setSession(sessionId, configVersion, productInfo, accountPreferType != null ? accountPreferType.intValue() : 0);
        ConstantSetting.getInstance().load(dataRoot.optJSONObject("LoginSetting"));
        return true;
    }

    /**
     * The flag for the next attempt: true once this one failed.
     */
    public boolean getRetryFlag()
    {
        // The code is Integer.MIN_VALUE before any send, so this is true then too. For example, -1
        // or 5 gives true and 0 gives false.
        return getResultCode() != 0;
    }

    /**
     * Only a server that could not be reached is asked again; a refusal stands.
     */
    public boolean canRetry()
    {
        // A format error (-2) or a server status such as 5 gives false.
        return getResultCode() == ProtocolClient.RESULT_NETWORK_ERROR;
    }
}

/*
 * Builds a request about the user's remaining pay limit for a product code. The body carries only
 * the access token and the product code. create and createDetail differ only in the command id,
 * 385 or 386, and both parse the answer the same way.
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
 * Asks how much the user may still pay for a product.
 */
public class PayLimitRequest extends ProtocolCoder<PayLimitResult>
{
    /**
     * The token comes from the caller, not from the passport context that PayRequestCoder reads.
     */
    private final String accessToken;
    private final String productCode;

    private PayLimitRequest(Context context, String accessToken, String productCode, short commandId)
    {
        super(context, ProtocolConfig.payUrl, ProtocolContext.getInstance());
        this.accessToken = accessToken;
        this.productCode = productCode;
        setRequestType(4);
        setCommandId(commandId);
    }

    /**
     * The limit left.
     */
    public static PayLimitRequest create(Context context, String accessToken, String productCode)
    {
        return new PayLimitRequest(context, accessToken, productCode, (short) 385);
    }

    /**
     * The limit with its detail.
     */
    public static PayLimitRequest createDetail(Context context, String accessToken, String productCode)
    {
        return new PayLimitRequest(context, accessToken, productCode, (short) 386);
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext ctx) throws JSONException
    {
        JSONObject body = new JSONObject();
        body.put("AccessToken", accessToken);
        body.put("ProductCode", productCode);
        return body;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, PayLimitResult> result, JSONObject data)
    {
        // A nonzero status returns true and leaves result.second unset.
        if (status != 0)
        {
            return true;
        }
        // The answer body is not read: a zero-status answer gives an empty PayLimitResult that
        // carries no figures from data.
        result.second = new PayLimitResult();
        return true;
    }
}

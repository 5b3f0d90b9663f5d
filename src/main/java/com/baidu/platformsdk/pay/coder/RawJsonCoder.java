/*
 * Sends command 371 with request type 0 and returns the reply JSON as received, without checking
 * any field. The request body comes from the base ProtocolCoder, as does the URL when
 * ProtocolConfig.payUrl is empty.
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
 * 直接返回原始JSON响应的Coder
 */
public class RawJsonCoder extends ProtocolCoder<JSONObject> {

    private RawJsonCoder(Context context, String url, ProtocolContext ctx) {
        super(context, url, ctx);
    }

    public static RawJsonCoder newRawJsonInstance(Context context) {
        ProtocolContext pc = ProtocolContext.getInstance();
        RawJsonCoder coder = new RawJsonCoder(context, ProtocolConfig.payUrl, pc);
        coder.setRequestType(0);
        coder.setCommandId((short) 371);

        return coder;
    }

    @Override
    protected boolean parseResponse(
            ProtocolContext context,
            int responseCode,
            Pair<String, JSONObject> result,
            JSONObject responseObject
    ) {
        // Do not parse response data if response code returned is not zero
        if (responseCode != 0) {
            // For a nonzero code, result is left unset. Otherwise the full response is passed
            // through unchanged.
            return true;
        }
        result.second = responseObject;
        return true;
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext ctx) throws JSONException {
        // Returns the base body with nothing added.
        return super.buildRequestBody(ctx);
    }

    @Override
    protected String getUrl() {
        // payUrl is read at call time rather than only at construction.
        if (!TextUtils.isEmpty(ProtocolConfig.payUrl))
            return ProtocolConfig.payUrl;
        return super.getUrl();
    }

}

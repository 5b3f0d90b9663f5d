/*
 * Requests the available payment channels and hands back the whole reply object once it contains a
 * non-empty PaymentChannel field. The command id is chosen at creation from
 * ProtocolConfig.newPaymentChannelEnabled. The request carries the account preference type taken
 * from the protocol context.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolCoder;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取支付渠道的Coder
 */
public class PaymentChannelCoder extends ProtocolCoder<JSONObject> {
    private static final short PAYMENT_CHANNEL_CODE = 300;

    private PaymentChannelCoder(
            Context context,
            String url,
            ProtocolContext ctx
    ) {
        super(context, url, ctx);
    }

    public static PaymentChannelCoder newPaymentChannelInstance(Context context) {
        ProtocolContext pc = ProtocolContext.getInstance();
        PaymentChannelCoder coder = new PaymentChannelCoder(context, ProtocolConfig.payUrl, pc);

        // The flag is read once here, so changing it later does not affect a coder already built.
        // With the flag set the command is 400, otherwise 300.
        if (ProtocolConfig.newPaymentChannelEnabled) {
            coder.setCommandId((short) 400);
        } else {
            coder.setCommandId(PAYMENT_CHANNEL_CODE);
        }

        coder.setRequestType(4);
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
            return true;
        }

        String paymentChannel = JsonUtils.getString(responseObject, "PaymentChannel");
        // Only the presence of PaymentChannel is checked. Its contents are left for the caller,
        // who receives the entire response object.
        if (TextUtils.isEmpty(paymentChannel)) {
            result.first = missingFieldMessage("PaymentChannel");
            return false;
        }

        result.second = responseObject;
        return true;
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext ctx) throws JSONException {
        JSONObject postData = new JSONObject();
        // The preference type is sent as a string, obtained from the protocol context using this
        // coder's Android Context.
        postData.put("AccountPreferType", String.valueOf(ctx.getAccountPreferType(
                getContext()
        )));
        return postData;
    }

    @Override
    protected String getUrl() {
        if (!TextUtils.isEmpty(ProtocolConfig.payUrl))
            return ProtocolConfig.payUrl;
        return super.getUrl();
    }
}

/*
 * Builds the WeChat order request. create fixes request type 4 and command 396, and the body adds
 * three version strings to the base body. Parsing turns the response into a WeixinResult. A
 * success without CashOrderSerial fails with a missing-field message. Any other status still gets
 * a result built from whatever fields the data holds.
 */
package com.baidu.platformsdk.pay.channel.weixin;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.coder.PayRequestCoder;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Orders a payment through the WeChat pay plugin, telling the server the plugin's SDK version,
 * the plugin's version and WeChat's version.
 */
public class WeixinRequest extends PayRequestCoder<WeixinResult>
{
    /**
     * Stored as passed to create and written into the body unchanged.
     */
    private final String sdkVersion;
    private final String pluginVersion;
    private final String weixinVersion;

    private WeixinRequest(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder, String sdkVersion,
            String pluginVersion, String weixinVersion)
    {
        super(context, channelEntry, payOrder);
        this.sdkVersion = sdkVersion;
        this.pluginVersion = pluginVersion;
        this.weixinVersion = weixinVersion;
    }

    public static WeixinRequest create(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder,
            String sdkVersion, String pluginVersion, String weixinVersion)
    {
        WeixinRequest coder = new WeixinRequest(context, channelEntry, payOrder, sdkVersion, pluginVersion,
                weixinVersion);
        coder.setRequestType(4);
        coder.setCommandId((short) 396);
        return coder;
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext ctx) throws JSONException
    {
        // The base body is built first and these keys are added on top, so a base key with the
        // same name would be replaced.
        JSONObject body = super.buildRequestBody(ctx);
        // JSONObject.put with a null value removes the key, so a null version leaves its key out
        // of the body.
        body.put("WXPaySdkVersion", sdkVersion);
        body.put("WXPayPluginVersion", pluginVersion);
        body.put("WXVersion", weixinVersion);
        return body;
    }

    /**
     * {"CashOrderSerial", "PayInfo", "PluginUrl", "PluginVersion"}, read on a refusal too (386101
     * carries the plugin to install); a success without an order number fails.
     */
    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, WeixinResult> result,
            JSONObject data)
    {
        String orderId = JsonUtils.getString(data, "CashOrderSerial");
        // The order-number check applies only to status 0. A refusal without CashOrderSerial skips
        // it and still yields a result carrying whatever getString returned.
        if (status == 0 && TextUtils.isEmpty(orderId))
        {
            result.first = missingFieldMessage("CashOrderSerial");
            return false;
        }
        result.second = new WeixinResult(orderId, JsonUtils.getString(data, "PayInfo"),
                JsonUtils.getString(data, "PluginUrl"), JsonUtils.getString(data, "PluginVersion"));
        return true;
    }
}

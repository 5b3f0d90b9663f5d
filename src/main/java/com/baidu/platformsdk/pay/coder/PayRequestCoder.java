/*
 * Supplies the shared body of the requests that pay an order. A subclass factory builds it with a
 * context, channel entry and order, then sets the request type and command id. The caller may add
 * a promotion, the game's extra and a merge channel through setters before sending.
 * buildRequestBody writes the order fields and only the optional parts that are set; subclasses
 * call it first and add their own fields to the object it returns.
 */
package com.baidu.platformsdk.pay.coder;

import android.content.Context;

import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.model.ActivityParam;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.pay.model.MergePayChannel;
import com.baidu.platformsdk.pay.model.PayExtra;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.protocol.ProtocolCoder;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the requests that pay an order: sends the order (amounts in yuan; the balance the user
 * chose to use when the order has no fixed price), the channel entry that pays it and what the
 * cashier added (promotion, the game's extra, merge channel).
 */
public abstract class PayRequestCoder<T> extends ProtocolCoder<T>
{
    private final ChannelEntry<?> channelEntry;
    private final PayOrder payOrder;
    /**
     * 0 means unset and keeps PayChannelType out of the body.
     */
    private int payChannelType;
    /**
     * These three stay null until their setters run, and a null one is left out of the body, so
     * the setters must run before the request is sent.
     */
    private ActivityParam activityParameter;
    private PayExtra callbackExtra;
    private MergePayChannel mergePayChannel;

    /**
     * @param channelEntry null for a payment that uses no channel (balance or voucher)
     */
    protected PayRequestCoder(Context context, ChannelEntry<?> channelEntry, PayOrder payOrder)
    {
        super(context, ProtocolConfig.payUrl, ProtocolContext.getInstance());
        this.channelEntry = channelEntry;
        this.payOrder = payOrder;
    }

    protected void setPayChannelType(int payChannelType)
    {
        this.payChannelType = payChannelType;
    }

    public void setActivityParameter(ActivityParam activityParameter)
    {
        this.activityParameter = activityParameter;
    }

    public void setCallbackExtra(PayExtra callbackExtra)
    {
        this.callbackExtra = callbackExtra;
    }

    public void setMergePayChannel(MergePayChannel mergePayChannel)
    {
        this.mergePayChannel = mergePayChannel;
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext ctx) throws JSONException
    {
        JSONObject body = new JSONObject();
        // The token is read from the passport context each time the body is built; it is not
        // stored at construction.
        body.put("AccessToken", BDPlatformPassportContext.getInstance().getAccessToken());
        body.put("CooOrderSerial", payOrder.getOrderId());
        body.put("ProductName", payOrder.getProductName());
        // The total and pay amounts are always sent, both passed through
        // AmountConverter.formatAmount.
        body.put("Amount", AmountConverter.formatAmount(payOrder.getTotalAmount()));
        body.put("PayAmount", AmountConverter.formatAmount(payOrder.getPayAmount()));
        // A balance of zero or less is left out: a balance of 0 sends no BalanceAmount, while 5
        // sends formatAmount(5).
        if (payOrder.getBalanceAmount() > 0)
        {
            body.put("BalanceAmount", AmountConverter.formatAmount(payOrder.getBalanceAmount()));
        }
        // A null entry, for a payment without a channel, sends neither PayID nor PayType.
        if (channelEntry != null)
        {
            body.put("PayID", channelEntry.getPayId());
            body.put("PayType", channelEntry.getPayType());
        }
        if (payChannelType != 0)
        {
            body.put("PayChannelType", payChannelType);
        }
        // ActivityID and CouponID both come from the one parameter, so they are always sent
        // together.
        if (activityParameter != null)
        {
            body.put("ActivityID", activityParameter.getActivityId());
            body.put("CouponID", activityParameter.getCouponId());
        }
        if (callbackExtra != null)
        {
            body.put("ExtInfo", callbackExtra.getExtInfo());
        }
        if (mergePayChannel != null)
        {
            // The merge channel is sent as the string from its name(), not as an object.
            body.put("MergePayChannel", mergePayChannel.name());
        }
        return body;
    }
}

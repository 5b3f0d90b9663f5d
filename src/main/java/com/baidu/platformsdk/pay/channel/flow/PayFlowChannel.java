package com.baidu.platformsdk.pay.channel.flow;

import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.channel.PayChannel;
import com.baidu.platformsdk.pay.model.ActivityParam;
import com.baidu.platformsdk.pay.model.MergePayChannel;
import com.baidu.platformsdk.pay.model.PayExtra;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.pay.result.PayResultFlow;
import com.baidu.platformsdk.pay.result.PayResultStatus;

/**
 * One way of paying an order. PayFlowCenter fills the fields, then calls startPay; the flow ends
 * with finishPay, which hands the result to the cashier.
 */
public abstract class PayFlowChannel
{
    protected ViewControllerManager viewControllerManager;
    protected PayOrder payOrder;
    /** The entry of the chosen channel that pays. */
    protected ChannelEntry<?> channelInfo;
    /** What pays the rest of the order with the channel, or null. */
    protected MergePayChannel mergePayChannel;
    /** The game's extra for the order. */
    protected PayExtra payExtra;
    /** The promotion (voucher or Kudian id) the payment uses. */
    protected ActivityParam activityParam;
    /** The whole channel group the payment goes through. */
    protected PayChannel payChannel;
    /** The result page a flow shows while the payment is still checked (submitted). */
    protected PayResultFlow resultFlow;
    /** What started the flow; gives the cashier. */
    protected PayFlowCenter flowCenter;
    /** The amount the channel pays, once prepareFixedPay took it from a fixed-price order. */
    protected long fixedAmount;
    /**
     * Set only by prepareFixedPay and never cleared here.
     */
    private boolean amountFixed;

    /**
     * When null, finishPay reports null, and the flow passes its own id to finishPayWithChannel.
     */
    private final String channelId;

    /**
     * @param channelId the id reported with the result; null for flows that report their own
     */
    public PayFlowChannel(String channelId)
    {
        this.channelId = channelId;
    }

    /**
     * Runs after PayFlowCenter fills the fields, and for password flows only after verification.
     */
    public abstract void startPay();

    /**
     * Whether the flow pays from the account (vouchers, Kudian) rather than through a channel;
     * such payments ask for the pay password first.
     */
    protected boolean isBalancePay()
    {
        // PayFlowCenter asks for the pay password when this is true. startBeanPay and the merge
        // payments ask regardless.
        return false;
    }

    /**
     * Takes the part of a fixed-price order this channel pays (the whole order, or what the
     * cashier's balance, voucher or Kudian leave) as the amount no page may change.
     */
    protected void prepareFixedPay()
    {
        // Must run after the pay amount is set. Example: a 1000-cent order whose merge selection
        // leaves 600 gives fixedAmount 600.
        fixedAmount = payOrder.getPayAmount();
        amountFixed = true;
    }

    protected boolean isAmountFixed()
    {
        return amountFixed;
    }

    protected void finishPay(PayResultStatus status, String message, String orderId)
    {
        finishPayWithChannel(status, message, orderId, channelId);
    }

    protected void finishPayWithChannel(PayResultStatus status, String message, String orderId, String channelId)
    {
        // flowCenter is set by PayFlowCenter.fill. A flow started any other way has none here.
        flowCenter.onPayFinished(status, message, orderId, channelId);
    }

    /**
     * Gives the game the result while the result page stays open; the container closes with it.
     */
    protected void notifyPayResult(PayResultStatus status, String message, String channelId)
    {
        // Unlike finishPay, this carries no order id, and the caller names the channel.
        flowCenter.onPayNotified(status, message, channelId);
    }
}

/*
 * Pays an order with the BaiduBean channel through PaymentActions and reports the outcome through
 * finishPay. startPay shows loading, sends the request for the channel's first entry, and records
 * analytics tags. A success or business-error reply ends the flow with the order id. Any other
 * error only shows a failure message.
 */
package com.baidu.platformsdk.pay.channel.baidubean;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.action.PaymentActions;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.pay.cashier.PaymodeViewControllerDispatcher;
import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.channel.flow.PayFlowChannel;
import com.baidu.platformsdk.pay.coder.BeanPayOrder;
import com.baidu.platformsdk.pay.model.PayErrorChecker;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.pay.result.PayResultStatus;

public class BaiduBeanPayFlow extends PayFlowChannel {

    private static final String CHANNEL_NAME = "BaiduBean";

    private PaymodeViewControllerDispatcher dispatcher;
    private BeanPayOrder payResult;

    public BaiduBeanPayFlow(PaymodeViewControllerDispatcher dispatcher) {
        super(CHANNEL_NAME);
        this.dispatcher = dispatcher;
    }

    @Override
    public void startPay() {
        dispatcher.showLoading();

        PayModelUtils.logPayParams(getClass(), payOrder);
        // The channel must have at least one entry, or this throws before any request is sent.
        ChannelEntry entry = payChannel.getEntries().get(0);
        // A false return means the request never started. Loading is then hidden and a
        // start-failure message is shown; otherwise tag 225 is recorded.
        if (!PaymentActions.payWithBaiduBean(dispatcher.getContext(), entry, payOrder, payExtra, activityParam,
                new ICallback<BeanPayOrder>() {
                    @Override
                    public void onCallback(int resultCode, String message, BeanPayOrder data) {
                        dispatcher.hideLoading();
                        // Recorded on every reply, before branching on the result code.
                        TagRecorder.onTag(dispatcher.getContext(), TagIds.getTag(226).withResult(false));
                        if (resultCode == 0) {
                            payResult = data;
                            finishPay(PayResultStatus.success, message, payResult != null ? payResult.getOrderId() : "");
                        } else if (PayErrorChecker.isBusinessError(resultCode)) {
                            // payResult is set only by a successful reply, so here the order id
                            // comes from an earlier success of this instance, or is empty.
                            finishPay(PayResultStatus.fail, message, payResult != null ? payResult.getOrderId() : "");
                        } else {
                            // Non-business errors do not call finishPay; the flow stays open after
                            // the failure message.
                            PayModelUtils.showPayFailure(dispatcher.getContext());
                        }
                    }
                })) {
            dispatcher.hideLoading();
            PayModelUtils.showStartFailure(dispatcher.getContext());
        } else {
            TagRecorder.onTag(dispatcher.getContext(), TagIds.getTag(225).withResult(true));
        }
    }
}

/*
 * Pays an order from account balance. startPay shows loading on the dispatcher and sends
 * payWithBalance. On success its callback records a success statistic chosen by payType and
 * finishes with channel id "10001". Business errors finish as failed, and other errors only show a
 * request error.
 */
package com.baidu.platformsdk.pay.channel.voucher;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.action.PaymentActions;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.pay.cashier.PaymodeViewControllerDispatcher;
import com.baidu.platformsdk.pay.channel.flow.PayFlowChannel;
import com.baidu.platformsdk.pay.coder.BalancePayResult;
import com.baidu.platformsdk.pay.model.PayErrorChecker;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.pay.result.PayResultStatus;
import com.baidu.platformsdk.utils.ActionStatistics;

public class VoucherPayFlow extends PayFlowChannel {

    /**
     * Value of payType that selects the "pay_voucher_success" statistic; TYPE_KUDIAN selects
     * "pay_kudian_success".
     */
    public static final int TYPE_VOUCHER = 0;

    public static final int TYPE_KUDIAN = 1;

    private static final String CHANNEL_ID = "10001";

    private PaymodeViewControllerDispatcher paymodeDispatcher;

    /**
     * Set only on success, so a business error reads whatever an earlier success left, or an empty
     * order id while it is null.
     */
    private BalancePayResult order;

    /**
     * Defaults to 0 (TYPE_VOUCHER) when the one-argument constructor is used.
     */
    private int payType;

    public VoucherPayFlow(PaymodeViewControllerDispatcher dispatcher) {
        // No channel name is given to the superclass; results are tagged with CHANNEL_ID instead.
        super(null);
        this.paymodeDispatcher = dispatcher;
    }

    public VoucherPayFlow(PaymodeViewControllerDispatcher dispatcher, int type) {
        super(null);
        this.paymodeDispatcher = dispatcher;
        payType = type;
    }

    @Override
    public void startPay() {

        paymodeDispatcher.showLoading();

        PayModelUtils.logPayParams(this.getClass(), payOrder);
        // A false return means the request was not sent: loading is hidden and a network error is
        // shown. The tag below is recorded only when the request was dispatched.
        if (!PaymentActions.payWithBalance(paymodeDispatcher.getContext(), payExtra, activityParam, payOrder, new ICallback<BalancePayResult>() {

            @Override
            public void onCallback(int resultCode, String resultMsg, BalancePayResult result) {
                paymodeDispatcher.hideLoading();
                if (resultCode == 0) {
                    // A payType other than the two constants logs no statistic but still finishes
                    // as success.
                    if (payType == TYPE_KUDIAN) {
                        ActionStatistics.getInstance(paymodeDispatcher.getContext()).onAction("pay_kudian_success");
                    } else if (payType == TYPE_VOUCHER) {
                        ActionStatistics.getInstance(paymodeDispatcher.getContext()).onAction("pay_voucher_success");
                    }
                    order = result;
                    finishPayWithChannel(PayResultStatus.success, resultMsg, order != null ? order.getOrderId() : "", CHANNEL_ID);
                } else if (PayErrorChecker.isBusinessError(resultCode)) {
                    finishPayWithChannel(PayResultStatus.fail, resultMsg, order != null ? order.getOrderId() : "", CHANNEL_ID);
                } else {
                    // Neither success nor a business error: only a toast is shown and no result is
                    // reported.
                    PayModelUtils.showRequestError(paymodeDispatcher.getContext());
                }
            }
        })) {
            paymodeDispatcher.hideLoading();
            PayModelUtils.showNetworkError(paymodeDispatcher.getContext());
        } else {
            TagRecorder.onTag(paymodeDispatcher.getContext(), TagIds.getTag(229).withResult(true));
        }
    }

    @Override
    protected boolean isBalancePay() {
        // Marks this flow as a balance payment.
        return true;
    }

}

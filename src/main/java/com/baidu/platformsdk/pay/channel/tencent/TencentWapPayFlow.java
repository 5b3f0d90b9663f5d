/*
 * Runs a payment through the "TencentWap" channel. startPay creates the amount view controller.
 * For a fixed-amount order it goes straight to requestOrder; otherwise it shows an amount picker,
 * and the picker's listener writes the chosen amount into payOrder and then calls requestOrder. A
 * successful order request stores the response in orderResponse and, when the channel name
 * matches, opens a web page at its pay URL. The web page's result and server business errors both
 * end in onPayResult. That method maps the code through toResultState and either shows a result
 * page (code 1000) or hands off to finishPay.
 */
package com.baidu.platformsdk.pay.channel.tencent;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.action.PaymentActions;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.pay.channel.controller.OnPayMoneyListener;
import com.baidu.platformsdk.pay.channel.controller.PayMoneyViewController;
import com.baidu.platformsdk.pay.channel.controller.WebPayViewController;
import com.baidu.platformsdk.pay.channel.flow.PayFlowChannel;
import com.baidu.platformsdk.pay.coder.MergePayThirdResult;
import com.baidu.platformsdk.pay.model.PayErrorChecker;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.pay.result.OnPayResultListener;
import com.baidu.platformsdk.pay.result.PayResultFlow;
import com.baidu.platformsdk.pay.result.PayResultStatus;
import com.baidu.platformsdk.utils.LogUtils;

public class TencentWapPayFlow extends PayFlowChannel {

    /**
     * Passed to the superclass and also compared with channelInfo.getName() before the web page is
     * opened.
     */
    private static final String CHANNEL_NAME = "TencentWap";

    /**
     * Written only by a successful order callback and read for the pay URL and order id; while
     * still null, results carry an empty order id.
     */
    private MergePayThirdResult orderResponse;

    /**
     * Recreated on every startPay; it serves as the amount picker and supplies the context and
     * loading indicator for requestOrder, so it must exist before any request is sent.
     */
    private PayMoneyViewController viewController;

    public TencentWapPayFlow() {
        super(CHANNEL_NAME);
    }

    @Override
    public void startPay() {
        viewController = new PayMoneyViewController(viewControllerManager);
        TagRecorder.onTag(viewController.getContext(), TagIds.getTag(32));

        // A fixed amount skips the picker; otherwise no request is sent until the user picks an
        // amount.
        if (payOrder.isFixedAmount()) {
            startFixedPay();
        } else {
            startSelectAmountPay();
        }
    }

    private void startFixedPay() {
        prepareFixedPay();
        requestOrder();
    }

    private void startSelectAmountPay() {
        showPayMoneySelectView();
    }

    private void showPayMoneySelectView() {
        viewController.setOnPayMoneyListener(new OnPayMoneyListener() {

            @Override
            public void onPayMoney(long payMoney) {
                LogUtils.logWithClass(this.getClass(), "onPayMoney ." + payMoney);
                TagRecorder.onTag(viewController.getContext(), TagIds.getTag(33));
                // Both the pay amount and the amount are set to the picked value, so the order is
                // requested for exactly what the user chose.
                payOrder.setPayAmount(payMoney);
                payOrder.setAmount(payMoney);
                requestOrder();
            }
        });
        // Options, bounds and hint come from channelInfo, and the controller is fully configured
        // before showNext puts it on screen.
        viewController.setMoneyOptions(channelInfo.getAmountList(), channelInfo.getMinAmount(), channelInfo.getMaxAmount());
        viewController.setPayParams(payOrder);
        viewController.setNotice(channelInfo.getHintText());
        viewControllerManager.showNext(viewController, null);
    }

    private void requestOrder() {
        // Loading is hidden again in every branch of the callback and also when the request cannot
        // be sent.
        viewController.showLoading();

        PayModelUtils.logPayParams(this.getClass(), payOrder);
        // A false return is treated as a network failure: loading is hidden, a network error is
        // shown and no pay result is reported.
        if (!PaymentActions.mergePayThird(viewController.getContext(), channelInfo, mergePayChannel, payExtra,
                activityParam, payOrder, new ICallback<MergePayThirdResult>() {

                    @Override
                    public void onCallback(int resultCode, String resultMsg,
                            MergePayThirdResult orderResponse) {

                        viewController.hideLoading();
                        // Code 0 means an order was created. Business errors become a failed
                        // result, and any other code only shows a request error without reporting
                        // a result.
                        if (resultCode == 0) {

                            TencentWapPayFlow.this.orderResponse = orderResponse;
                            startWebPayIfMatched();

                        } else if (PayErrorChecker.isBusinessError(resultCode)) {

                            // Passing 0 maps to fail in toResultState and goes through finishPay,
                            // not the 1000 result page.
                            onPayResult(0, resultMsg, TencentWapPayFlow.this.orderResponse == null ? "" : TencentWapPayFlow.this.orderResponse.getOrderId());

                        } else {

                            PayModelUtils.showRequestError(viewController.getContext());
                        }
                    }
                })) {

            viewController.hideLoading();
            PayModelUtils.showNetworkError(viewController.getContext());
        }
    }

    /**
     * If the name differs, nothing more happens after a successful order.
     */
    private void startWebPayIfMatched() {
        // Only the TencentWap channel is paid through an embedded web page.
        if (CHANNEL_NAME.equals(channelInfo.getName())) {
            showWebPayView();
        }
    }

    private void showWebPayView() {
        final WebPayViewController webPayController = new WebPayViewController(viewControllerManager);
        // orderResponse was assigned just before this runs, so the URL comes from the fresh
        // response.
        webPayController.setPayUrl(orderResponse.getPayUrl());
        webPayController.setOnPayResultListener(new OnPayResultListener() {

            @Override
            public void onResult(int resultCode, String resultMsg) {
                // The page's code is passed on unchanged and must follow toResultState: 1 means
                // success, 0 means fail, and any other value means submit.
                onPayResult(resultCode, resultMsg, orderResponse == null ? "" : TencentWapPayFlow.this.orderResponse.getOrderId());
            }
        });
        viewControllerManager.showNext(webPayController, null);
    }

    protected PayResultStatus toResultState(int resultCode) {

        PayResultStatus result = PayResultStatus.fail;
        // Only 1 and 0 are distinguished; 1000 and every other code, such as -1, become submit.
        switch (resultCode) {
            case 1:
                result = PayResultStatus.success;
                break;

            case 0:
                result = PayResultStatus.fail;
                break;

            case 1000:
                result = PayResultStatus.submit;
                break;

            default:
                result = PayResultStatus.submit;
                break;
        }
        return result;
    }

    protected void onPayResult(int resultCode, String resultMsg, String serverOrder) {

        PayResultStatus resultStatus = toResultState(resultCode);
        // Code 1000 shows the result page before the result is reported.
        if (resultCode == 1000) {
            // For 1000 a PayResultFlow is built and started with the submit status, then
            // notifyPayResult reports it with the channel id; finishPay is not called on this
            // path.
            resultFlow = new PayResultFlow(viewControllerManager, resultStatus, payOrder, channelInfo, payChannel.getName(), resultMsg,
                    serverOrder);
            resultFlow.start();
            notifyPayResult(resultStatus, resultMsg, channelInfo.getId());
        } else {
            // Codes other than 1000, including success and fail, end the flow through the
            // superclass finishPay.
            super.finishPay(resultStatus, resultMsg, serverOrder);
        }
    }
}

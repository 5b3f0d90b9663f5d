/*
 * Runs the Mo9 credit payment. startPay creates a Mo9PayViewController, then either requests
 * payment at once for a fixed-amount order or first shows that controller so the user picks an
 * amount. requestPay asks PaymentActions.mergePayCard for a jump result; a successful reply is
 * kept in lastResult and its URL opened in a WebPayViewController, whose result, like a business
 * error, ends in finishPay. finishPay maps result codes to PayResultStatus, building the result
 * flow itself for code 1000 and otherwise deferring to the base class.
 */
package com.baidu.platformsdk.pay.channel.mo9;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.action.PaymentActions;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.pay.channel.controller.OnPayMoneyListener;
import com.baidu.platformsdk.pay.channel.controller.WebPayViewController;
import com.baidu.platformsdk.pay.channel.flow.PayFlowChannel;
import com.baidu.platformsdk.pay.coder.JumpUrlResult;
import com.baidu.platformsdk.pay.model.PayErrorChecker;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.pay.result.OnPayResultListener;
import com.baidu.platformsdk.pay.result.PayResultFlow;
import com.baidu.platformsdk.pay.result.PayResultStatus;
import com.baidu.platformsdk.utils.LogUtils;

/**
 * Mo9支付流程
 */

public class Mo9PayFlow extends PayFlowChannel {

    // 渠道名称
    private static final String CHANNEL_NAME = "Mo9Credit";

    // Mo9控制器
    private Mo9PayViewController payController;
    // Mo9跳转结果
    private JumpUrlResult lastResult;

    public Mo9PayFlow() {
        super(CHANNEL_NAME);
    }

    /**
     * 开始支付
     */
    @Override
    public void startPay() {
        // 创建Mo9控制器
        payController = new Mo9PayViewController(viewControllerManager);

        // 打点
        TagRecorder.onTag(payController.getContext(), TagIds.getTag(30));

        // Fixed orders skip amount selection; open-amount orders reach requestPay only through the
        // onPayMoney callback set in showNativeCashier.
        if (payOrder.isFixedAmount()) {
            startNativePay();
        } else {
            startWebPay();
        }
    }

    /**
     * 开始原生Mo9支付
     */
    private void startNativePay() {
        prepareFixedPay();
        // 请求Mo9支付
        requestPay();
    }

    /**
     * 开始网页Mo9支付
     */
    private void startWebPay() {
        // 显示原生支付页面
        showNativeCashier();
    }

    /**
     * 请求Mo9支付
     */
    private void requestPay() {
        // 显示加载对话框
        payController.showLoading();
        PayModelUtils.logPayParams(getClass(), payOrder);
        // A false return means the request was not started, so the loading view is hidden here
        // rather than in the callback.
        if (!PaymentActions.mergePayCard(payController.getContext(),
                channelInfo, mergePayChannel, payExtra, activityParam, payOrder,
                new ICallback<JumpUrlResult>() {
                    @Override
                    public void onCallback(int resultCode, String message, JumpUrlResult result) {
                        // 关闭加载对话框
                        payController.hideLoading();
                        // Code 0 is success; the result is kept for openWebPayPage and for the
                        // order number later passed to finishPay.
                        if (resultCode == 0) {
                            lastResult = result;
                            handleRequestResult();
                        } else if (PayErrorChecker.isBusinessError(resultCode)) {
                            // The flow ends with code 0, which toPayResult maps to fail.
                            // lastResult is only set on success, so here it is null on a first
                            // request (giving an empty order number) or left over from an earlier
                            // one.
                            finishPay(0,
                                    message,
                                    lastResult == null ? "" : lastResult.getOrderNo());
                        } else {
                            // Other errors only show the request-error tip; the flow does not
                            // finish.
                            PayModelUtils.showRequestError(payController.getContext());
                        }
                    }
                })) {
            // 关闭加载对话框
            payController.hideLoading();
            PayModelUtils.showStartFailure(payController.getContext());
        }
    }

    /**
     * 显示原生收银台
     */
    private void showNativeCashier() {
        // 设置输入金额后的监听器
        payController.setOnPayMoneyListener(
                new OnPayMoneyListener() {
                    @Override
                    public void onPayMoney(long amount) {
                        LogUtils.logWithClass(getClass(), "onPayMoney ." + amount);
                        // 打点充值确认
                        TagRecorder.onTag(payController.getContext(), TagIds.getTag(31));
                        // Order amount and pay amount are both set to the chosen value before the
                        // request is sent.
                        payOrder.setAmount(amount);
                        payOrder.setPayAmount(amount);
                        requestPay();
                    }
                }
        );
        // Order and options are set before showNext, since the controller's loadData backs out
        // when no options were given.
        payController.setPayOrder(payOrder);
        payController.setAmountOptions(channelInfo.getAmountList(),
                channelInfo.getMinAmount(),
                channelInfo.getMaxAmount()
        );

        viewControllerManager.showNext(payController, null);

    }

    /**
     * 处理请求Mo9充值的结果
     */
    private void handleRequestResult() {
        // The URL is opened only when the channel name equals CHANNEL_NAME; for any other name the
        // result is stored and nothing further happens.
        if (Mo9PayFlow.CHANNEL_NAME.equals(channelInfo.getName())) {
            openWebPayPage();
        }
    }

    /**
     * 开启Mo9网页支付页面
     */
    private void openWebPayPage() {
        WebPayViewController webController = new WebPayViewController(
                viewControllerManager);
        // lastResult was assigned just before handleRequestResult ran, so it is non-null here.
        webController.setPayUrl(lastResult.getUrl());
        // 设置支付结果监听器
        webController.setOnPayResultListener(new OnPayResultListener() {
            @Override
            public void onResult(int resultCode, String data) {
                // 结束支付
                finishPay(resultCode, data, lastResult == null ? "" : lastResult.getOrderNo());
            }
        });

        viewControllerManager.showNext(webController, null);
    }

    /**
     * To pay result
     */
    protected PayResultStatus toPayResult(int resultCode) {
        // Example: 1 gives success, 0 gives fail, and 1000 or any other code such as -1 gives
        // submit.
        switch (resultCode) {
            case 0: // fail
                return PayResultStatus.fail;

            case 1: // success
                return PayResultStatus.success;

            case 1000: // 提交信息
                return PayResultStatus.submit;

            default:
                return PayResultStatus.submit;
        }
    }

    /**
     * 结束支付并处理结果页面跳转
     *
     * @param resultCode ;
     * @param data       ;
     */
    protected void finishPay(int resultCode, String data, String orderNo) {
        // 支付结果
        PayResultStatus payResult = toPayResult(resultCode);
        // 提交信息
        if (resultCode == 1000) {
            // 显示支付结果
            resultFlow = new PayResultFlow(
                    viewControllerManager,
                    payResult,
                    payOrder,
                    channelInfo,
                    payChannel.getName(),
                    data,
                    orderNo);
            // The result page starts before the caller is notified; the flow is given payChannel's
            // name while the notification carries channelInfo's id.
            resultFlow.start();
            // 回调结果
            notifyPayResult(payResult, data, channelInfo.getId());
        } else {
            // Every code other than 1000 goes through the base finishPay with the mapped status.
            super.finishPay(payResult, data, orderNo);
        }
    }
}

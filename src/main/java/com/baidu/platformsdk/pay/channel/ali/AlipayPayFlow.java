/*
 * Pays one order through Alipay. For a fixed-price order, startPay records the amount and goes
 * straight to requestOrder. Otherwise it shows PayMoneyViewController, and the amount the user
 * picks there leads to requestOrder. requestOrder asks the server for an order through
 * PaymentActions.mergePayThird. On success, the returned pay info goes to AlipayManager, and its
 * callback ends the flow through finishPay with the server's order id. A business error ends the
 * flow as failed, while other request errors only show a tip.
 */
package com.baidu.platformsdk.pay.channel.ali;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.action.PaymentActions;
import com.baidu.platformsdk.pay.channel.controller.OnPayMoneyListener;
import com.baidu.platformsdk.pay.channel.controller.PayMoneyViewController;
import com.baidu.platformsdk.pay.channel.controller.PayViewCallback;
import com.baidu.platformsdk.pay.channel.flow.PayFlowChannel;
import com.baidu.platformsdk.pay.coder.MergePayThirdResult;
import com.baidu.platformsdk.pay.model.PayErrorChecker;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.pay.result.PayResultStatus;

/**
 * Alipay: the server makes the order (after the user chose the amount when the game set no price)
 * and gives the order text that AlipayManager hands to the Alipay app; its answer ends the flow.
 */
public class AlipayPayFlow extends PayFlowChannel
{
    private PayMoneyViewController viewController;
    private MergePayThirdResult order;

    public AlipayPayFlow()
    {
        super("AliPay");
    }

    @Override
    public void startPay()
    {
        // The controller is made on both paths because requestOrder uses it for the loading
        // indicator and the context, even when its page is never shown.
        viewController = new PayMoneyViewController(viewControllerManager);
        if (payOrder.isFixedAmount())
        {
            // Records the order's pay amount as fixed; the amount page is skipped.
            prepareFixedPay();
            requestOrder();
            return;
        }
        viewController.setOnPayMoneyListener(new OnPayMoneyListener()
        {
            @Override
            public void onPayMoney(long cents)
            {
                // Sets both the order amount and the pay amount to the chosen cents; for example,
                // 10.00 typed gives 1000 for each.
                payOrder.setAmount(cents);
                payOrder.setPayAmount(cents);
                requestOrder();
            }
        });
        viewController.setMoneyOptions(channelInfo.getAmountList(), channelInfo.getMinAmount(),
                channelInfo.getMaxAmount());
        viewController.setPayParams(payOrder);
        viewController.setNotice(channelInfo.getHintText());
        viewControllerManager.showNext(viewController, null);
    }

    private void requestOrder()
    {
        viewController.showLoading();
        PayModelUtils.logPayParams(getClass(), payOrder);
        // mergePayThird returns false when the request could not be started; then the loading
        // shown above is hidden and a start-failure tip is shown instead.
        if (!PaymentActions.mergePayThird(viewController.getContext(), channelInfo, mergePayChannel, payExtra,
                activityParam, payOrder, new ICallback<MergePayThirdResult>()
                {
                    @Override
                    public void onCallback(int resultCode, String resultMsg, MergePayThirdResult data)
                    {
                        viewController.hideLoading();
                        if (resultCode == 0)
                        {
                            // Kept so the Alipay callback can report the server's order id.
                            order = data;
                            payWithAlipay();
                        }
                        else if (PayErrorChecker.isBusinessError(resultCode))
                        {
                            finishPay(PayResultStatus.fail, resultMsg, "");
                        }
                        else
                        {
                            // A non-business error shows a tip but does not finish the flow.
                            PayModelUtils.showRequestError(viewController.getContext());
                        }
                    }
                }))
        {
            viewController.hideLoading();
            PayModelUtils.showStartFailure(viewController.getContext());
        }
    }

    private void payWithAlipay()
    {
        AlipayManager.pay(viewController.getActivity(), order.getPayInfo(), new PayViewCallback<String>()
        {
            @Override
            public void callback(PayResultStatus status, String message)
            {
                // Whatever Alipay reports ends the flow with the order id from requestOrder.
                finishPay(status, message, order.getOrderId());
            }

            @Override
            public void loadingShow(String text)
            {
                viewController.showLoadingText(text);
            }

            @Override
            public void loadingHide()
            {
                viewController.hideLoading();
            }
        });
    }
}

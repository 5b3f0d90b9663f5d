package com.baidu.platformsdk.pay.channel.yibao.creditcard;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.action.PaymentActions;
import com.baidu.platformsdk.pay.channel.yibao.CardSmsController;
import com.baidu.platformsdk.pay.coder.PayChannelResult;
import com.baidu.platformsdk.pay.controller.PayBaseController;

/**
 * The SMS step of a credit card order (CardSmsController with the credit card's requests).
 */
public class CreditCardFlowController extends CardSmsController
{
    private final CreditCardPayFlow flow;

    public CreditCardFlowController(PayBaseController host, CreditCardPayFlow flow)
    {
        super(host);
        this.flow = flow;
    }

    /**
     * The page's loading indicator, kept while the order was placed, gives way to the SMS dialog.
     */
    @Override
    public void startVerify(PayChannelResult order)
    {
        // The indicator is hidden before the base class opens the SMS dialog, so it is gone by the
        // time the dialog shows.
        host.hideLoading();
        super.startVerify(order);
    }

    @Override
    protected boolean requestCode(PayChannelResult order, ICallback<Void> callback)
    {
        // Unlike the cash card, the credit card uses the plain confirmPayment request for its SMS
        // code.
        return PaymentActions.confirmPayment(host.getContext(), order, channelEntry, payOrder, callback);
    }

    @Override
    protected boolean submitCode(PayChannelResult order, String code, ICallback<Void> callback)
    {
        return PaymentActions.submitPaymentDetail(host.getContext(), channelEntry, mergePayChannel, order, code,
                payExtra, activityParam, payOrder, callback);
    }

    @Override
    protected void finishFlow(int resultCode, String resultDesc)
    {
        // The SMS step's result code and text end the credit card flow.
        flow.finishPay(resultCode, resultDesc);
    }
}

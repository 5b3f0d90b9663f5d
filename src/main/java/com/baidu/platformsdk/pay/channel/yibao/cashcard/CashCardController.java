/*
 * Supplies the cash card's server requests to the SMS step that CardSmsController runs. Asking for
 * a code goes through confirmPaymentForCashCard, and the typed code goes through
 * submitPaymentDetailForCashCard. The final result code and text go to the cash card pay flow.
 */
package com.baidu.platformsdk.pay.channel.yibao.cashcard;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.action.PaymentActions;
import com.baidu.platformsdk.pay.channel.yibao.CardSmsController;
import com.baidu.platformsdk.pay.coder.PayChannelResult;
import com.baidu.platformsdk.pay.controller.PayBaseController;

/**
 * The SMS step of a cash card order (CardSmsController with the cash card's requests).
 */
public class CashCardController extends CardSmsController
{
    /**
     * Set once in the constructor. It is the only place finishFlow sends the result to.
     */
    private final CashCardPayFlow flow;

    public CashCardController(PayBaseController host, CashCardPayFlow flow)
    {
        super(host);
        this.flow = flow;
    }

    @Override
    protected boolean requestCode(PayChannelResult order, ICallback<Void> callback)
    {
        return PaymentActions.confirmPaymentForCashCard(host.getContext(), order, channelEntry, payOrder, callback);
    }

    @Override
    protected boolean submitCode(PayChannelResult order, String code, ICallback<Void> callback)
    {
        // Unlike the request for a code, the submission also carries the merged channel, the extra
        // pay data and the activity parameter. All of them are read from the inherited fields at
        // the moment of the call.
        return PaymentActions.submitPaymentDetailForCashCard(host.getContext(), channelEntry, mergePayChannel, order, code,
                payExtra, activityParam, payOrder, callback);
    }

    @Override
    protected void finishFlow(int resultCode, String resultDesc)
    {
        flow.onPayResult(resultCode, resultDesc);
    }
}

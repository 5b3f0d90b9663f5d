package com.baidu.platformsdk.pay.channel.yibao.creditcard;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.action.PaymentActions;
import com.baidu.platformsdk.pay.channel.ChannelEntry;
import com.baidu.platformsdk.pay.channel.yibao.VerifySmsController;
import com.baidu.platformsdk.pay.channel.yibao.common.VerifyCodeRequestListener;
import com.baidu.platformsdk.pay.channel.yibao.common.VerifyCodeStoreListener;
import com.baidu.platformsdk.pay.channel.yibao.common.VerifyCodeValidListener;
import com.baidu.platformsdk.pay.coder.PayChannelResult;
import com.baidu.platformsdk.pay.controller.PayBaseController;
import com.baidu.platformsdk.pay.model.ActivityParam;
import com.baidu.platformsdk.pay.model.MergePayChannel;
import com.baidu.platformsdk.pay.model.PayErrorChecker;
import com.baidu.platformsdk.pay.model.PayExtra;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.pay.model.PayOrder;

/**
 * The SMS step of a credit card order placed from a page (the card list or the new-card form):
 * asks the server to send the code, submits the code the user typed and ends the flow with the
 * answer.
 */
public class CreditCardFlowController implements VerifyCodeRequestListener, VerifyCodeValidListener
{
    /** Codes the bank sends have this many digits. */
    private static final int SMS_CODE_LENGTH = 6;

    private final PayBaseController host;
    private final CreditCardPayFlow flow;
    private final VerifySmsController smsController;
    private VerifyCodeStoreListener storeListener;
    private PayOrder payInfo;
    private ChannelEntry<?> channel;
    private MergePayChannel orderInfo;
    private ActivityParam deviceInfo;
    private PayExtra userInfo;

    public CreditCardFlowController(PayBaseController host, CreditCardPayFlow flow)
    {
        this.host = host;
        this.flow = flow;
        this.smsController = new VerifySmsController(host.getActivity());
    }

    public void setStoreListener(VerifyCodeStoreListener storeListener)
    {
        this.storeListener = storeListener;
    }

    public void setPayInfo(PayOrder payInfo)
    {
        this.payInfo = payInfo;
    }

    public void setChannel(ChannelEntry<?> channel)
    {
        this.channel = channel;
    }

    public void setOrderInfo(MergePayChannel orderInfo)
    {
        this.orderInfo = orderInfo;
    }

    public void setDeviceInfo(ActivityParam deviceInfo)
    {
        this.deviceInfo = deviceInfo;
    }

    public void setUserInfo(PayExtra userInfo)
    {
        this.userInfo = userInfo;
    }

    /**
     * Opens the SMS dialog for a new order; the user asks for the code from there.
     */
    public void showVerifyCode(PayChannelResult result)
    {
        host.hideLoading();
        smsController.showVerifyDialog(result, storeListener, this, this);
    }

    /**
     * Opens the SMS dialog again for an order whose code was asked for before, with what was typed
     * and the countdown where it stopped.
     */
    public void setPendingResult(PayChannelResult result, String token, int countdown)
    {
        smsController.showVerifyDialogWithCountdown(result, token, countdown, storeListener, this, this);
    }

    @Override
    public void onRequestVerifyPhoneCode(final PayChannelResult order)
    {
        boolean sent = PaymentActions.confirmPayment(host.getContext(), order, channel, payInfo,
                new ICallback<Void>()
                {
                    @Override
                    public void onCallback(int resultCode, String resultDesc, Void data)
                    {
                        if (resultCode == 0)
                        {
                            smsController.onSmsSent(order);
                        }
                        else
                        {
                            smsController.onSmsFailed(order);
                        }
                    }
                });
        if (!sent)
        {
            smsController.onSmsFailed(order);
        }
    }

    @Override
    public void onValidVerifyCode(PayChannelResult order, String code)
    {
        if (code.length() != SMS_CODE_LENGTH)
        {
            PayModelUtils.showTip(host.getContext(), "bdp_paycenter_tips_verifycode_length_error");
            smsController.showDialog();
            return;
        }
        host.showLoading();
        boolean sent = PaymentActions.submitPaymentDetail(host.getContext(), channel, orderInfo, order, code,
                userInfo, deviceInfo, payInfo, new ICallback<Void>()
                {
                    @Override
                    public void onCallback(int resultCode, String resultDesc, Void data)
                    {
                        host.hideLoading();
                        if (resultCode == 0 || PayErrorChecker.isBusinessError(resultCode))
                        {
                            flow.finishPay(resultCode, resultDesc);
                        }
                        else
                        {
                            PayModelUtils.showNetworkError(host.getContext());
                            smsController.showDialog();
                        }
                    }
                });
        if (!sent)
        {
            host.hideLoading();
            PayModelUtils.showStartFailure(host.getContext());
        }
    }
}

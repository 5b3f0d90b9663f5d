package com.baidu.platformsdk.pay.channel.yibao;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.pay.channel.ChannelEntry;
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
import com.baidu.platformsdk.utils.ToastUtils;

/**
 * The SMS step of a card order placed from a page (the card list or the new-card form): asks
 * the server to send the code, submits the code the user typed and ends the flow with the answer
 * (a wrong code can be typed again).
 * The subclass sends its card channel's requests and ends its flow.
 */
public abstract class CardSmsController implements VerifyCodeRequestListener, VerifyCodeValidListener
{
    /** Codes the bank sends have this many digits. */
    private static final int SMS_CODE_LENGTH = 6;

    /** The server's answer to a wrong code: the user can type it again. */
    private static final int RESULT_CODE_WRONG = 10004;

    protected final PayBaseController host;
    private final VerifySmsController smsController;
    private VerifyCodeStoreListener storeListener;
    protected PayOrder payOrder;
    protected ChannelEntry<?> channelEntry;
    protected MergePayChannel mergePayChannel;
    protected ActivityParam activityParam;
    protected PayExtra payExtra;

    protected CardSmsController(PayBaseController host)
    {
        this.host = host;
        // The SMS dialog controller takes the host's activity once, here at construction.
        this.smsController = new VerifySmsController(host.getActivity());
    }

    public void setVerifyCodeStoreListener(VerifyCodeStoreListener storeListener)
    {
        this.storeListener = storeListener;
    }

    public void setPayOrder(PayOrder payOrder)
    {
        this.payOrder = payOrder;
    }

    public void setChannelEntry(ChannelEntry<?> channelEntry)
    {
        this.channelEntry = channelEntry;
    }

    public void setMergePayChannel(MergePayChannel mergePayChannel)
    {
        this.mergePayChannel = mergePayChannel;
    }

    public void setActivityParam(ActivityParam activityParam)
    {
        this.activityParam = activityParam;
    }

    public void setPayExtra(PayExtra payExtra)
    {
        this.payExtra = payExtra;
    }

    /**
     * Opens the SMS dialog for a new order; the user asks for the code from there.
     */
    public void startVerify(PayChannelResult order)
    {
        // This controller is passed as both the code-request and the code-check listener, so both
        // dialog callbacks come back here.
        smsController.showVerifyDialog(order, storeListener, this, this);
    }

    /**
     * Opens the SMS dialog again for an order whose code was asked for before, with what was typed
     * and the countdown where it stopped.
     */
    public void restoreVerify(PayChannelResult order, String smsToken, int countdown)
    {
        smsController.showVerifyDialogWithCountdown(order, smsToken, countdown, storeListener, this, this);
    }

    /**
     * Asks the server to send the order's code; false when the request was not sent.
     */
    protected abstract boolean requestCode(PayChannelResult order, ICallback<Void> callback);

    /**
     * Confirms the order with the typed code; false when the request was not sent.
     */
    protected abstract boolean submitCode(PayChannelResult order, String code, ICallback<Void> callback);

    /**
     * Ends the flow with the server's answer (0 paid).
     */
    protected abstract void finishFlow(int resultCode, String resultDesc);

    @Override
    public void onRequestVerifyPhoneCode(final PayChannelResult order)
    {
        boolean sent = requestCode(order, new ICallback<Void>()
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
        // Only a sent request can answer through the callback. A request that was not sent is
        // reported as failed here, so the dialog does not wait.
        if (!sent)
        {
            smsController.onSmsFailed(order);
        }
    }

    @Override
    public void onValidVerifyCode(PayChannelResult order, String code)
    {
        // Checks length only: a six-character code of letters passes and is left to the server.
        // The dialog reopens so the user can type again.
        if (code.length() != SMS_CODE_LENGTH)
        {
            PayModelUtils.showTip(host.getContext(), "bdp_paycenter_tips_verifycode_length_error");
            smsController.showDialog();
            return;
        }
        // Every path after this point hides the loading again: the callback does it for a sent
        // request, the !sent branch for one that was not sent.
        host.showLoading();
        boolean sent = submitCode(order, code, new ICallback<Void>()
        {
            @Override
            public void onCallback(int resultCode, String resultDesc, Void data)
            {
                host.hideLoading();
                // A wrong code keeps the order open. The server's message is shown and the dialog
                // reopens for another try.
                if (resultCode == RESULT_CODE_WRONG)
                {
                    ToastUtils.showToast(host.getContext(), resultDesc);
                    smsController.showDialog();
                }
                else if (resultCode == 0 || PayErrorChecker.isBusinessError(resultCode))
                {
                    finishFlow(resultCode, resultDesc);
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
            // A request that was not sent has no callback to hide the loading, so it is hidden
            // here.
            host.hideLoading();
            PayModelUtils.showStartFailure(host.getContext());
        }
    }
}

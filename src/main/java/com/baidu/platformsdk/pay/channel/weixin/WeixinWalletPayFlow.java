/*
 * Pays through a native wallet plug-in driven by BDPWXPaySDK. startPayFlow either sends the order
 * at once for a fixed amount or shows an amount picker whose listener sets the amount and calls
 * requestOrder. requestOrder sends the plug-in SDK, plug-in and app version numbers with the
 * order. On code 0 the stored response goes to performPay, which launches a cloud-game payment
 * page or hands the pay info to BDPWXPaySDK.pay and maps the outcome through toResultState. Codes
 * 386101 and 386102 lead to an install/update dialog or a toast instead. weixinOrder is the state
 * shared by the callback, performPay and downloadPlugin.
 */
package com.baidu.platformsdk.pay.channel.weixin;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.baidu.operationsdk.BDGameSDK;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.action.PaymentActions;
import com.baidu.platformsdk.analytics.BiRecorder;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.pay.channel.controller.OnPayMoneyListener;
import com.baidu.platformsdk.pay.channel.controller.PayMoneyViewController;
import com.baidu.platformsdk.pay.channel.flow.PayFlowChannel;
import com.baidu.platformsdk.pay.model.PayErrorChecker;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.pay.result.PayResultStatus;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.utils.ActionStatistics;
import com.baidu.platformsdk.utils.LogUtils;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ToastUtils;
import com.baidu.platformsdk.widget.ConfirmDialog;
import com.baidu.platformsdk.widget.HintDialog;
import com.baidu.platformsdk.wxpay.BDPWXPaySDK;
import com.baidu.platformsdk.wxpay.BDPWXPayVersion;
import com.baidu.platformsdk.wxpay.IPayCallback;

import java.util.Hashtable;

public class WeixinWalletPayFlow extends PayFlowChannel {

    private static final String CHANNEL_NAME = "WeixinWallet";

    /**
     * Overwritten by every order callback, including failed ones, so it can be null; performPay
     * and downloadPlugin fail the payment when it lacks the field they need.
     */
    private WeixinResult weixinOrder;

    /**
     * Recreated on each startPayFlow; supplies context, activity, loading indicator and back
     * navigation for every later step, including the dialog buttons.
     */
    private PayMoneyViewController viewController;

    public WeixinWalletPayFlow() {
        super(CHANNEL_NAME);
    }

    @Override
    public void startPay() {
        startPayFlow();
    }

    private void startPayFlow() {
        // Recorded once per start, before the fixed/selectable split, so both paths count.
        ActionStatistics.getInstance(viewControllerManager.getActivity()).onAction("pay_wechat");
        viewController = new PayMoneyViewController(viewControllerManager);

        if (payOrder.isFixedAmount()) {
            LogUtils.log(WeixinWalletPayFlow.class.getSimpleName(), "fix pay");
            startFixedPay();
        } else {
            LogUtils.log(WeixinWalletPayFlow.class.getSimpleName(), "nofix pay");
            startSelectAmountPay();
        }
    }

    private void startFixedPay() {
        // For a fixed amount the order is requested immediately, without showing the picker.
        prepareFixedPay();

        requestOrder();
    }

    private void startSelectAmountPay() {
        showPayMoneySelectView();
    }

    private void requestOrder() {
        viewController.showLoading();

        PayModelUtils.logPayParams(this.getClass(), payOrder);

        // Read once per request and captured by the callback, which uses the plug-in version to
        // choose the dialog wording.
        final BDPWXPayVersion version = BDPWXPaySDK.getBDPWXPayVersion(viewController.getContext());

        // Each version number is turned into a string by appending "". A false return means
        // nothing was sent: loading is hidden, a network error is shown and the tag in the else
        // branch is skipped.
        if (!PaymentActions.payWithWeixin(viewController.getContext(), channelInfo, mergePayChannel,
                payExtra, activityParam, payOrder,
                version.getWeiXinPlugInSDKVersion() + "",
                version.getWeiXinPlugInVersion() + "", version.getWeiXinVersion() + "",
                new ICallback<WeixinResult>() {

                    @Override
                    public void onCallback(int resultCode, String resultMsg,
                            WeixinResult orderResponse) {
                        LogUtils.log(WeixinWalletPayFlow.class.getSimpleName(),
                                "requestOrder .. onCallback resultCode:" + resultCode);

                        viewController.hideLoading();
                        // Stored before branching so that downloadPlugin, triggered later from the
                        // dialog, can read the plug-in URL and version from this same response.
                        weixinOrder = orderResponse;
                        if (resultCode == 0) {

                            performPay();

                        } else if (resultCode == 386101) {
                            // The WeChat app is missing or needs an update.

                            String hintText;
                            String installButtonText;
                            String otherPayText;
                            Context context = viewController.getContext();
                            // A plug-in version above 0 selects the update texts. Zero or a
                            // negative value selects the not-installed and install texts; for
                            // example, version 0 gives the install button.
                            if (version.getWeiXinPlugInVersion() > 0) {

                                hintText = ResourceHelper.getString(context,
                                        "bdp_paycenter_weixin_app_need_update");
                                installButtonText = ResourceHelper.getString(context,
                                        "bdp_paycenter_weixin_app_update");
                            } else {
                                hintText = ResourceHelper.getString(context,
                                        "bdp_paycenter_weixin_app_not_installed");
                                installButtonText = ResourceHelper.getString(context,
                                        "bdp_paycenter_weixin_app_install");
                            }
                            otherPayText = ResourceHelper.getString(context,
                                    "bdp_paycenter_weixin_pay_by_others");

                            // Neither button reports a pay result. Button A dismisses the dialog
                            // and, for a selectable amount, returns to the picker; button B
                            // dismisses it and starts downloadPlugin.
                            final ConfirmDialog dialog = new ConfirmDialog(
                                    viewController.getActivity());
                            ActionStatistics.getInstance(viewControllerManager.getActivity()).onAction(
                                    "pay_wechat_install");
                            dialog.setButtonA(otherPayText, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // A fixed-amount flow never showed the picker, so there is no
                                    // previous screen to return to.
                                    if (!payOrder.isFixedAmount()) {

                                        viewController.showPrevious(null);
                                    }
                                    ActionStatistics.getInstance(viewControllerManager.getActivity())
                                            .onAction(
                                                    "pay_wechat_install_cancel");
                                }
                            }, HintDialog.ButtonType.notSuggestion).setButtonB(installButtonText,
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            downloadPlugin();
                                            ActionStatistics.getInstance(
                                                    viewControllerManager.getActivity()).onAction(
                                                    "pay_wechat_install_begin");
                                        }
                                    });
                            dialog.setContent(hintText);
                            dialog.show();
                            TagRecorder.onTag(viewController.getContext(),
                                    TagIds.getTag(214).withResult(false));
                        } else if (resultCode == 386102) {
                            // The server's message is shown as a toast, and a selectable-amount
                            // flow goes back to the picker; no result is reported.
                            ToastUtils.showToast(viewController.getContext(), resultMsg);
                            if (!payOrder.isFixedAmount()) {
                                viewController.showPrevious(null);
                            }
                            TagRecorder.onTag(viewController.getContext(),
                                    TagIds.getTag(214).withResult(false));
                        } else if (PayErrorChecker.isBusinessError(resultCode)) {

                            // Business errors end the payment as failed, carrying the order id
                            // from this response when one came back.
                            finishPay(PayResultStatus.fail,
                                    resultMsg, weixinOrder == null ? "" : weixinOrder.getOrderId());

                        } else {

                            // Other errors only show a request error and leave the payment
                            // unfinished.
                            PayModelUtils.showRequestError(viewController.getContext());
                            TagRecorder.onTag(viewController.getContext(),
                                    TagIds.getTag(214).withResult(false));

                        }
                    }
                })) {

            viewController.hideLoading();
            PayModelUtils.showNetworkError(viewController.getContext());
        } else {
            TagRecorder.onTag(viewController.getContext(), TagIds.getTag(213).withResult(true));
        }
    }

    private void downloadPlugin() {
        LogUtils.log(WeixinWalletPayFlow.class.getSimpleName(), "downloadPlugin .");
        // Without a response or a plug-in URL there is nothing to download, so the payment is
        // finished as failed with a null message.
        if (weixinOrder == null || TextUtils.isEmpty(weixinOrder.getPluginUrl())) {
            finishPay(PayResultStatus.fail, null, weixinOrder == null ? "" : weixinOrder.getOrderId());
        } else {
            TagRecorder.onTag(viewController.getContext(), TagIds.getTag(79));
            viewController.showLoading();
            // Loading stays visible until updateApp calls back. The callback ignores its code and
            // message and reports no pay result.
            BDPWXPaySDK.updateApp(viewController.getContext(), weixinOrder.getPluginVersion(),
                    weixinOrder.getPluginUrl(), new IPayCallback() {

                        @Override
                        public void onCallback(int code, String message) {
                            viewController.hideLoading();
                        }
                    });
        }
    }

    protected void performPay() {
        LogUtils.log(WeixinWalletPayFlow.class.getSimpleName(), "performPay .");
        // Missing pay info fails the payment at once, in the same way as the download check.
        if (weixinOrder == null || TextUtils.isEmpty(weixinOrder.getPayInfo())) {
            finishPay(PayResultStatus.fail, null, weixinOrder == null ? "" : weixinOrder.getOrderId());
        } else {
            if (ProtocolConfig.cloudGameMode) {
                // The cloud-game result is decided from this boolean alone. True finishes with
                // toResultState(1), which in this class maps to submit, with an empty message.
                // False finishes as fail with a localized message.
                boolean success = BDGameSDK.getInstance(viewController.getContext()).launchPaymentPage(
                        weixinOrder.getOrderId(), payOrder.getProductName(), weixinOrder.getPayInfo());
                String cloudPayResultMsg;
                if (success) {
                    cloudPayResultMsg = "";
                    finishPay(toResultState(1),
                            cloudPayResultMsg,
                            weixinOrder == null ? "" : weixinOrder.getOrderId());
                } else {
                    cloudPayResultMsg = ResourceHelper.getString(viewController.getContext(),
                            "bdp_paycenter_cloud_game_pay_fail");
                    finishPay(PayResultStatus.fail,
                            cloudPayResultMsg,
                            weixinOrder == null ? "" : weixinOrder.getOrderId());
                }
                // The statistic and the BI record are written after finishing, for both outcomes.
                ActionStatistics.getInstance(viewController.getContext()).onAction("cloud_pay_wechat");
                Hashtable<String, String> params = new Hashtable<String, String>();
                params.put("actionname", "cloud_pay_wechat");
                BiRecorder.record("sdkvdetail", params);
            } else {
                // Outside cloud-game mode the SDK pays on the activity, and its callback code is
                // mapped by toResultState before finishPay.
                BDPWXPaySDK.pay(viewController.getActivity(), weixinOrder.getPayInfo(), new IPayCallback() {

                    @Override
                    public void onCallback(int resultCode, String resultMsg) {
                        finishPay(toResultState(resultCode), resultMsg,
                                weixinOrder == null ? "" : weixinOrder.getOrderId());
                    }
                });
            }
        }
    }

    protected PayResultStatus toResultState(int resultCode) {

        // Defaults to submit. Code 0 means success, 2 means fail and 3 means cancel; any other
        // code, such as 1, stays submit.
        PayResultStatus result = PayResultStatus.submit;
        switch (resultCode) {
            case 0:
                result = PayResultStatus.success;
                break;

            case 2:
                result = PayResultStatus.fail;
                break;

            case 3:
                result = PayResultStatus.cancel;
                break;
        }
        return result;
    }

    private void showPayMoneySelectView() {
        LogUtils.log(WeixinWalletPayFlow.class.getSimpleName(), "showPayMoneySelectView .");
        viewController.setOnPayMoneyListener(new OnPayMoneyListener() {

            @Override
            public void onPayMoney(long payMoney) {
                TagRecorder.onTag(viewController.getContext(), TagIds.getTag(56));
                // Both amounts are set to the chosen value before the order is requested.
                payOrder.setPayAmount(payMoney);
                payOrder.setAmount(payMoney);

                LogUtils.log(WeixinWalletPayFlow.class.getSimpleName(),
                        "onPayMoney ." + payMoney);
                requestOrder();
            }
        });
        // Options, bounds and hint come from channelInfo, and the controller is configured before
        // showNext displays it.
        viewController.setMoneyOptions(channelInfo.getAmountList(), channelInfo.getMinAmount(), channelInfo.getMaxAmount());
        viewController.setPayParams(payOrder);
        viewController.setNotice(channelInfo.getHintText());
        viewControllerManager.showNext(viewController, null);
    }
}

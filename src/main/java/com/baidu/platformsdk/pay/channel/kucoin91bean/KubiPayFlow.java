/*
 * Runs a payment in Kubi coin, following the same steps as the 91 bean flow but without a password
 * step. startPay creates the dispatcher and queries the balance. A sufficient balance opens the
 * payment panel, and an insufficient one shows the balance-too-low dialog. Confirming on the panel
 * sets the order amounts and submits at once. Analytics tags are recorded at start, on
 * confirmation of a non-fixed amount, when the pay request starts and on a network failure. The
 * balance field, filled by the query, feeds the sufficiency check, the dialog text and the panel.
 */
package com.baidu.platformsdk.pay.channel.kucoin91bean;

import android.widget.Toast;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.action.PaymentActions;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.pay.cashier.PaymodeViewControllerDispatcher;
import com.baidu.platformsdk.pay.channel.flow.PayFlowChannel;
import com.baidu.platformsdk.pay.coder.BeanPayOrder;
import com.baidu.platformsdk.pay.model.AccountBalance;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.pay.model.PayErrorChecker;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.pay.model.PayUser;
import com.baidu.platformsdk.pay.result.PayResultStatus;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.LogUtils;
import com.baidu.platformsdk.utils.ToastUtils;

public class KubiPayFlow extends PayFlowChannel {
    private static final String KUBI_CHANNEL = "Kubi";

    /**
     * Set only after a successful balance query, and read by every later step.
     */
    private AccountBalance balance;
    private BeanPayOrder payResult;
    private PayKuCoin91beanViewControllerDispatcher viewController;

    public KubiPayFlow() {
        super(KUBI_CHANNEL);
    }

    @Override
    public void startPay() {
        viewController = new PayKuCoin91beanViewControllerDispatcher(viewControllerManager);
        TagRecorder.onTag(viewController.getContext(), TagIds.getTag(36));
        queryBalance();
    }

    /**
     * 查询Kubi币余额
     */
    private void queryBalance() {
        ICallback<AccountBalance> callback = new ICallback<AccountBalance>() {
            @Override
            public void onCallback(int code, String message, AccountBalance data) {
                viewController.hideLoading();
                // A zero code with null data does not count as success and drops into the error
                // branches.
                if (code == 0 && data != null) {
                    balance = data;
                    handleBalance();
                } else if (PayErrorChecker.isBusinessError(code)) {
                    ToastUtils.showToast(viewController.getContext(), message);
                } else {
                    PayModelUtils.showNetworkError(viewController.getContext());
                }
            }
        };

        viewController.showLoadingText(ResourceHelper.getString(viewController.getContext(),
                "bdp_paycenter_tips_query_balance"));
        // A false return means the request never started, so the loading text is cleared here.
        if (!PaymentActions.queryKubiBalance(viewController.getContext(), payOrder.getTotalAmount(), callback)) {
            viewController.hideLoading();
            PayModelUtils.showStartFailure(viewController.getContext());
        }
    }

    private void handleBalance() {
        if (isBalanceSufficient()) {
            showPaymentPanel();
        } else {
            String type = ResourceHelper.getString(viewController.getContext(), "bdp_paycenter_ku_coin");

            PaymodeViewControllerDispatcher paymodeViewControllerDispatcher = null;
            if (flowCenter != null) {
                paymodeViewControllerDispatcher = flowCenter.getDispatcher();
            }
            // With no flow center or dispatcher the method stops without showing any dialog.
            if (paymodeViewControllerDispatcher == null) {
                return;
            }
            // Lets the balance dialog follow orientation changes of the pay-mode screen.
            paymodeViewControllerDispatcher.setOnPayModeVCScreenChangedCallback(viewController.getScreenChangedCallback());

            viewController.showBalanceDialog(String.format(ResourceHelper.getString(viewController.getContext(),
                            "bdp_paycenter_tip_bean_pay_title"), type),
                    String.format(ResourceHelper.getString(viewController.getContext(),
                                    "bdp_paycenter_tip_balance_can_not_pay"), type,
                            AmountConverter.formatBalance(balance)));
        }
    }

    private boolean isBalanceSufficient() {
        // Needs both isEnough and a positive cent balance, so an empty account is refused even
        // when the total would pass isEnough.
        return AmountConverter.isEnough(balance, payOrder.getTotalAmount()) &&
                AmountConverter.getBalanceCent(balance) > 0;
    }

    private void showPaymentPanel() {
        // money is in cents, as rounded by confirmPay. A fixed order pays its total; otherwise the
        // typed amount becomes both the order amount and the pay amount, and only that case
        // records tag 37.
        viewController.setOnKuCoin91beanConfirmListener(new OnKuCoin91beanConfirmListener() {
            @Override
            public void onConfirmPay(long money) {
                LogUtils.logWithClass(getClass(), "onPayMoney ." + money);
                if (payOrder.isFixedAmount()) {
                    payOrder.setPayAmount(payOrder.getTotalAmount());
                } else {
                    TagRecorder.onTag(viewController.getContext(), TagIds.getTag(37));
                    payOrder.setAmount(money);
                    payOrder.setPayAmount(money);
                }
                submitPayment();
            }
        });
        PayUser user = PaymentActions.getCurrentPayUser(viewController.getContext());
        // With no logged-in user a toast is shown and the panel is not opened.
        if (user == null) {
            Toast.makeText(viewController.getContext(),
                    ResourceHelper.getStringId(viewController.getContext(), "bdp_paycenter_tips_unlogin"),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        viewController.setUserName(user.getUserName());
        viewController.setPayInfo(payOrder);
        viewController.setBalance(balance);
        // The Kubi type makes the dispatcher's readiness check pass and selects the Kubi name for
        // display text.
        viewController.setPayType(PayKuCoin91beanViewControllerDispatcher.KUCOIN_TYPE);
        viewControllerManager.showNext(viewController, null);
    }

    private void submitPayment() {
        // Nothing is submitted unless the channel info is named Kubi.
        if (KUBI_CHANNEL.equals(channelInfo.getName())) {
            viewController.showLoading();
            PayModelUtils.logPayParams(getClass(), payOrder);

            ICallback<BeanPayOrder> callback = new ICallback<BeanPayOrder>() {
                @Override
                public void onCallback(int code, String message, BeanPayOrder data) {
                    viewController.hideLoading();
                    // Success with null data still finishes the flow, with an empty order id.
                    if (code == 0) {
                        payResult = data;
                        finishPay(PayResultStatus.success, message,
                                payResult != null ? payResult.getOrderId() : "");
                    } else if (PayErrorChecker.isBusinessError(code)) {
                        // payResult is set only on success, so a business failure usually reports
                        // an empty order id.
                        finishPay(PayResultStatus.fail, message,
                                payResult != null ? payResult.getOrderId() : "");
                    } else {
                        // A network failure leaves the flow open and records tag 224 as failed
                        // instead of finishing the payment.
                        PayModelUtils.showNetworkError(viewController.getContext());
                        TagRecorder.onTag(viewController.getContext(),
                                TagIds.getTag(224).withResult(false));
                    }
                }
            };

            if (!PaymentActions.payWithKubi(viewControllerManager.getActivity(),
                    channelInfo, payOrder, payExtra, activityParam, callback)) {
                viewController.hideLoading();
                PayModelUtils.showStartFailure(viewController.getContext());
            } else {
                TagRecorder.onTag(viewController.getContext(),
                        TagIds.getTag(223).withResult(true));
            }
        }
    }
}

/*
 * Runs a payment in the 91 bean currency. startPay builds the view-controller dispatcher, records
 * an analytics tag and asks the server for the balance. If the balance covers the order, the
 * payment panel opens; otherwise a balance-too-low dialog is shown. When the user confirms on the
 * panel, the order amounts are set. If the balance response demands a password, the flow goes
 * through the password dialog and server verification before the payment is submitted. The fields
 * carry state between the asynchronous steps, and startPay must run first because every later step
 * uses viewController.
 */
package com.baidu.platformsdk.pay.channel.kucoin91bean;

import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.WebActivity;
import com.baidu.platformsdk.action.PaymentActions;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.pay.cashier.PaymodeViewControllerDispatcher;
import com.baidu.platformsdk.pay.channel.flow.PayFlowChannel;
import com.baidu.platformsdk.pay.coder.Bean91Balance;
import com.baidu.platformsdk.pay.coder.BeanPayOrder;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.pay.model.PayErrorChecker;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.pay.model.PayUser;
import com.baidu.platformsdk.pay.result.PayResultStatus;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.LogUtils;
import com.baidu.platformsdk.utils.ToastUtils;

public class Bean91PayFlow extends PayFlowChannel {
    private static final String CHANNEL_NAME = "Bean91";

    /**
     * Set only when a balance query succeeds. The sufficiency check, the panel and the password
     * decision all read it, so they run only after that success.
     */
    private Bean91Balance queryResult;
    private BeanPayOrder payResult;
    /**
     * Stays unset until fetchFindPwdUrl succeeds. Until then the find-password link opens
     * WebActivity with this value still unset.
     */
    private String findPwdUrl;

    private PayKuCoin91beanViewControllerDispatcher viewController;

    public Bean91PayFlow() {
        super(CHANNEL_NAME);
    }

    @Override
    public void startPay() {
        // A fresh dispatcher on each start, so listeners and lazily built dialogs from an earlier
        // run are not carried over.
        viewController = new PayKuCoin91beanViewControllerDispatcher(viewControllerManager);
        TagRecorder.onTag(viewController.getContext(), TagIds.getTag(38));
        queryBalance();
    }

    /**
     * 查询用户91豆余额
     */
    private void queryBalance() {
        ICallback<Bean91Balance> callback = new ICallback<Bean91Balance>() {
            @Override
            public void onCallback(int code, String message, Bean91Balance data) {
                // The loading indicator is hidden first so that every branch below leaves it
                // closed.
                viewController.hideLoading();
                // A zero code with null data does not count as success and falls through to the
                // error branches.
                if (code == 0 && data != null) {
                    queryResult = data;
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
        // A false return means the request was not started, so the loading text shown just above
        // is removed here.
        if (!PaymentActions.queryBean91Balance(viewController.getContext(),
                payOrder.getTotalAmount(), callback)) {
            viewController.hideLoading();
            PayModelUtils.showStartFailure(viewController.getContext());
        }
    }

    private void handleBalance() {
        if (isBalanceSufficient()) {
            showPaymentPanel();
        } else {
            String type = ResourceHelper.getString(viewController.getContext(), "bdp_paycenter_91_bean");

            PaymodeViewControllerDispatcher paymodeViewControllerDispatcher = null;
            // Without a flow center or its dispatcher the method returns quietly, and no
            // balance-too-low dialog appears.
            if (flowCenter != null) {
                paymodeViewControllerDispatcher = flowCenter.getDispatcher();
            }
            if (paymodeViewControllerDispatcher == null) {
                return;
            }
            // Hooks the pay-mode screen's orientation changes to this dispatcher's callback, so
            // the balance dialog is re-laid out when the screen rotates.
            paymodeViewControllerDispatcher.setOnPayModeVCScreenChangedCallback(viewController.getScreenChangedCallback());

            // The title takes the currency name. The message takes the currency name and the
            // formatted balance.
            viewController.showBalanceDialog(String.format(ResourceHelper.getString(viewController.getContext(),
                            "bdp_paycenter_tip_bean_pay_title"), type),
                    String.format(ResourceHelper.getString(viewController.getContext(),
                                    "bdp_paycenter_tip_balance_can_not_pay"), type,
                            AmountConverter.formatBalance(queryResult.getBalance())));
        }
    }

    /**
     * Both tests must pass, so a balance of 0 cents is refused even when isEnough alone would
     * accept it.
     */
    private boolean isBalanceSufficient() {
        return AmountConverter.isEnough(queryResult.getBalance(), payOrder.getTotalAmount()) &&
                AmountConverter.getBalanceCent(queryResult.getBalance()) > 0;
    }

    private void showPaymentPanel() {
        // money arrives in cents from confirmPay, for example 12.5 typed becomes 1250. A
        // fixed-amount order ignores it and pays its total; otherwise both the order amount and
        // the pay amount take the typed value.
        viewController.setOnKuCoin91beanConfirmListener(new OnKuCoin91beanConfirmListener() {
            @Override
            public void onConfirmPay(long money) {
                LogUtils.logWithClass(getClass(), "money cent :" + money);
                TagRecorder.onTag(viewController.getContext(), TagIds.getTag(39));
                if (payOrder.isFixedAmount()) {
                    payOrder.setPayAmount(payOrder.getTotalAmount());
                } else {
                    payOrder.setAmount(money);
                    payOrder.setPayAmount(money);
                }
                dispatchPay();
            }
        });
        PayUser user = PaymentActions.getCurrentPayUser(viewController.getContext());
        // With no logged-in user only a toast is shown and the panel is never opened, although the
        // confirm listener above is already set.
        if (user == null) {
            Toast.makeText(viewController.getContext(),
                    ResourceHelper.getStringId(viewController.getContext(), "bdp_paycenter_tips_unlogin"),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        viewController.setUserName(user.getUserName());
        viewController.setPayInfo(payOrder);
        viewController.setBalance(queryResult.getBalance());
        // The dispatcher needs a valid type; without one, its first-show check closes the page.
        viewController.setPayType(PayKuCoin91beanViewControllerDispatcher.BEAN91_TYPE);
        viewControllerManager.showNext(viewController, null);
    }

    private void dispatchPay() {
        // Confirmation does nothing unless the channel info is named Bean91.
        if (CHANNEL_NAME.equals(channelInfo.getName())) {
            // Whether a password is needed comes from the balance response, not from the order.
            if (queryResult.isPasswordRequired()) {
                showPasswordInput();
            } else {
                submitPayment();
            }
        }
    }

    private void submitPayment() {
        viewController.showLoading();
        PayModelUtils.logPayParams(getClass(), payOrder);
        if (!PaymentActions.payWith91Bean(viewControllerManager.getActivity(),
                channelInfo, payOrder, payExtra, activityParam, new ICallback<BeanPayOrder>() {
                    @Override
                    public void onCallback(int code, String message, BeanPayOrder data) {
                        viewController.hideLoading();
                        // A success with null data still finishes the flow, with an empty order
                        // id.
                        if (code == 0) {
                            payResult = data;
                            finishPay(PayResultStatus.success, message,
                                    payResult != null ? payResult.getOrderId() : "");
                        } else if (PayErrorChecker.isBusinessError(code)) {
                            // payResult is only set on success, so a business failure normally
                            // reports an empty order id.
                            finishPay(PayResultStatus.fail, message,
                                    payResult != null ? payResult.getOrderId() : "");
                        } else {
                            // A network failure does not call finishPay, so the flow stays open on
                            // the current screen.
                            PayModelUtils.showNetworkError(viewController.getContext());
                        }
                    }
                })) {
            viewController.hideLoading();
            PayModelUtils.showStartFailure(viewController.getContext());
        }
    }

    private void showPasswordInput() {
        VerifyPwdListener passwordListener = new VerifyPwdListener() {
            @Override
            public void onPay(String password) {
                verifyPassword(password);
            }

            @Override
            public void onFindPwdClick() {
                String title = ResourceHelper.getString(viewController.getContext(),
                        "bdp_account_login_find_pass");
                WebActivity.show(viewController.getActivity(), title, findPwdUrl);
            }
        };

        // The listener must be set before showPasswordDialog, because the dialog takes it only
        // when it is first created.
        viewController.setPasswordListener(passwordListener);
        viewController.showPasswordDialog();
        // The retrieval URL is requested only while it is still empty, so a successful fetch is
        // not repeated on later openings.
        if (TextUtils.isEmpty(findPwdUrl)) {
            fetchFindPwdUrl();
        }
    }

    private void fetchFindPwdUrl() {
        ICallback<String> callback = new ICallback<String>() {
            @Override
            public void onCallback(int code, String message, String data) {
                LogUtils.logWithClass(getClass(), "getFindPwdUrl 91bean resultCode:" + code + ", url :" +
                        data);
                if (code == 0) {
                    findPwdUrl = data;
                    viewController.clearPasswordInput();
                }
            }
        };

        PaymentActions.requestPayPasswordRetrieval(viewController.getContext(), 2, callback);
    }

    private void verifyPassword(String password) {
        // The dialog is dismissed while the server checks the password, and each failure path
        // below opens it again.
        viewController.dismissPasswordDialog();
        viewController.showLoading();

        ICallback<Void> callback = new ICallback<Void>() {
            @Override
            public void onCallback(int code, String message, Void data) {
                viewController.hideLoading();
                if (code == 0) {
                    submitPayment();
                } else {
                    // Any failure reopens the dialog for another try. A business error shows a
                    // wrong-password tip; other errors show the forgot-password prompt and a
                    // network error.
                    viewController.showPasswordDialog();
                    if (PayErrorChecker.isBusinessError(code)) {
                        PayModelUtils.showTip(viewController.getContext(), "bdp_paycenter_tips_pwd_error");
                    } else {
                        viewController.showPasswordTip();
                        PayModelUtils.showNetworkError(viewController.getContext());
                    }
                }
            }
        };

        // If the verify request cannot be started, loading is cleared and the dialog comes back so
        // the password can be entered again.
        if (!PaymentActions.verifyPayPassword(viewControllerManager.getActivity(), password, callback)) {
            viewController.hideLoading();
            viewController.showPasswordDialog();
            PayModelUtils.showStartFailure(viewController.getContext());
        }
    }
}

/*
 * Drives the cashier flow. The static start method checks login, then loads the channels, the bean
 * balance for the order total and the account's promotion one after another. Only then does it
 * open ContainerActivity with a factory that builds this controller, and it hands the container's
 * result to the game's callback with the order number cast to String. The instance keeps the
 * loaded data for both orientations' PaymodeViewController screens, builds the shared account view
 * once, and remembers a passed password check for the rest of the cashier's life. finishPay and
 * notifyPayResult both store the result that the container delivers when it closes, but only
 * finishPay also closes it.
 */
package com.baidu.platformsdk.pay.cashier;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.baidu.platformsdk.ContainerActivity;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.action.PaymentActions;
import com.baidu.platformsdk.controller.OrientationViewController;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.cashier.accountamount.AccountAmountPayView;
import com.baidu.platformsdk.pay.cashier.accountamount.AccountAmountPayDispatcher;
import com.baidu.platformsdk.pay.cashier.verfiypwd.BeanPwdListener;
import com.baidu.platformsdk.pay.cashier.verfiypwd.OnVerifyResultListener;
import com.baidu.platformsdk.pay.cashier.verfiypwd.SetBaiduBeanPwdPayController;
import com.baidu.platformsdk.pay.channel.PayChannelFilter;
import com.baidu.platformsdk.pay.channel.PayChannelList;
import com.baidu.platformsdk.pay.channel.flow.PayFlowCenter;
import com.baidu.platformsdk.pay.channel.kucoin91bean.VerifyPayPwdDialog;
import com.baidu.platformsdk.pay.channel.kucoin91bean.VerifyPwdListener;
import com.baidu.platformsdk.pay.coder.AccountInfoResult;
import com.baidu.platformsdk.pay.coder.BaiduBeanBalance;
import com.baidu.platformsdk.pay.controller.PayBaseController;
import com.baidu.platformsdk.pay.model.ActivityParam;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.pay.model.PayErrorChecker;
import com.baidu.platformsdk.pay.model.PayExtra;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.pay.model.PayUser;
import com.baidu.platformsdk.pay.result.PayResultStatus;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ToastUtils;

/**
 * The cashier: shows the order, what the account can pay it with and the pay channels, starts the
 * payment the user picks and closes with its result. Paying from the account asks for the pay
 * password (to be set first when the user has none).
 */
public class PaymodeViewControllerDispatcher extends PayBaseController
{
    private final PayOrder orderInfo;
    private final PayExtra payInfo;
    private final PayChannelList payModeInfo;
    /**
     * Its pay-password flag is set to true locally once the user sets a password here, so the
     * server's answer is not asked again.
     */
    private final BaiduBeanBalance accountConfig;
    /**
     * Not final, because setActivityParam can replace the promotion after the cashier opens. Null
     * means no promotion, and that includes a failed account-info query.
     */
    private ActivityParam activityParam;
    private final PayFlowCenter payFlowCenter;
    private final AccountAmountPayDispatcher accountAmountDispatcher;
    /**
     * Built lazily by getAccountAmountPayView and then shared by the landscape and portrait
     * screens.
     */
    private AccountAmountPayView accountAmountPayView;
    /**
     * Only ever set to true: after a successful verify, after a successful set, or when the user
     * skips setting a password. From then on verifyPayPassword returns true at once for this
     * cashier.
     */
    private boolean passwordVerified;
    /**
     * Kept so the response handler can dismiss the dialog, clear its input or show the
     * forgot-password link. Each showVerifyDialog call replaces it with a new dialog.
     */
    private VerifyPayPwdDialog verifyDialog;
    /**
     * Holds at most one listener, and each setter call replaces the previous one.
     */
    private OnPayModeVCScreenChangedCallback screenChangedCallback;

    /**
     * Told when the screen turns while the cashier shows, e.g. to turn a channel's dialog with it.
     */
    public interface OnPayModeVCScreenChangedCallback
    {
        void onScreenOrientationChanged();
    }

    public PaymodeViewControllerDispatcher(ViewControllerManager manager, PayOrder orderInfo, PayExtra payInfo,
            PayChannelList payModeInfo, BaiduBeanBalance accountConfig, ActivityParam activityParam)
    {
        super(manager);
        this.orderInfo = orderInfo;
        this.payInfo = payInfo;
        this.payModeInfo = payModeInfo;
        this.accountConfig = accountConfig;
        this.activityParam = activityParam;
        this.payFlowCenter = new PayFlowCenter(this);
        this.accountAmountDispatcher = new AccountAmountPayDispatcher(this, manager);
    }

    /**
     * Opens the cashier for the game's order: checks that someone is logged in (else the callback
     * gets PayResultStatus.CODE_NOT_LOGIN and nothing is sent), loads the pay channels, the
     * account's balance, vouchers and Kudian for the order and the promotion, then shows the
     * cashier. The callback gets the result (PayResultStatus codes) and the server's order number.
     */
    public static void start(final Context context, final PayOrder order, final PayExtra extra,
            final ICallback<String> callback)
    {
        // The check runs before any request, so a logged-out user never triggers a network call.
        if (PaymentActions.getCurrentPayUser(context) == null)
        {
            reportNotLogin(context, callback);
            return;
        }
        PayChannelFilter.loadPayChannels(context, new ICallback<PayChannelList>()
        {
            @Override
            public void onCallback(int resultCode, String resultDesc, final PayChannelList channels)
            {
                // A failed load or a null list ends the flow with the fail code and a local
                // message, and the server's description is dropped.
                if (resultCode != 0 || channels == null)
                {
                    callback.onCallback(PayResultStatus.fail.getCode(), ResourceHelper.getString(context,
                            "bdp_paycenter_tips_load_channel_fail"), null);
                    return;
                }
                // The chain goes on only with a usable channel list, which is then carried through
                // every later step.
                loadAccount(context, order, extra, channels, callback);
            }
        });
    }

    private static void loadAccount(final Context context, final PayOrder order, final PayExtra extra,
            final PayChannelList channels, final ICallback<String> callback)
    {
        // The balance is queried for the order total. A false return means the request was not
        // sent, and the code reports that as not logged in.
        boolean sent = PaymentActions.queryBaiduBeanBalance(context, order.getTotalAmount(),
                new ICallback<BaiduBeanBalance>()
                {
                    @Override
                    public void onCallback(int resultCode, String resultDesc, final BaiduBeanBalance balance)
                    {
                        // Unlike the channel step, this failure passes the server's own
                        // description on to the game.
                        if (resultCode != 0 || balance == null)
                        {
                            callback.onCallback(PayResultStatus.fail.getCode(), resultDesc, null);
                            return;
                        }
                        // Account info is asked for only after the balance has arrived, so open
                        // always receives a non-null balance.
                        boolean sent = PaymentActions.queryAccountInfo(context, new ICallback<AccountInfoResult>()
                        {
                            @Override
                            public void onCallback(int code, String desc, AccountInfoResult info)
                            {
                                // without a promotion the order is paid as it is
                                ActivityParam param = code == 0 && info != null ? info.getActionInfo() : null;
                                // A failed account query does not stop the payment; the cashier
                                // still opens, just without a promotion.
                                open(context, order, extra, channels, balance, param, callback);
                            }
                        });
                        // If the inner request was not sent, it gets the same not-logged-in report
                        // as the outer one.
                        if (!sent)
                        {
                            reportNotLogin(context, callback);
                        }
                    }
                });
        if (!sent)
        {
            reportNotLogin(context, callback);
        }
    }

    private static void reportNotLogin(Context context, ICallback<String> callback)
    {
        // The message comes from the local bdp_paycenter_tips_unlogin string, and the order number
        // is null.
        callback.onCallback(PayResultStatus.CODE_NOT_LOGIN, ResourceHelper.getString(context,
                "bdp_paycenter_tips_unlogin"), null);
    }

    private static void open(Context context, final PayOrder order, final PayExtra extra,
            final PayChannelList channels, final BaiduBeanBalance balance, final ActivityParam param,
            final ICallback<String> callback)
    {
        // The factory runs inside ContainerActivity to build the first screen, handing the
        // captured order, channels, balance and promotion to the new instance.
        ContainerActivity.start(context, new ContainerActivity.ScreenFactory()
        {
            @Override
            public ViewController create(ViewControllerManager manager)
            {
                return new PaymodeViewControllerDispatcher(manager, order, extra, channels, balance, param);
            }
        }, null, new ICallback<Object>()
        {
            @Override
            public void onCallback(int resultCode, String resultDesc, Object orderId)
            {
                // The extra is what this class stored: the order number from finishPay, or null
                // from notifyPayResult or a cancel. Casting null to String is allowed.
                callback.onCallback(resultCode, resultDesc, (String) orderId);
            }
        });
    }

    @Override
    protected void onResume(boolean firstShow, Bundle bundle)
    {
        super.onResume(firstShow, bundle);
        // Data is loaded only on first show. Returning from the set-password screen through
        // showPrevious passes false, so the cashier does not reload.
        if (firstShow)
        {
            loadData();
        }
    }

    @Override
    protected OrientationViewController onCreateLandscapeViewController(ViewControllerManager manager)
    {
        // Both orientations use the same screen class bound to this dispatcher, and only the
        // landscape flag differs.
        PaymodeViewController controller = new PaymodeViewController(manager, this);
        controller.setLandscape(true);
        return controller;
    }

    @Override
    protected OrientationViewController onCreatePortraitViewController(ViewControllerManager manager)
    {
        PaymodeViewController controller = new PaymodeViewController(manager, this);
        controller.setLandscape(false);
        return controller;
    }

    public PayOrder getOrderInfo()
    {
        return orderInfo;
    }

    /**
     * The game's extra for the order.
     */
    public PayExtra getPayInfo()
    {
        return payInfo;
    }

    public PayChannelList getPayModeInfo()
    {
        return payModeInfo;
    }

    /**
     * The account's balance, vouchers and Kudian for this order.
     */
    public BaiduBeanBalance getAccountConfig()
    {
        return accountConfig;
    }

    public ActivityParam getActivityParam()
    {
        return activityParam;
    }

    public void setActivityParam(ActivityParam activityParam)
    {
        this.activityParam = activityParam;
    }

    public PayFlowCenter getPayFlowCenter()
    {
        return payFlowCenter;
    }

    public AccountAmountPayDispatcher getAccountAmountDispatcher()
    {
        return accountAmountDispatcher;
    }

    /**
     * The part that pays from the account, built once and shown by the screen of either
     * orientation; null when the account has nothing to pay with or the server lists no Baidu bean
     * channel.
     */
    public AccountAmountPayView getAccountAmountPayView()
    {
        // The view is built at most once. Later calls return the same view even if the channel or
        // account conditions have changed since.
        if (accountAmountPayView == null && payModeInfo.getBeanChannel() != null
                && accountAmountDispatcher.needsAccountAmountPay())
        {
            accountAmountPayView = new AccountAmountPayView(getActivity(), accountAmountDispatcher);
            // With a pay option the fixed build is used and gets null; otherwise the non-fixed
            // build is used and receives this dispatcher.
            if (accountAmountDispatcher.getAccountAmountViewDispatcher().hasPayOption())
            {
                accountAmountPayView.buildFixAccountAmountPayView(null);
            }
            else
            {
                accountAmountPayView.buildNonFixAccountAmountPayView(this);
            }
        }
        return accountAmountPayView;
    }

    /**
     * True when the account may not pay from its balance, vouchers or Kudian.
     */
    public boolean isPayDisabled()
    {
        return accountConfig.isPayDisabled();
    }

    /**
     * True when the game set the price (else the user types how many beans to pay).
     */
    public boolean isFixedAmount()
    {
        return orderInfo.isFixedAmount();
    }

    public boolean isPayable()
    {
        return !isPayDisabled();
    }

    /**
     * The Baidu bean balance in cents.
     */
    public long getBalance()
    {
        return accountConfig.getAccountBalance();
    }

    public String getInputHint()
    {
        // The format string receives the balance as formatted by AmountConverter.formatAmount, so
        // the hint shows what the account holds.
        return String.format(ResourceHelper.getString(context, "bdp_paycenter_input_hint"),
                AmountConverter.formatAmount(getBalance()));
    }

    /**
     * Checks the pay password before a payment from the account: asks for it in a dialog, or, when
     * the user has none, offers to set one (or to go on without).
     *
     * @return true when no check is needed (already passed for this cashier); else the listener is
     *         told the outcome
     */
    public boolean verifyPayPassword(final OnVerifyResultListener listener)
    {
        if (passwordVerified)
        {
            return true;
        }
        // The account's pay-password flag decides between asking for the password and offering to
        // create one.
        if (accountConfig.isPayPasswordSet())
        {
            showVerifyDialog(listener);
        }
        else
        {
            showSetPassword(listener);
        }
        return false;
    }

    private String getUserName()
    {
        PayUser user = PaymentActions.getCurrentPayUser(context);
        // An empty name instead of null keeps the dialog hint and the set-password screen from
        // receiving null.
        return user != null ? user.getUserName() : "";
    }

    private void showSetPassword(final OnVerifyResultListener listener)
    {
        // The set-password screen is pushed with showNext, so the cashier stays on the back stack
        // and showPrevious returns to it.
        final SetBaiduBeanPwdPayController controller = new SetBaiduBeanPwdPayController(manager);
        controller.setAccountName(getUserName());
        controller.setBeanPwdListener(new BeanPwdListener()
        {
            @Override
            public void onSetBaiduBeanPwd(String pwd)
            {
                controller.showLoading();
                boolean sent = PaymentActions.setPayPassword(context, pwd, new ICallback<Void>()
                {
                    @Override
                    public void onCallback(int resultCode, String resultDesc, Void data)
                    {
                        controller.hideLoading();
                        if (resultCode == 0)
                        {
                            // The local flag is updated first so any later check in this cashier
                            // would verify instead of asking to set. passwordVerified already
                            // skips that check for now.
                            accountConfig.setPayPasswordSet(true);
                            passwordVerified = true;
                            // The code returns to the cashier before telling the listener, so the
                            // payment continues with the cashier in front.
                            controller.showPrevious(null);
                            listener.onVerifyResult(true);
                        }
                        else if (PayErrorChecker.isBusinessError(resultCode))
                        {
                            ToastUtils.showToast(context, resultDesc);
                        }
                        else
                        {
                            PayModelUtils.showRequestError(context);
                        }
                    }
                });
                // A request that was not sent is treated as a network failure, and the loading is
                // hidden here because the response handler will not run for it.
                if (!sent)
                {
                    controller.hideLoading();
                    PayModelUtils.showNetworkError(context);
                }
            }

            @Override
            public void onSkipSetPwd()
            {
                // Skipping counts as passed, so the payment goes on without a password, and later
                // checks in this cashier are skipped too.
                passwordVerified = true;
                controller.showPrevious(null);
                listener.onVerifyResult(true);
            }
        });
        manager.showNext(controller, null);
        // refreshPage comes after showNext, which creates the screen's view synchronously, so the
        // page has its views when it is refreshed.
        controller.refreshPage();
    }

    private void showVerifyDialog(final OnVerifyResultListener listener)
    {
        verifyDialog = new VerifyPayPwdDialog(getActivity());
        verifyDialog.setAccountHint(getUserName());
        verifyDialog.setListener(new VerifyPwdListener()
        {
            @Override
            public void onPay(String pwd)
            {
                showLoading();
                boolean sent = PaymentActions.verifyPayPassword(context, pwd, new ICallback<Void>()
                {
                    @Override
                    public void onCallback(int resultCode, String resultDesc, Void data)
                    {
                        hideLoading();
                        if (resultCode == 0)
                        {
                            // On success the dialog closes and the listener continues the payment.
                            // Later account payments in this cashier skip the dialog.
                            passwordVerified = true;
                            verifyDialog.dismiss();
                            listener.onVerifyResult(true);
                        }
                        else if (PayErrorChecker.isBusinessError(resultCode))
                        {
                            // On a wrong password the input is cleared and the dialog stays open
                            // for another try, while the listener is told false.
                            verifyDialog.clearInput();
                            PayModelUtils.showTip(context, "bdp_paycenter_tips_pwd_error");
                            listener.onVerifyResult(false);
                        }
                        else
                        {
                            // Any other failure leaves the dialog open, shows the forgot-password
                            // link and does not call the listener at all.
                            verifyDialog.showForgotPwd();
                            PayModelUtils.showRequestError(context);
                        }
                    }
                });
                if (!sent)
                {
                    hideLoading();
                    PayModelUtils.showNetworkError(context);
                }
            }

            @Override
            public void onFindPwdClick()
            {
                PaymentActions.requestPayPasswordRetrieval(context, 0, new ICallback<String>()
                {
                    @Override
                    public void onCallback(int resultCode, String resultDesc, String url)
                    {
                        // A URL opens with ACTION_VIEW in whatever app handles it. A missing URL
                        // or non-zero code shows a request error instead.
                        if (resultCode == 0 && url != null)
                        {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                        else
                        {
                            PayModelUtils.showRequestError(context);
                        }
                    }
                });
            }
        });
        verifyDialog.show();
    }

    /**
     * Ends the payment: the cashier closes and the game's callback gets the result.
     */
    public void finishPay(PayResultStatus status, String message, String orderId)
    {
        // The result is stored and the close is posted to the main looper, so code after this call
        // still runs before the container finishes.
        setFinishActivityCallbackResult(status.getCode(), message, orderId);
    }

    /**
     * Keeps the result for the game while a result page stays open; the game gets it when the
     * container closes.
     */
    public void notifyPayResult(PayResultStatus status, String message)
    {
        // The extra is null, so if the container later closes with this result the game receives
        // no order number.
        setActivityCallbackResult(status.getCode(), message, null);
    }

    public void setOnPayModeVCScreenChangedCallback(OnPayModeVCScreenChangedCallback callback)
    {
        screenChangedCallback = callback;
    }

    @Override
    protected void onScreenOrientationChanged()
    {
        super.onScreenOrientationChanged();
        // Base handling runs first, then the registered listener, for example to turn a channel's
        // open dialog with the screen.
        if (screenChangedCallback != null)
        {
            screenChangedCallback.onScreenOrientationChanged();
        }
    }
}

/*
 * Holds the state that the 91 bean and Kubi payment pages render from, plus the dialogs those
 * pages use. The pay flows fill it through setters (user name, order, balance, type and listeners)
 * before showing it. On first show it checks that an order and a valid type are present; otherwise
 * it reports an error and goes back. Landscape or portrait body controllers are built with layouts
 * chosen by whether the amount is fixed. The getters format amounts for display and compare typed
 * amounts with the balance. The password and balance dialogs are built once, reused and re-laid
 * out on rotation.
 */
package com.baidu.platformsdk.pay.channel.kucoin91bean;

import android.os.Bundle;
import android.widget.TextView;

import com.baidu.platformsdk.controller.OrientationViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.cashier.PaymodeViewControllerDispatcher;
import com.baidu.platformsdk.pay.controller.PayBaseController;
import com.baidu.platformsdk.pay.model.AccountBalance;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.resource.ResourceHelper;

/**
 * 支付中心91bean页面控制代理类
 */
public class PayKuCoin91beanViewControllerDispatcher extends PayBaseController {

    /**
     * The two accepted pay types; checkPayReady refuses any other value.
     */
    public static final int BEAN91_TYPE = 1;
    public static final int KUCOIN_TYPE = 2;

    private String userName;
    private AccountBalance balance;
    private PayOrder payInfo;
    private OnKuCoin91beanConfirmListener confirmListener;
    private String typedAmount;
    private VerifyPayPwdDialog passwordDialog;
    private CanPayBalanceDialog balanceDialog;
    private VerifyPwdListener passwordListener;

    /**
     * Starts at 0, which counts as not ready and gives an empty type name until setPayType runs.
     */
    private int payType = 0;

    /**
     * Created eagerly so the flows can pass it to the pay-mode dispatcher before any dialog
     * exists.
     */
    private PaymodeViewControllerDispatcher.OnPayModeVCScreenChangedCallback screenChangedCallback = new LocalOnPayModeVCScreenChangedCallback();

    public PayKuCoin91beanViewControllerDispatcher(ViewControllerManager viewControllerManager) {
        super(viewControllerManager);
    }

    @Override
    protected OrientationViewController onCreateLandscapeViewController(ViewControllerManager viewControllerManager) {
        PayKuCoin91beanBodyViewController paymentBodyViewController = new PayKuCoin91beanBodyViewController(viewControllerManager, this);
        paymentBodyViewController.setLandscape(true);
        //横屏需要单独调整布局和内容区布局高度
        paymentBodyViewController.setTipsLayoutId(ResourceHelper.getLayoutId(context, isFixed() ? "bdp_paycenter_layout_accountinfo_kucoin_fix_landscape"
            : "bdp_paycenter_layout_accountinfo_nofix_landscape"));
        paymentBodyViewController.setContentLayoutId(ResourceHelper.getLayoutId(context, isFixed() ? "bdp_paycenter_paycontent_kucoin_fix_lands" 
            : "bdp_paycenter_paycontent_kucoin_nofix"));
        return paymentBodyViewController;
    }

    @Override
    protected OrientationViewController onCreatePortraitViewController(ViewControllerManager viewControllerManager) {
        PayKuCoin91beanBodyViewController paymentBodyViewController = new PayKuCoin91beanBodyViewController(viewControllerManager, this);
        paymentBodyViewController.setLandscape(false);
        paymentBodyViewController.setTipsLayoutId(ResourceHelper.getLayoutId(context, isFixed() ? "bdp_paycenter_layout_accountinfo_fix"
            : "bdp_paycenter_layout_accountinfo_nofix"));
        paymentBodyViewController.setContentLayoutId(ResourceHelper.getLayoutId(context, isFixed() ? "bdp_paycenter_paycontent_kucoin_fix" 
            : "bdp_paycenter_paycontent_kucoin_nofix"));
        return paymentBodyViewController;
    }

    @Override
    protected void onResume(boolean firstShow, Bundle bundle) {
        super.onResume(firstShow, bundle);
        // The state check runs only on a fresh show, so a page with no order or type is closed
        // before it renders.
        if (firstShow) {
            checkStateOrExit();
        }
    }

    @Override
    protected void loadData() {
        // Hands null to showData, so the page draws from the fields set by the flow, not from a
        // bundle.
        showData(null);
    }

    /**
     *确认层 确定支付
     * 
     * @param amount
     */
    public void confirmPay(float amount) {
        if (confirmListener != null) {
            // Converts the typed units to cents with rounding, for example 12.5 becomes 1250. With
            // no listener set, confirmation is ignored.
            confirmListener.onConfirmPay(Math.round(amount * 100));
        }
    }

    /**
     * 支付是否为固定金额
     * 
     * @return
     */
    public boolean isFixed() {
        return payInfo.isFixedAmount();
    }

    /**
     * 获取支付计费点名称
     * 
     * @return
     */
    public String getOrderName() {
        return payInfo.getProductName();
    }

    /**
     * 获取支付金额
     * 
     * @return
     */
    public String getFormattedAmount() {
        return AmountConverter.formatAmount(payInfo.getTotalAmount());
    }

    private void checkStateOrExit() {
        if (!checkPayReady()) {
            // Reports the missing order or type and backs out of the page.
            PayModelUtils.showPayInfoError(getActivity());
            getViewControllerManager().onBackPressed();
        } else {
            loadData();
        }
    }

    /**
     * 设置余额
     * 
     * @param balance
     */
    public void setBalance(AccountBalance balance) {
        this.balance = balance;
    }

    /**
     * 显示余额查询是返回的余额（包括单位）
     * 
     * @param balanceText
     */
    public void showBalance(TextView balanceText) {
        String coinUnit = ResourceHelper.getString(getContext(), "bdp_paycenter_coin_unit");
        // The text is the formatted cent balance followed by the localized coin unit.
        String activeBalanceText = getBalanceAmountText() + coinUnit;
        if (activeBalanceText != null) {
            balanceText.setText(activeBalanceText);
        }
    }

    /**
     * 查询余额是否足够支付
     * 
     * @return
     */
    public boolean isBalanceEnough() {
        return AmountConverter.isEnough(balance, payInfo.getTotalAmount());
    }

    /**
     * 支付后剩余金额显示
     * 
     * @return
     */
    public String getRemainingBalanceText() {
        return AmountConverter.formatAmount(AmountConverter.getRemainingCent(balance, payInfo.getTotalAmount()));
    }

    /**
     * 输入金额是否超过账户余额
     * 
     * @param amount
     * @return
     */
    public boolean isOverBalance(float amount) {
        // Compares in cents, for example 5.01 typed against a balance of 500 cents gives true.
        return AmountConverter.toCents(amount) > AmountConverter.getBalanceCent(balance);
    }

    /**
     * 获取账户余额文本
     * 
     * @return
     */
    public String getBalanceAmountText() {
        return AmountConverter.formatAmount(AmountConverter.getBalanceCent(balance));
    }

    /**
     * 获取支付方式的名称
     * 
     * @return
     */
    public String getPayTypeName() {
        // An unset type (0) gives an empty name, which then appears empty in the ratio text and
        // the password hint.
        switch (payType) {
        case BEAN91_TYPE:
            return ResourceHelper.getString(getContext(), "bdp_paycenter_91_bean");
        case KUCOIN_TYPE:
            return ResourceHelper.getString(getContext(), "bdp_paycenter_ku_coin");
        default:
            return "";
        }
    }

    /**
     * 获取转换比例
     * 
     * @return
     */
    public String getExchangeRatioText() {
        String exchangeRatio = ResourceHelper.getString(getContext(), "bdp_paycenter_exchange_ratio_unit");
        // The format receives the coin name, the order's exchange ratio and the product name, in
        // that order.
        return String.format(exchangeRatio, getPayTypeName(), payInfo.getExchangeRatio(), payInfo.getProductName());
    }

    public String getUserName() {
        return userName;
    }

    public void setOnKuCoin91beanConfirmListener(OnKuCoin91beanConfirmListener kuCoin91beanConfirmListener) {
        this.confirmListener = kuCoin91beanConfirmListener;
    }

    /**
     * 设置支付类型，区分是91bean还是kucoin
     * 
     * @param type
     */
    public void setPayType(int type) {
        this.payType = type;
    }

    private boolean checkPayReady() {
        return (payType == BEAN91_TYPE || payType == KUCOIN_TYPE) && payInfo != null;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPayInfo(PayOrder payInfo) {
        this.payInfo = payInfo;
    }

    public void setTypedAmount(String typedAmount) {
        this.typedAmount = typedAmount;
    }

    public String getTypedAmount() {
        return typedAmount;
    }

    public void setPasswordListener(VerifyPwdListener passwordListener) {
        this.passwordListener = passwordListener;
    }

    public void showPasswordDialog() {
        // Built on first use only, so the listener and the coin-name hint are fixed at creation;
        // setting them later does not reach this dialog.
        if (passwordDialog == null) {
            passwordDialog = new VerifyPayPwdDialog(getActivity());
            passwordDialog.setListener(passwordListener);
            String coinName = getPayTypeName();
            passwordDialog.setAccountHint(coinName);
        }
        passwordDialog.show();
    }

    public void showPasswordTip() {
        if (passwordDialog != null) {
            // Does nothing if the password dialog was never created.
            passwordDialog.showForgotPwd();
        }
    }

    public void clearPasswordInput() {
        if (passwordDialog != null) {
            passwordDialog.clearInput();
        }
    }

    public void dismissPasswordDialog() {
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }
    }

    @Override
    protected void onScreenOrientationChanged() {
        super.onScreenOrientationChanged();
        // dialog rotate
        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.updateOrientation();
        }
    }

    /**
     * 显示余额不足提示框
     * 
     * @param tipsFormat
     * @param des
     */
    public void showBalanceDialog(String tipsFormat, String des) {
        // The dialog is reused, and its content is replaced before every show.
        if (balanceDialog == null) {
            balanceDialog = new CanPayBalanceDialog(getActivity());
        }
        balanceDialog.setContent(tipsFormat, des);
        balanceDialog.show();
    }

    public void dismissBalanceDialog() {
        if (balanceDialog != null) {
            balanceDialog.dismiss();
        }
    }

    /**
     * Passed to the pay-mode dispatcher so that rotations on that screen re-lay out a visible
     * balance dialog.
     */
    private class LocalOnPayModeVCScreenChangedCallback implements PaymodeViewControllerDispatcher.OnPayModeVCScreenChangedCallback {
        @Override
        public void onScreenOrientationChanged() {
            if (balanceDialog != null && balanceDialog.isShowing()) {
                balanceDialog.updateOrientation();
            }
        }
    }

    public PaymodeViewControllerDispatcher.OnPayModeVCScreenChangedCallback getScreenChangedCallback() {
        return screenChangedCallback;
    }
}

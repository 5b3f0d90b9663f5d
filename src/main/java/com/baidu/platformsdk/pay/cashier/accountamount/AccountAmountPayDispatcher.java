/*
 * Routes payments made from the account balance, vouchers and kudian for the cashier, and hands
 * each chosen case to the PayFlowCenter. The enough-pay listener's callbacks decide between a full
 * payment, a confirmation dialog first, or a merged payment with a bean top-up. State is shared
 * through the payment-mode dispatcher: the order's pay amount and balance amount, and the activity
 * param whose coupon id is written before a voucher or kudian flow starts. The constructor must
 * build the view dispatcher, because channel payment and the selected amount read its computed
 * state.
 */
package com.baidu.platformsdk.pay.cashier.accountamount;

import android.content.Context;

import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.comdialog.TipsDialog;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.cashier.PaymodeViewControllerDispatcher;
import com.baidu.platformsdk.pay.channel.PayChannel;
import com.baidu.platformsdk.pay.channel.flow.PayFlowCenter;
import com.baidu.platformsdk.pay.coder.Kudian;
import com.baidu.platformsdk.pay.coder.Voucher;
import com.baidu.platformsdk.pay.model.AccountBalance;
import com.baidu.platformsdk.pay.model.ActivityParam;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.pay.model.MergePayChannel;

/**
 * 负责管理所有账户余额和折扣券支付相关的业务
 *
 */
public class AccountAmountPayDispatcher {
    /**
     * Source of order info, pay info, account config and the flow center; every payment path reads
     * and writes order state through it.
     */
    private PaymodeViewControllerDispatcher paymodeDispatcher;
    private ViewControllerManager viewControllerManager;
    /**
     * Created on the first tips display and reused after that, so its title is set only once, when
     * it is created.
     */
    private TipsDialog tipsDialog;
    /**
     * Holds the voucher from the latest voucher tips display; the dialog's confirm callback pays
     * with this field, not with a captured value.
     */
    private Voucher voucher;
    /**
     * Each call to initAccountAmountViewDispatcher replaces it with one built from the account
     * config and order values at that moment; its computeState result drives channel payment.
     */
    private AccountAmountPayViewDispatcher accountAmountViewDispatcher;
    /**
     * Stays null until getEnoughPayListener first builds it.
     */
    private OnEnoughPayListener enoughPayListener;

    //supports Fix Amount Mode
    public interface OnEnoughPayListener {
        void onFixBaiduBeanEnoughPay();

        void onFixKudianEnoughPay(Kudian kudian);

        void onFixBaiduBeanKudianMergePay(Kudian kudian, long supplyBeanAmount);

        void onFixVoucherEnoughPay(Voucher voucher);

        void onFixBaiduBeanVoucherMergePay(Voucher voucher, long supplyBeanAmount);

        //supports Non Fix Mode
        void onNonFixBaiduBeanEnoughPay(int beans);
    }

    /**
     * Builds the single listener instance. The merge callbacks go straight to a merge flow with
     * the given bean supply, while the full voucher and full kudian callbacks first compare the
     * coupon's value with the order total.
     */
    private void createEnoughPayListener(){
        enoughPayListener =  new OnEnoughPayListener() {
            //supports Fix Amount Mode
            @Override
            public void onFixBaiduBeanEnoughPay() {
                proceedBeanPay();
            }

            @Override
            public void onFixVoucherEnoughPay(Voucher voucher) {
                // Example: a voucher converting to 1200 against a total of 1000 shows the tips
                // dialog first, while one converting to exactly 1000 is confirmed at once.
                long orderTotal = paymodeDispatcher.getOrderInfo().getTotalAmount();
                long voucherAmount = AmountConverter.toCents(voucher.getAmount());
                if (voucherAmount > orderTotal) {
                    showVoucherPayTips(voucher, orderTotal);
                } else {
                    confirmVoucherPay(voucher);
                }
            }

            @Override
            public void onFixBaiduBeanVoucherMergePay(Voucher voucher, long supplyBeanAmount) {
                mergePayWithVoucher(voucher, supplyBeanAmount);
            }

            //supports Non Fix Amount Mode
            @Override
            public void onNonFixBaiduBeanEnoughPay(int beans) {
                // Non-fix mode checks the bean balance before paying, so a failed check starts no
                // flow.
                onBeanCheckResult(beans);
            }

            @Override
            public void onFixKudianEnoughPay(Kudian kudian){
                // Same comparison as the voucher case: a kudian worth more than the order total
                // asks for confirmation first.
                long orderTotal = paymodeDispatcher.getOrderInfo().getTotalAmount();
                long kudianAmount = AmountConverter.toCents(kudian.getAmount());
                if(kudianAmount > orderTotal){
                    showKudianPayTips(kudian, orderTotal);
                }else{
                    confirmKudianPay(kudian);
                }
            }

            @Override
            public void onFixBaiduBeanKudianMergePay(Kudian kudian, long supplyBeanAmount){
                mergePayWithKudian(kudian, supplyBeanAmount);
            }
        };
    }

    public AccountAmountPayDispatcher(PaymodeViewControllerDispatcher dispatcher,
                                     ViewControllerManager viewControllerManager) {
        this.paymodeDispatcher = dispatcher;
        this.viewControllerManager = viewControllerManager;
        initAccountAmountViewDispatcher();
    }

    /**
     * Created on first request, so repeated calls return the same listener.
     */
    public OnEnoughPayListener getEnoughPayListener(){
        if(enoughPayListener == null){
            createEnoughPayListener();
        }
        return enoughPayListener;
    }

    /**
     * The coupon id must be on the shared activity param before the flow starts, because the flow
     * is handed that param from the payment-mode dispatcher.
     */
    private void confirmVoucherPay(Voucher voucher) {
        getOrCreateActivityParam().setCouponId(voucher.getId());
        startVoucherFlow();
    }

    private void confirmKudianPay(Kudian kudian){
        getOrCreateActivityParam().setCouponId(kudian.getId());
        startKudianFlow();
    }

    private void startVoucherFlow() {
        // The voucher covers the whole order here, so the pay amount is set to the full total
        // before the flow reads the order info.
        paymodeDispatcher.getOrderInfo().setPayAmount(paymodeDispatcher.getOrderInfo().getTotalAmount());
        paymodeDispatcher.getPayFlowCenter().startVoucherPay(
                paymodeDispatcher,paymodeDispatcher.getOrderInfo(),
                paymodeDispatcher.getPayInfo(),paymodeDispatcher.getActivityParam(),viewControllerManager);
    }

    private void startKudianFlow(){
        paymodeDispatcher.getOrderInfo().setPayAmount(paymodeDispatcher.getOrderInfo().getTotalAmount());
        paymodeDispatcher.getPayFlowCenter().startKudianPay(
                paymodeDispatcher,paymodeDispatcher.getOrderInfo(),
                paymodeDispatcher.getPayInfo(),paymodeDispatcher.getActivityParam(),viewControllerManager);
    }

    private void showVoucherPayTips(Voucher voucher, long orderTotal) {
        // Stored so the dialog's confirm callback, which may fire later, knows which voucher to
        // pay with.
        this.voucher = voucher;

        Context context = paymodeDispatcher.getActivity();
        long voucherAmount = AmountConverter.toCents(voucher.getAmount());
        // Always positive when reached from onFixVoucherEnoughPay, since that caller only comes
        // here when the voucher exceeds the total.
        long excessAmount = voucherAmount - orderTotal;
        String message;
        // Three message forms: balance vouchers with or without the switch control, and all other
        // voucher types, which show only the voucher amount.
        if(voucher.getType() == Voucher.VoucherType.Balance_Voucher) {
            if(paymodeDispatcher.getAccountConfig().isBalanceVoucherUncontrolled()) {//余额折扣券不足支付时不使用代金券总开关控制时
                // When the amounts match there is nothing to warn about, so the payment is
                // confirmed without a dialog.
                if(excessAmount == 0) {
                    confirmVoucherPay(voucher);
                    return;
                }
                message = context.getResources().getString(
                                ResourceHelper.getStringId(context, "bdp_paycenter_balance_voucher_pay_tips"),
                                voucher.getAmount(), AmountConverter.formatAmount(excessAmount));
            }
            else {//余额折扣券不足支付时使用代金券总开关控制时，提示文案不同
                if(excessAmount == 0) {
                    confirmVoucherPay(voucher);
                    return;
                }
                // Example: a voucher of 1050 against a total of 830 gives an excess of 200, and
                // the total shown becomes 900; a voucher of 880 gives 50, which truncates to 0 and
                // selects the message that shows only the total.
                long roundedExcess = getRoundedDifference(voucherAmount, orderTotal);
                // The rounded total is used only for the message text; the order's own amount is
                // not changed.
                orderTotal = roundUpToHundred(orderTotal);
                message = roundedExcess == 0 ? context.getResources().getString(
                        ResourceHelper.getStringId(context, "bdp_paycenter_balance_voucher_pay_tips_1"),
                        AmountConverter.formatAmount(orderTotal)) : context.getResources().getString(
                        ResourceHelper.getStringId(context, "bdp_paycenter_balance_voucher_pay_tips"),
                        AmountConverter.formatAmount(orderTotal), AmountConverter.formatAmount(roundedExcess));
            }
        }
        else {
            if(excessAmount == 0) {
                confirmVoucherPay(voucher);
                return;
            }
            message = context.getResources().getString(
                    ResourceHelper.getStringId(context, "bdp_paycenter_voucher_pay_tips"), voucher.getAmount());
        }
        if (tipsDialog == null) {
            tipsDialog = new TipsDialog(context);
            tipsDialog.setTipsTitle(context.getResources().getString(
                    ResourceHelper.getStringId(context, "bdp_tips")));
        }
        // the dialog is shared with the kudian tips, so the listener is set on every show
        tipsDialog.setOnTipsClickListener(new TipsDialog.OnTipsClickListener() {
            @Override
            public void onConfirm() {
                // Reads the field rather than the parameter, so it pays with the voucher from the
                // most recent voucher tips display.
                confirmVoucherPay(AccountAmountPayDispatcher.this.voucher);
            }

            @Override
            public void onCancel() {
                // Cancel only closes the dialog and starts no payment flow.
                tipsDialog.cancel();
            }
        });
        tipsDialog.setTipsMessage(message);
        tipsDialog.show();
    }

    private void showKudianPayTips(Kudian kudian, long orderTotal) {
        Context context = paymodeDispatcher.getActivity();

        long kudianAmount = AmountConverter.toCents(kudian.getAmount());

        // Mirrors the voucher tips logic; the excess is how far the converted kudian amount goes
        // past the order total.
        long excessAmount = kudianAmount - orderTotal;

        String message;

        if(kudian.getType() == Kudian.KudianType.Balance_Kudian) {
            if(paymodeDispatcher.getAccountConfig().isBalanceKudianUncontrolled()) {//余额折抵不足支付时不使用K点抵扣总开关控制时
                if(excessAmount == 0) {
                    confirmKudianPay(kudian);
                    return;
                }
                message = context.getResources().getString(
                        ResourceHelper.getStringId(context, "bdp_paycenter_balance_kudian_pay_tips"),
                        kudian.getAmount(), AmountConverter.formatAmount(excessAmount));
            }
            else {//余额折抵不足支付时使用K点抵扣总开关控制时，提示文案不同
                if(excessAmount == 0) {
                    confirmKudianPay(kudian);
                    return;
                }
                // Same rounding as the voucher path: the excess is truncated to a multiple of 100,
                // and the total is rounded up for display.
                long roundedExcess = getRoundedDifference(kudianAmount, orderTotal);
                orderTotal = roundUpToHundred(orderTotal);
                message = roundedExcess == 0 ? context.getResources().getString(
                        ResourceHelper.getStringId(context, "bdp_paycenter_balance_kudian_pay_tips_1"),
                        AmountConverter.formatAmount(orderTotal)) : context.getResources().getString(
                        ResourceHelper.getStringId(context, "bdp_paycenter_balance_kudian_pay_tips"),
                        AmountConverter.formatAmount(orderTotal), AmountConverter.formatAmount(roundedExcess));
            }
        }
        else {
            if(excessAmount == 0) {
                confirmKudianPay(kudian);
                return;
            }
            message = context.getResources().getString(
                    ResourceHelper.getStringId(context, "bdp_paycenter_kudian_pay_tips"), kudian.getAmount());
        }
        if (tipsDialog == null) {
            tipsDialog = new TipsDialog(context);
            tipsDialog.setTipsTitle(context.getResources().getString(
                    ResourceHelper.getStringId(context, "bdp_tips")));
        }
        // the dialog is shared with the voucher tips, so the listener is set on every show
        tipsDialog.setOnTipsClickListener(new TipsDialog.OnTipsClickListener() {
            @Override
            public void onConfirm() {
                // Unlike the voucher dialog, this uses the kudian passed to this call, captured by
                // the anonymous listener.
                confirmKudianPay(kudian);
            }

            @Override
            public void onCancel() {
                tipsDialog.cancel();
            }
        });
        tipsDialog.setTipsMessage(message);
        tipsDialog.show();
    }

    /**
     * Integer division truncates toward zero: 1050 minus 830 gives 220, which becomes 200, and a
     * difference of 99 becomes 0.
     */
    private long getRoundedDifference(long voucherAmount, long orderTotal) {
        return (voucherAmount - orderTotal)/100 * 100;
    }

    /**
     * Example: 830 leaves a remainder of 30, so the result is 800 plus 100, which is 900; 800 is
     * returned unchanged. A negative amount leaves a remainder that is not above 0, so it is
     * returned as it is.
     */
    private long roundUpToHundred(long amount) {
        long roundedDiff = amount % 100;
        if(roundedDiff > 0) {
            return amount/100 * 100 + 100;
        }
        return amount;
    }

    /**
     * The null check covers the case where no tips were ever shown, so the dialog was never
     * created.
     */
    public void dismissTipsDialog() {
        if (tipsDialog != null && tipsDialog.isShowing()) {
            tipsDialog.dismissDialog();
        }
    }

    public void release() {
    }


    //帐户余额和折扣券相关
    public boolean canPay(){
        // Decided entirely by the payment-mode dispatcher.
        return paymodeDispatcher.isPayable();
    }

    public AccountAmountPayViewDispatcher getAccountAmountViewDispatcher(){
        return accountAmountViewDispatcher;
    }

    /**
     * Passes the balance, order total, voucher and kudian lists, the disabled flag and the
     * fixed-amount flag. Calling it again builds a new view dispatcher from the current values.
     */
    public void initAccountAmountViewDispatcher(){
        accountAmountViewDispatcher = new AccountAmountPayViewDispatcher();
        accountAmountViewDispatcher.setPayInfo(paymodeDispatcher.getAccountConfig().getAccountBalance() ,
                paymodeDispatcher.getOrderInfo().getTotalAmount(),paymodeDispatcher.getAccountConfig().getVoucherList(),
                paymodeDispatcher.isPayDisabled(),paymodeDispatcher.isFixedAmount() ,
                paymodeDispatcher.getAccountConfig().getKudianList());
    }

    /**
     * Pays the full total through the bean channel taken from the pay mode info.
     */
    private void proceedBeanPay() {
        paymodeDispatcher.getOrderInfo().setPayAmount(paymodeDispatcher.getOrderInfo().getTotalAmount());
        paymodeDispatcher.getPayFlowCenter().startBeanPay(
                paymodeDispatcher,paymodeDispatcher.getOrderInfo(),paymodeDispatcher.getPayModeInfo().getBeanChannel(),
                paymodeDispatcher.getPayInfo(),paymodeDispatcher.getActivityParam(),viewControllerManager);
    }

    private void mergePayWithVoucher(Voucher voucher, long supplyBeanAmount) {
        getOrCreateActivityParam().setCouponId(voucher.getId());
        // The voucher covers the rest of the order, so only the bean supply is set as the amount
        // to pay.
        paymodeDispatcher.getOrderInfo().setPayAmount(supplyBeanAmount);
        paymodeDispatcher.getPayFlowCenter().startVoucherMergePay(
                paymodeDispatcher,paymodeDispatcher.getOrderInfo(), paymodeDispatcher.getPayModeInfo().getBeanChannel(),
                paymodeDispatcher.getPayInfo(),paymodeDispatcher.getActivityParam(),viewControllerManager);
    }

    private void mergePayWithKudian(Kudian kudian, long supplyBeanAmount){
        getOrCreateActivityParam().setCouponId(kudian.getId());
        // As with vouchers, the pay amount is only the bean top-up, and the kudian's coupon id
        // identifies the rest.
        paymodeDispatcher.getOrderInfo().setPayAmount(supplyBeanAmount);
        paymodeDispatcher.getPayFlowCenter().startKudianMergePay(
                paymodeDispatcher,paymodeDispatcher.getOrderInfo(), paymodeDispatcher.getPayModeInfo().getBeanChannel(),
                paymodeDispatcher.getPayInfo(),paymodeDispatcher.getActivityParam(),viewControllerManager);
    }

    public void onBeanCheckResult(int beans) {
        // If checkBalance returns false, this returns without recording a balance or starting a
        // payment.
        if (!AmountConverter.checkBalance(
                paymodeDispatcher.getContext(), beans)) {
            return;
        }

        applyBeanBalance(beans);
    }

    private void applyBeanBalance(int beans) {
        // Converts the bean count to an amount, then with toCents, and stores it as the order's
        // balance amount before the bean flow reads the order.
        long beanBalance = AmountConverter.toCents(AccountBalance.getAmount(beans));
        paymodeDispatcher.getOrderInfo().setBalanceAmount(beanBalance);
        proceedBeanPay();
    }

    /**
     * Returns the amount for the selected state: STATE_BEAN_PARTIAL gives the balance shortfall,
     * STATE_VOUCHER_PARTIAL the voucher remainder and STATE_KUDIAN_PARTIAL the kudian remainder.
     * Every other state returns 0.
     */
    public long getSelectedAmount(){
        // computeState is evaluated again for each comparison, so all three checks read the view
        // dispatcher's current state.
        if(accountAmountViewDispatcher.computeState() == AccountAmountPayViewDispatcher.STATE_BEAN_PARTIAL){ // 使用融合支付
            return accountAmountViewDispatcher.getBalanceShortfall();
        }else if(accountAmountViewDispatcher.computeState() == AccountAmountPayViewDispatcher.STATE_VOUCHER_PARTIAL){
            return accountAmountViewDispatcher.getVoucherRemain();
        }else if(accountAmountViewDispatcher.computeState() == AccountAmountPayViewDispatcher.STATE_KUDIAN_PARTIAL){
            return accountAmountViewDispatcher.getKudianRemain();
        }
        return 0;
    }

    public void payWithChannel(PayChannel payChannel){
        // Amount and coupon id are both read from the view dispatcher's state before the flow
        // starts, so the flow sees the selected voucher or kudian.
        long selectedAmount = getSelectedAmount();

        // Ensures a non-null activity param is passed even for states that write no coupon id.
        ActivityParam activityParam = getOrCreateActivityParam();

        recordSelectedPayment(accountAmountViewDispatcher.computeState());

        paymodeDispatcher.getPayFlowCenter().startChannelPay(
                paymodeDispatcher.getOrderInfo(),payChannel,
                paymodeDispatcher.getPayInfo(),activityParam, hasSelectedPayMode(),
                getChannelInfo(accountAmountViewDispatcher.computeState()),
                selectedAmount,viewControllerManager);

    }

    private boolean hasSelectedPayMode(){
        // True only for the three partial states, which tell the flow center that part of the
        // order is paid from the account.
        return accountAmountViewDispatcher.computeState() == AccountAmountPayViewDispatcher.STATE_BEAN_PARTIAL
                || accountAmountViewDispatcher.computeState() == AccountAmountPayViewDispatcher.STATE_VOUCHER_PARTIAL
                || accountAmountViewDispatcher.computeState() == AccountAmountPayViewDispatcher.STATE_KUDIAN_PARTIAL;
    }

    /**
     * Only the voucher and kudian partial states write a coupon id. Any other state leaves the
     * activity param unchanged.
     */
    private void recordSelectedPayment(int state){
        switch (state){
            case AccountAmountPayViewDispatcher.STATE_BEAN_PARTIAL:
                //nothing
                break;
            case AccountAmountPayViewDispatcher.STATE_VOUCHER_PARTIAL:
                // In this state the view dispatcher is relied on to hold a selected voucher, since
                // its id is read without a check.
                Voucher voucher = accountAmountViewDispatcher.getSelectedVoucher();
                getOrCreateActivityParam().setCouponId(voucher.getId());
                break;
            case AccountAmountPayViewDispatcher.STATE_KUDIAN_PARTIAL:
                // The same reliance applies to the selected kudian in the kudian partial state.
                Kudian kudian = accountAmountViewDispatcher.getSelectedKudian();
                getOrCreateActivityParam().setCouponId(kudian.getId());
                break;
        }
    }

    /**
     * Only STATE_BEAN_PARTIAL maps to a merge channel. Every other state, including the voucher
     * and kudian partial states, gives null.
     */
    private MergePayChannel getChannelInfo(int state){
        switch (state){
            case AccountAmountPayViewDispatcher.STATE_BEAN_PARTIAL:
                return MergePayChannel.BEAN_MERGE;
            case AccountAmountPayViewDispatcher.STATE_VOUCHER_PARTIAL:
                break;
            case AccountAmountPayViewDispatcher.STATE_KUDIAN_PARTIAL:
                break;
        }
        return null;
    }

    private ActivityParam getOrCreateActivityParam() {
        // Created on demand and stored on the payment-mode dispatcher, so every flow and coupon
        // write uses the same instance.
        if (paymodeDispatcher.getActivityParam() == null) {
            ActivityParam activityParam = new ActivityParam();
            paymodeDispatcher.setActivityParam(activityParam);
        }

        return paymodeDispatcher.getActivityParam();
    }


    public boolean needsAccountAmountPay(){
        // True when the view dispatcher offers any account payment option, or when the amount is
        // not fixed.
        return (accountAmountViewDispatcher.hasPayOption()|| accountAmountViewDispatcher.
                isNonFixMode());
    }

}

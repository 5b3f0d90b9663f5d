/*
 * Hosts one payment panel at a time: either a fixed-price panel (AccountAmountFixPayView) or the
 * typed-amount panel, and each build method removes the current children first. In fixed mode it
 * turns the state code reported by the panel's pay button into the matching call on the
 * dispatcher's enough-pay listener. Pause, resume, clear, lock, unlock and hide are passed on to
 * the fixed panel once it exists. savePayState and restorePayState use the view dispatcher to
 * decide which panel's state to keep, store the fixed panel's state or the typed text, and end
 * with dispatcher.release() or dismissTipsDialog() respectively.
 */
package com.baidu.platformsdk.pay.cashier.accountamount;

import android.content.Context;
import android.widget.LinearLayout;

import com.baidu.platformsdk.pay.cashier.PaymodeViewControllerDispatcher;
import com.baidu.platformsdk.pay.coder.Kudian;
import com.baidu.platformsdk.pay.coder.Voucher;

public class AccountAmountPayView extends LinearLayout {
    private AccountAmountFixPayView fixView;
    private AccountAmountNonFixPayView nonFixView;

    private AccountAmountPayDispatcher dispatcher;

    public AccountAmountPayView(Context context, AccountAmountPayDispatcher dispatcher) {
        super(context);
        this.dispatcher = dispatcher;
    }

    /**
     * 以固定金额模式构造百度币支付view
     */
    public void buildFixAccountAmountPayView(AccountAmountFixPayView.OnPayTypeChangeListener listener) {

        // Without a dispatcher, nothing is built and the children and fixView stay as they were.
        if (dispatcher == null) {
            return;
        }
        removeAllViews();
        // The fixed panel gets the view dispatcher, which holds the price, balance, voucher and
        // Kudian data behind its pay options.
        fixView = new AccountAmountFixPayView(getContext(), dispatcher.getAccountAmountViewDispatcher(), listener);
        fixView.setOnPayButtonClickListener(new AccountAmountFixPayView.OnPayButtonClickListener() {

            @Override
            public void onEnoughPay(int state, Voucher voucher,
                    Kudian kudian, long balanceUsedForVoucherOrKudian) {

                // The listener is looked up at click time, so a listener set after the view is
                // built is still used, and a missing one makes the click a no-op.
                if (dispatcher.getEnoughPayListener() == null) {
                    return;
                }
                // Partial states and STATE_NONE fall through with no call.
                switch (state) {
                // 百度币足额
                case AccountAmountPayViewDispatcher.STATE_BEAN_ONLY:
                    dispatcher.getEnoughPayListener().onFixBaiduBeanEnoughPay();
                    break;
                // 体验币
                case AccountAmountPayViewDispatcher.STATE_VOUCHER_ONLY:
                    dispatcher.getEnoughPayListener().onFixVoucherEnoughPay(voucher);
                    break;
                // 酷点
                case AccountAmountPayViewDispatcher.STATE_KUDIAN_FULL:
                    dispatcher.getEnoughPayListener().onFixKudianEnoughPay(kudian);
                    break;
                // 体验币混合
                case AccountAmountPayViewDispatcher.STATE_BEAN_VOUCHER:
                    // balanceUsedForVoucherOrKudian is the balance part of a mixed payment; the
                    // voucher or Kudian covers the rest of the price.
                    dispatcher.getEnoughPayListener().onFixBaiduBeanVoucherMergePay(voucher,
                            balanceUsedForVoucherOrKudian);
                    break;
                // 酷点混合
                case AccountAmountPayViewDispatcher.STATE_BEAN_KUDIAN:
                    dispatcher.getEnoughPayListener().onFixBaiduBeanKudianMergePay(kudian,
                            balanceUsedForVoucherOrKudian);
                    break;
                }
            }
        });
        // Fills the height here, while the typed-amount panel below only wraps its content.
        addView(fixView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
    
    /**
     * 强制重置支付方式
     * @param mode
     */
    public void setFixPayType(int mode){
        // Requires buildFixAccountAmountPayView to have run, since fixView is used directly
        // whenever a pay option exists.
        if (dispatcher.getAccountAmountViewDispatcher().hasPayOption()) {
            fixView.setPayType(mode);
        }
    }

    /**
     * 固定金额模式下暂停支付
     */
    public void pauseFixPay() {
        if (fixView != null) {
            fixView.pause();
        }
    }

    /**
     * 固定金额模式下恢复支付操作
     */
    public void resumeFixPay() {
        if (fixView != null) {
            fixView.resume();
        }
    }

    /**
     * 固定金额模式下恢复初始化状态
     */
    public void clearFixPay() {
        if (fixView != null) {
            fixView.clear();
        }
    }

    /**
     * 锁定固定金额支付view
     */
    public void lockFixPay() {
        if (fixView != null) {
            fixView.lock();
        }
    }

    /**
     * 解锁固定金额支付view
     */
    public void unlockFixPay() {
        if (fixView != null) {
            fixView.unlock();
        }
    }

    /**
     * 隐藏固定金额支付view的内容
     */
    public void hideFixPay() {
        if (fixView != null) {
            fixView.hide();
        }
    }

    /**
     * 以非固定金额模式构造百度个币支付view
     */
    public void buildNonFixAccountAmountPayView(PaymodeViewControllerDispatcher dispatch) {
        removeAllViews();
        // The panel takes the paymode dispatcher for balance, hint and password checks, and this
        // view's dispatcher for the enough-pay listener.
        nonFixView = new AccountAmountNonFixPayView(getContext(), dispatch, dispatcher);
        addView(nonFixView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void refreshFixPayView() {

        // Precondition: fixView must already exist; restorePayState reaches this only when
        // hasPayOption() is true.
        fixView.restoreState();

    }

    /**
     * 界面可见时状态的恢复
     */
    public void restorePayState() {

        // Fixed mode takes priority; typed-amount restore runs only when there is no pay option
        // and balance exists without a fixed price. A null saved input is shown as an empty field.
        if (dispatcher.getAccountAmountViewDispatcher().hasPayOption()) {
            refreshFixPayView();
        }
        else if (dispatcher.getAccountAmountViewDispatcher().isNonFixMode() && nonFixView != null){
            String str = dispatcher.getAccountAmountViewDispatcher().getInputAmount();
            nonFixView.setInputStr(str == null ? "" : str);
        }
        // Runs in either mode, after any restore.
        dispatcher.dismissTipsDialog();
    }

    /**
     * 界面不可见时状态的保存
     */
    public void savePayState() {

        if (dispatcher.getAccountAmountViewDispatcher().hasPayOption()) {
            // As with restore, fixed mode needs fixView to exist; its state is kept inside the
            // fixed panel.
            fixView.saveState();
        } else if (dispatcher.getAccountAmountViewDispatcher().isNonFixMode() && nonFixView != null) {
            // The typed text is stored in the view dispatcher and put back into the field by
            // restorePayState.
            dispatcher.getAccountAmountViewDispatcher().setInputAmount(nonFixView.getInputStr());
        }

        // Release comes after the state above has been copied out.
        dispatcher.release();
    }

}

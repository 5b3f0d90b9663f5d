/*
 * Holds the fixed-price payment data for an account: balance, price, vouchers and Kudian entries,
 * all kept as long values on the AmountConverter.toCents scale. It also answers which ways of
 * paying are possible. setPayInfo must come first: it loads these values, the disabled and fixed
 * flags, and inserts the balance as a special voucher at the front of the voucher list. The view
 * then sets payMode and the selected voucher or Kudian, and computeState turns payMode plus the
 * remaining shortfall into a STATE_ code that getRealPayAmount and the pay listener use.
 * currentState is static, so the last computed state is shared by all instances and is what
 * isKudianPartialState reads. The typed text for typed-amount mode is stored here as well.
 */
package com.baidu.platformsdk.pay.cashier.accountamount;

import com.baidu.platformsdk.pay.coder.Kudian;
import com.baidu.platformsdk.pay.coder.Voucher;
import com.baidu.platformsdk.pay.model.AmountConverter;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class AccountAmountPayViewDispatcher {
    /**
     * 页面的各个状态
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_BEAN_ONLY = 1;
    public static final int STATE_BEAN_PARTIAL = 2;
    public static final int STATE_VOUCHER_ONLY = 3;
    public static final int STATE_VOUCHER_PARTIAL = 4;
    public static final int STATE_BEAN_VOUCHER = 5;
    public static final int STATE_KUDIAN_FULL = 6;
    public static final int STATE_KUDIAN_PARTIAL = 7;
    public static final int STATE_BEAN_KUDIAN = 8;
    public static final int STATE_NON_FIX = 100;

    /**
     * 当前处于哪个状态
     */
    public static int currentState;
    /**
     * 支付金额
     */
    private long payAmount;
    /**
     * 余额
     */
    private long balance;
    /**
     * 体验币列表
     */
    private List<Voucher> voucherList = new ArrayList<Voucher>();

    /**
     * 酷点列表
     */
    private List<Kudian> kudianList;
    /**
     * 用户选择的体验币
     */
    private Voucher selectedVoucher;

    private Kudian selectedKudian;

    /**
     * 是否已经点击确认
     */
    private boolean confirmed;
    /**
     * 支付模式
     */
    public int payMode = 0;
    /**
     * 是否使用余额
     */
    private boolean beanUsed = false;

    /**
     * 是否使用体验币
     */
    private boolean voucherUsed = false;

    /**
     * 选中体验币的金额
     */
    private long voucherValue;

    /**
     * Value of the selected Kudian from setSelectedKudian, or 0 when none is selected; it is used
     * by getKudianRemain, canMergeKudian and STATE_BEAN_KUDIAN.
     */
    private long kudianValue;

    /**
     * When true, canPayWithBalance, hasVoucherOption and hasKudianOption all report false.
     */
    private boolean payDisabled;

    /**
     * false means there is no set price; together with a positive balance that is typed-amount
     * mode (see isNonFixMode).
     */
    private boolean fixedAmount;

    /**
     * 余额支付模式，用户输入的金额
     */
    private String inputAmount;

    public boolean isVoucherUsed() {
        return voucherUsed;
    }

    public void setVoucherUsed(boolean voucherUsed) {
        this.voucherUsed = voucherUsed;
    }

    public boolean isBeanUsed() {
        return beanUsed;
    }

    public void setBeanUsed(boolean beanUsed) {
        this.beanUsed = beanUsed;
    }

    /**
     * 设置支付信息
     * 
     * @param baidubean
     *            百度币
     * @param payPrice
     *            百度币支付金额
     * @param vouchers
     *            可用体验币列表
     */
    public void setPayInfo(long baidubean, long payPrice, List<Voucher> vouchers, boolean disabled, boolean fixed,
            List<Kudian> kudianList) {

        balance = baidubean;
        this.payAmount = payPrice;
        this.voucherList = vouchers;
        this.kudianList = kudianList;
        payDisabled = disabled;
        fixedAmount = fixed;

        // No fixed price but some balance: switch to typed-amount mode.
        if (!fixedAmount && balance > 0) {
            // Same condition as isNonFixMode(), so payMode and that check agree after this call.
            setPayMode(AccountAmountPayViewDispatcher.MODE_NON_FIX);
        }

        // vouchers must not be null here. voucherUsed reflects only the caller's vouchers, because
        // it is checked before the balance entry is inserted.
        if (!voucherList.isEmpty()) {
            voucherUsed = true;
        }

        // 余额作为一张百度币体验币放在列表首位
        if (baidubean > 0) {
            Voucher vo = new Voucher();
            try {
                // The balance is formatted as text and parsed back with the default-locale
                // NumberFormat to get the double amount a Voucher holds.
                vo.setAmount(NumberFormat.getInstance().parse(AmountConverter.formatAmount(baidubean)).doubleValue());
                vo.setType(Voucher.VoucherType.Baidu_coin_Voucher);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The balance goes in at index 0 (getFirstVoucher skips it by its type); the caller's
            // list is modified in place.
            voucherList.add(0, vo);
            // beanUsed is set only when there is a positive balance, together with the inserted
            // entry.
            beanUsed = true;
        }
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    /**
     * 获取支付金额
     */
    public long getPayAmount() {
        return payAmount;
    }

    /**
     * 获取支付金额的字符串
     */
    public String getPayAmountText() {
        return AmountConverter.formatAmount(payAmount);
    }

    /**
     * 可用余额是否足额支付
     */
    public boolean isBalanceEnough() {
        // Compares stored values only; vouchers and Kudian are not counted.
        return balance >= payAmount;
    }

    /** 是否有可用余额 */
    private boolean hasBalance() {
        return balance > 0;
    }

    /**
     * 实际支付金额：用余额支付时，当前状态下余额实际支付的金额
     */
    public long getRealPayAmount() {

        // With zero balance or zero price nothing comes from the balance, whatever the mode.
        if (balance == 0 || payAmount == 0) {
            return 0;
        }

        // Example: payAmount 1000 and balance 600. MODE_BEAN gives a shortfall of 400, so
        // STATE_BEAN_PARTIAL returns 600. MODE_BEAN_VOUCHER with a selected voucherValue of 300
        // returns 1000 - 300 = 700.
        switch (computeState()) {
        // 未选择
        case STATE_NONE:
            return 0;
        // 仅余额
        case STATE_BEAN_ONLY:
            return payAmount;
        // 部分余额
        case STATE_BEAN_PARTIAL:
            return balance;
        // 仅体验币（体验币足额）
        case STATE_VOUCHER_ONLY:
            return 0;
        // 仅体验币，装不下
        case STATE_VOUCHER_PARTIAL:
            return 0;
        // 余额+体验币
        case STATE_BEAN_VOUCHER:
            // voucherValue comes from setSelectedVoucher or applyVoucher, not from the first
            // voucher in the list.
            return payAmount - voucherValue;
        // 仅酷点（酷点足额）
        case STATE_KUDIAN_FULL:
            return 0;
        // 仅酷点，装不下
        case STATE_KUDIAN_PARTIAL:
            return 0;
        // 余额+酷点
        case STATE_BEAN_KUDIAN:
            return payAmount - kudianValue;
        }

        return 0;
    }

    /**
     * 实际支付金额的字符串
     */
    public String getRealPayAmountText() {
        return AmountConverter.formatAmount(getRealPayAmount());
    }

    /**
     * 可用余额不足的额度
     */
    public long getBalanceShortfall() {
        // Example: payAmount 1000 and balance 600 gives 400; balance 1200 gives 0.
        return payAmount > balance ? payAmount - balance : 0;
    }

    /**
     * 可用余额不足的额度的字符串
     */
    public String getBalanceShortfallText() {
        return AmountConverter.formatAmount(getBalanceShortfall());
    }

    /**
     * 指定金额是否足额支付
     */
    public boolean isEnoughFor(double balance) {
        // The parameter hides the balance field; only the given amount, converted with toCents, is
        // compared with the price.
        return AmountConverter.toCents(balance) >= payAmount;
    }

    /** 可用体验币是否足额支付 */
    public boolean isVoucherEnough() {
        // Uses the first real voucher in the list, not the selected one.
        return getVoucherValue() >= payAmount;
    }

    /**
     * 酷点只使用第一张，是否足额支付
     */
    public boolean isKudianEnough() {
        return getKudianValue() >= payAmount;
    }

    /**
     * 获取可用的第一张体验币金额
     */
    private long getVoucherValue() {
        Voucher vo = getFirstVoucher();
        if (vo == null) {
            return 0;
        }

        return AmountConverter.toCents(vo.getAmount());
    }

    /**
     * 第一张酷点的金额
     */
    private long getKudianValue() {
        Kudian kd = getFirstKudian();
        if (kd == null) {
            return 0;
        }

        return AmountConverter.toCents(kd.getAmount());
    }

    /** The first voucher, skipping the balance entry. */
    private Voucher getFirstVoucher() {
        if (voucherList != null) {
            for (Voucher vo : voucherList) {
                // Skips the balance entry that setPayInfo puts at index 0; returns null for a null
                // list or one without real vouchers.
                if (vo.getType() != Voucher.VoucherType.Baidu_coin_Voucher) {
                    return vo;
                }
            }
        }
        return null;
    }

    private Kudian getFirstKudian() {
        if (kudianList != null && !kudianList.isEmpty()) {
            return kudianList.get(0);
        }
        return null;
    }

    /**
     * 设置充值的时候，选择的体验币
     */
    public void setSelectedVoucher(Voucher selectedVoucher) {
        this.selectedVoucher = selectedVoucher;
        // Passing null clears the voucher value to 0, which turns off the voucher checks that
        // depend on it.
        voucherValue = selectedVoucher != null ? AmountConverter.toCents(selectedVoucher.getAmount()) : 0;
    }

    /**
     * 设置需要勾选的酷点
     * @param kudian
     */
    public void setSelectedKudian(Kudian kudian) {
        selectedKudian = kudian;
        kudianValue = kudian != null ? AmountConverter.toCents(kudian.getAmount()) : 0;
    }

    /**
     * 获取充值的时候，选择的体验币
     * 
     * @return 返回用户选中的体验币，如果用户没有选中体验币的话，则返回null
     */
    public Voucher getSelectedVoucher() {
        return selectedVoucher;
    }

    public Kudian getSelectedKudian() {
        return selectedKudian;
    }

    public String getVoucherRemainText() {
        return AmountConverter.formatAmount(getVoucherRemain());
    }
    public String getKudianRemainText() {
        return AmountConverter.formatAmount(getKudianRemain());
    }

    /** 应用选中的体验币后，剩余应付 */
    public long getVoucherRemain() {
        // Clamped at 0: payAmount 1000 with voucherValue 1200 gives 0, and with voucherValue 400
        // gives 600.
        if (voucherValue == 0 || payAmount == 0 || payAmount <= voucherValue) {
            return 0;
        }

        return payAmount - voucherValue;
    }

    /**
     * 应用选中的某张体验币，返回剩余需要支付的金额
     *
     * @return 剩余金额
     */
    public long applyVoucher(Voucher voucher) {
        // Changes voucherValue without changing selectedVoucher. Unlike getVoucherRemain, the
        // result is not clamped: 1000 with a 1200 voucher returns -200.
        voucherValue = AmountConverter.toCents(voucher.getAmount());

        if (voucherValue == 0 || payAmount == 0) {
            return 0;
        }

        return payAmount - voucherValue;
    }

    public long getBalanceGap() {
        // Not clamped, so the result is negative when the balance exceeds the price.
        return payAmount - balance;
    }

    /** 应用选中的酷点抵扣后，剩余应付 */
    public long getKudianRemain() {
        if (kudianValue == 0 || payAmount == 0 || payAmount <= kudianValue) {
            return 0;
        }

        return payAmount - kudianValue;
    }

    /**
     * 是否可以使用余额支付
     */
    public boolean canPayWithBalance() {
        return fixedAmount && hasBalance() && !payDisabled;
    }

    /**
     * 是否有可用体验券，且可用
     */
    public boolean hasVoucherOption() {
        if (!fixedAmount) {
            return false;
        }
        if (payDisabled) {
            return false;
        }
        // Counts the balance entry too, so with a positive balance this is true even when there
        // are no real vouchers.
        return voucherList != null && !voucherList.isEmpty();
    }

    public boolean hasKudianOption() {
        if (!fixedAmount) {
            return false;
        }
        if (payDisabled) {
            return false;
        }
        return kudianList != null && !kudianList.isEmpty();
    }

    /**
     * 第一张体验币金额是否不大于余额
     * @return true 不大于余额， false 大于余额
     */
    public boolean isVoucherWithinBalance() {
        // Returns true when there is no voucher, and false only when the first voucher exceeds
        // the balance.
        if (getFirstVoucher() != null){
            long voucherValue = getVoucherValue();
            if (voucherValue > balance){
                return false;
            }
        }
        return true;
    }

    public boolean isKudianWithinBalance() {
        if (kudianList != null && !kudianList.isEmpty()) {
            // Reads the first Kudian directly, the same entry getKudianValue uses.
            long kudianValue = AmountConverter.toCents(kudianList.get(0).getAmount());
            if (kudianValue > balance) {
                return false;
            }
        }
        return true;
    }

    /**
     * 第一张体验币金额是否大于第一张酷点金额
     */
    public boolean isVoucherMoreThanKudian() {
        long voucherValue = getVoucherValue();
        long kudianValue = getKudianValue();

        return AmountConverter.toCents(voucherValue) > AmountConverter.toCents(kudianValue);
    }

    /**
     * 是否可以使用百度币支付
     */
    private boolean canPay() {
        // Each of these three checks already returns false in non-fixed mode or when pay is
        // disabled.
        return canPayWithBalance() || hasVoucherOption() || hasKudianOption();
    }

    public int getPayMode() {
        return payMode;
    }

    public void setPayMode(int payMode) {
        this.payMode = payMode;
    }

    public List<Voucher> getVoucherList() {
        return voucherList;
    }

    public List<Kudian> getKudianList() {
        return kudianList;
    }

    public int computeState() {
        int state;
        // Partial or full is decided from the remaining amount. Example: MODE_VOUCHER_ONLY with
        // payAmount 1000 and voucherValue 400 leaves 600 to pay, giving STATE_VOUCHER_PARTIAL.
        if (payMode == MODE_NONE) {
            state = STATE_NONE;
        } else if (payMode == MODE_BEAN) {
            if (getBalanceShortfall() > 0) {
                state = STATE_BEAN_PARTIAL;
            } else {
                state = STATE_BEAN_ONLY;
            }
        } else if (payMode == MODE_VOUCHER_ONLY) {
            if (getVoucherRemain() > 0) {
                state = STATE_VOUCHER_PARTIAL;
            } else {
                state = STATE_VOUCHER_ONLY;
            }
        } else if (payMode == MODE_BEAN_VOUCHER) {
            state = STATE_BEAN_VOUCHER;
        } else if (payMode == MODE_KUDIAN_ONLY) {
            if (getKudianRemain() > 0) {
                state = STATE_KUDIAN_PARTIAL;
            } else {
                state = STATE_KUDIAN_FULL;
            }
        } else if (payMode == MODE_BEAN_KUDIAN) {
            state = STATE_BEAN_KUDIAN;
        } else if (payMode == MODE_NON_FIX) {
            state = STATE_NON_FIX;
        } else{
            // An unknown mode returns the previous static state and does not change it.
            return currentState;
        }
        currentState = state;

        return state;
    }

    public boolean hasPayOption() {
        // Typed-amount mode never has fixed pay options, whatever the balance or lists hold.
        if (!fixedAmount) {
            return false;
        }

        return canPay();
    }

    /**
     * 当前可用体验币能否抵消不足部分余额
     */
    public boolean canMergeVoucher() {
        // ^ 有余额
        if (balance <= 0) {
            return false;
        }

        // ^ 无可用体验币，或可用体验币足够支付完成
        if (voucherValue <= 0 || voucherValue >= payAmount) {
            return false;
        }

        // ^ 余额不够了
        return voucherValue + balance >= payAmount;
    }


    /**
     * Same rule as canMergeVoucher, using the selected Kudian's kudianValue.
     */
    public boolean canMergeKudian() {
        // ^ 有余额
        if (balance <= 0) {
            return false;
        }

        // ^ 无可用酷点，或可用酷点足够支付完成
        if (kudianValue <= 0 || kudianValue >= payAmount) {
            return false;
        }

        // ^ 余额不够了
        return kudianValue + balance >= payAmount;
    }

    /**
     * 是否，可用的第一张体验币，可以弥补余额加起来才够支付
     */
    public boolean canVoucherCoverWithBalance() {
        if (!canPayWithBalance()) {
            return false;
        }

        // ^ 无体验币，直接退出
        if (!hasVoucherOption()) {
            return false;
        }

        // This local value is the first real voucher's value, not the selected voucherValue used
        // by canMergeVoucher.
        long voucherValue = getVoucherValue();

        // ^ 余额或体验币可以独自搞定
        if (balance >= payAmount) {
            return false;
        }
        if (voucherValue >= payAmount) {
            return false;
        }

        // ^ 余额加体验币是否足够
        return balance + voucherValue >= payAmount;
    }

    /**
     * 是否，可用的第一张酷点，可以弥补余额加起来才够支付
     */
    public boolean canKudianCoverWithBalance() {
        if (!canPayWithBalance()) {
            return false;
        }

        // ^ 无酷点，直接退出
        if (!hasKudianOption()) {
            return false;
        }

        // Uses the first Kudian in the list, not the selected one.
        long kudianValue = getKudianValue();

        // ^ 余额或酷点可以独自搞定
        if (balance >= payAmount) {
            return false;
        }
        if (kudianValue >= payAmount) {
            return false;
        }

        // ^ 余额加酷点是否足够
        return balance + kudianValue >= payAmount;
    }

    /**
     * 余额不足时的差额
     */
    public long getRemainingAfterBalance() {
        // ^ 余额足够了直接退出
        if (balance >= payAmount) {
            return 0;
        }

        return payAmount - balance;
    }

    /**
     * Same result as getRemainingAfterBalance: the amount still owed after the balance, never
     * below 0.
     */
    public long getRemainingAmount() {
        if (balance >= payAmount) {
            return 0;
        }

        return payAmount - balance;
    }

    /**
     * 非固定模式
     */
    public boolean isNonFixMode() {
        // True whenever balance exists and the price is not fixed, matching the condition in
        // setPayInfo that selects MODE_NON_FIX.
        return hasBalance() && !fixedAmount;
    }

    public static final int MODE_NONE = 0;
    public static final int MODE_BEAN = 1;
    public static final int MODE_VOUCHER_ONLY = 2;
    public static final int MODE_BEAN_VOUCHER = 3;
    public static final int MODE_KUDIAN_ONLY = 4;
    public static final int MODE_BEAN_KUDIAN = 5;
    /**
     * Shares the value 100 with STATE_NON_FIX, so computeState maps this mode to that state.
     */
    public static final int MODE_NON_FIX = 100;

    public String getInputAmount() {
        return inputAmount;
    }

    public void setInputAmount(String inputAmount) {
        this.inputAmount = inputAmount;
    }


    /**
     * Reflects the last computeState call from any instance, because currentState is static.
     */
    public static boolean isKudianPartialState(){
        return currentState == STATE_KUDIAN_PARTIAL;
    }
}

/*
 * Holds the state behind the Mo9 amount-selection page: the order, the allowed amounts with their
 * display texts, the min and max limits and the selected index. Both orientations get a
 * Mo9PayDetailViewController bound to this controller, differing only in the landscape flag and
 * the tips layout. setAmountOptions must run before the page is first shown, because loadData
 * backs out when no option texts exist. The detail view reads limits and options from here and
 * reports the chosen amount through notifyPayMoney to the listener the pay flow set.
 */
package com.baidu.platformsdk.pay.channel.mo9;

import android.os.Bundle;

import com.baidu.platformsdk.controller.OrientationViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.channel.controller.OnPayMoneyListener;
import com.baidu.platformsdk.pay.controller.PayBaseController;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.pay.model.PayOrder;
import com.baidu.platformsdk.resource.ResourceHelper;

import java.util.List;

/**
 * Mo9 Pay Controller
 */
public class Mo9PayViewController extends PayBaseController {

    private OnPayMoneyListener payMoneyListener;
    private PayOrder payOrder;
    private List<Long> amountList;
    /**
     * Built from the amount list by setAmountOptions; loadData treats null as having nothing to
     * show.
     */
    private String[] payOptions; // 充值限额对应的文案
    /**
     * Starts at 0, the first option, until setSelectedIndex changes it.
     */
    private int selectedIndex; // 当前所选的充值限额索引
    private long minAmount;
    /**
     * Kept after AmountConverter.normalize, whereas minAmount is stored as given.
     */
    private long maxAmount;

    public Mo9PayViewController(ViewControllerManager manager) {
        super(manager);
    }

    /**
     * Create the view controller of the landscape mode
     *
     * @param vcManager
     * @return
     */
    @Override
    protected OrientationViewController onCreateLandscapeViewController(
            ViewControllerManager vcManager) {
        Mo9PayDetailViewController viewController =
                new Mo9PayDetailViewController(vcManager, this);
        viewController.setLandscape(true);
        viewController.setTipsLayoutId(ResourceHelper.getLayoutId(context, "bdp_paycenter_layout_paymode_name_other_land"));
        // The content layout is the same in both orientations; only the tips layout and landscape
        // flag differ.
        viewController.setContentLayoutId(ResourceHelper.getLayoutId(context, "bdp_paycenter_paycontent_card_other"));
        return viewController;
    }

    /**
     * Create the view controller of the portrait mode
     *
     * @param vcManager
     * @return
     */
    @Override
    protected OrientationViewController onCreatePortraitViewController(ViewControllerManager vcManager) {
        Mo9PayDetailViewController viewController =
                new Mo9PayDetailViewController(vcManager, this);
        viewController.setLandscape(false);
        viewController.setTipsLayoutId(ResourceHelper.getLayoutId(context, "bdp_paycenter_layout_paymode_name_other"));
        viewController.setContentLayoutId(ResourceHelper.getLayoutId(context, "bdp_paycenter_paycontent_card_other"));
        return viewController;
    }

    /**
     * 获取当前所选的充值限额
     *
     * @return
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * 设置当前选择指定的充值限额
     *
     * @param selectedIndex
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }


    /**
     * 通知准备支付的金额.
     *
     * @param amount
     */
    public void notifyPayMoney(long amount) {
        if (payMoneyListener != null) {
            // With no listener set the amount is dropped without any message.
            payMoneyListener.onPayMoney(amount);
        }
    }

    @Override
    protected void onResume(boolean firstShow, Bundle bundle) {
        super.onResume(firstShow, bundle);

        // On a fresh show the view is filled, or the controller backs out if no options were
        // set.
        if (firstShow) {
            // Only the first show loads; later resumes keep the current view state.
            loadData();
        }
    }

    @Override
    protected void loadData() {
        if (payOptions != null) {
            showData(null);
        } else {
            PayModelUtils.showPayInfoError(getActivity());
            // Shows the error, then leaves the page through the manager's back handling.
            getViewControllerManager().onBackPressed();
        }
    }

    /**
     * 设置 当输入金额时的监听器
     *
     * @param listener
     */
    public void setOnPayMoneyListener(OnPayMoneyListener listener) {
        payMoneyListener = listener;
    }

    /**
     * 保存充值信息
     *
     * @param info
     */
    public void setPayOrder(PayOrder info) {
        payOrder = info;
    }

    /**
     * 获取兑换比例的文案
     *
     * @return
     */
    public String getExchangeRateText() {
        // Needs setPayOrder to have run first; the template receives the exchange ratio, then the
        // product name.
        String exchangeText = String.format(ResourceHelper.getString(getContext(),
                "bdp_paycenter_exchange_ratio"), payOrder.getExchangeRatio(), payOrder.getProductName());
        return exchangeText;
    }

    public String[] getPayOptions() {
        return payOptions;
    }

    /**
     * 判断输入的值是否大于限额
     *
     * @param value
     * @return
     */
    public boolean isAboveMax(float value) {
        // The float goes through AmountConverter.toCents before being compared with maxAmount, so
        // both sides share a unit; a value equal to the limit is not above it.
        return AmountConverter.toCents(value) > maxAmount;
    }

    /**
     * 获取超过最大值对应的文案
     *
     * @return
     */
    public String getMaxText() {
        return AmountConverter.formatAmount(maxAmount);
    }

    /**
     * 判断输入的值是否小于限额
     *
     * @param value
     * @return
     */
    public boolean isBelowMin(float value) {
        // Strictly below: an input equal to minAmount is accepted.
        return AmountConverter.toCents(value) < minAmount;
    }

    /**
     * 获取小于最小值对应的文案
     *
     * @return
     */
    public String getMinText() {
        return AmountConverter.formatAmount(minAmount);
    }

    public long getAmountAt(int index) {
        if(amountList == null) {
            return 0;
        }
        // Only a null list is guarded; an index outside the list throws from List.get.
        return amountList.get(index);
    }

    /**
     * 获取指定金额的索引
     *
     * @param value
     * @return
     */
    public int indexOfAmount(float value) {
        if (amountList == null) {
            return -1;
        }
        for (int i = 0; i < amountList.size(); i++) {
            // Compares in the converted unit. toCents returns a primitive here, so the stored
            // Long is unboxed and compared by value, not by reference.
            if (AmountConverter.toCents(value) == amountList.get(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 设置可用的充值限额
     *
     * @param amounts
     */
    public void setAmountOptions(List<Long> amounts, long min, long max) {
        amountList = amounts;
        payOptions = AmountConverter.toTexts(amounts);
        minAmount = min;
        // normalize is applied to the max only; min is stored unchanged and the list reference is
        // kept as passed.
        maxAmount = AmountConverter.normalize(max);
    }
}

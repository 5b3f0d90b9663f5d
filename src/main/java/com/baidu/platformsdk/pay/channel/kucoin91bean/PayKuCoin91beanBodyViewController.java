/*
 * Fills and drives the body of a balance-based pay page whose behaviour splits on the dispatcher's
 * isFixed flag. A fixed order shows the goods, the amount due and the balance left after paying,
 * while an open order shows an exchange-ratio tip and a money input. The bind methods look views
 * up in the inflated layouts, then bindListeners wires the pay button and calls the two refresh
 * methods, which read those fields, so the bind methods must have run first. A tap on pay goes
 * through submitPayment to the dispatcher's confirmPay, and the rotation hooks carry a typed
 * amount across the rebuilt views by way of the dispatcher.
 */
package com.baidu.platformsdk.pay.channel.kucoin91bean;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.cashier.activity.ActivityNoticesView;
import com.baidu.platformsdk.pay.controller.PayBaseViewController;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ScreenUtils;

/**
 * Pay View Body Controller
 */
public class PayKuCoin91beanBodyViewController extends PayBaseViewController {

    // Dispatcher
    private PayKuCoin91beanViewControllerDispatcher mDispatcher;

    // 用户账号
    private TextView mAccountText;
    // 账户余币
    private TextView mKubiBalanceText;
    // 账户余币名字
    private TextView mCoinNameText;

    // 需要支付
    private TextView mNeedPayText;
    // 提示充值成功后余额
    private TextView mPayAfterBalanceText;

    // 提示选择充值金额
    private TextView mTipText;

    // 输入金额
    private EditText mMoneyInput;
    // 提交支付
    private Button mPayButton;

    // 公告
    private ActivityNoticesView mNoticesView;

    /**
     * Initialize
     *
     * @param vcManager
     * @param dispatcher
     */
    public PayKuCoin91beanBodyViewController(ViewControllerManager vcManager,
                                              PayKuCoin91beanViewControllerDispatcher dispatcher) {
        super(vcManager, dispatcher);
        // Stored with its concrete type; every channel-specific call in this class (isFixed,
        // showBalance, confirmPay and the balance text getters) goes through this field.
        this.mDispatcher = dispatcher;
    }

    /**
     * Collect the views that can be operated
     *
     * @param parentLayout
     */
    @Override
    protected void bindAccountViews(ViewGroup parentLayout, LinearLayout contentLayout) {
        // 账户信息
        mAccountText = (TextView) parentLayout.findViewById(ResourceHelper.getId(context, "bdp_paycenter_tv_current_account"));
        mKubiBalanceText = (TextView) parentLayout.findViewById(ResourceHelper.getId(context, "bdp_paycenter_tv_kubi_balance"));
        mCoinNameText = (TextView) parentLayout.findViewById(ResourceHelper.getId(context, "bdp_paycenter_tv_coin_name"));
        // The coin label comes from a resource string rather than the dispatcher, so it reads the
        // same in fixed and open modes.
        mCoinNameText.setText(ResourceHelper.getString(context, "bdp_paycenter_kucoin_balance"));

        // Goods name and amount are only filled for a fixed order; in open mode
        // mPayAfterBalanceText and mNoticesView are never assigned and stay null, which is why
        // onPartOperation checks mNoticesView.
        if(mDispatcher.isFixed()) {
            // 商品信息
            TextView orderNameText = (TextView) parentLayout.findViewById(ResourceHelper.getId(context, "bdp_paycenter_tv_goods_namenumber"));
            TextView orderAmountText = (TextView) parentLayout.findViewById(ResourceHelper.getId(context, "bdp_paycenter_tv_pay_money"));

            orderNameText.setText(mDispatcher.getOrderName());
            orderAmountText.setText(String.format(ResourceHelper.getString(context,
                    "bdp_paycenter_order_list_recharge_money"), mDispatcher.getFormattedAmount()));
            View mergePayLayout = parentLayout.findViewById(ResourceHelper.getId(context, "bdp_merge_pay_layout"));
            // The merged-pay block is optional in the layout, hence the null check; when present
            // it is hidden for a fixed order.
            if(mergePayLayout != null) {
                mergePayLayout.setVisibility(View.GONE);
            }
            // In portrait (orientation 1) the after-balance text and the notice area live in the
            // content layout; in landscape bindInputViews looks the after-balance text up in the
            // button area instead.
            int orientation = ScreenUtils.getOrientation(getContext());
            if(orientation == 1)  {
                // 支付后余额提示
                mPayAfterBalanceText = (TextView) parentLayout.findViewById(ResourceHelper.getId(context, "bdp_paycenter_tv_pay_after_balance"));
                LinearLayout noticesLayout = (LinearLayout)contentLayout.findViewById(ResourceHelper.getId(context, "bdp_paycenter_layout_notice_area"));
                // A new notice view is created and added to the notice area each time this branch
                // runs, filling the width and sized by its content; this portrait branch is the
                // only place it is created.
                mNoticesView = new ActivityNoticesView(context);
                if(noticesLayout != null && mNoticesView != null) {
                    noticesLayout.addView(mNoticesView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }

            }
        }
    }

    /**
     * Collect the views that can be operated
     *
     * @param parentLayout
     */
    @Override
    protected void bindInputViews(ViewGroup parentLayout) {
        // 提交支付
        mPayButton = (Button) parentLayout.findViewById(ResourceHelper.getId(context, "bdp_paycenter_btn_pay"));
        // Only the pay button is shared by both modes; the other fields bound here depend on the
        // mode, so in fixed mode mTipText and mMoneyInput stay null, and in open mode mNeedPayText
        // does.
        if(mDispatcher.isFixed()) {
            // 需要支付
            mNeedPayText = (TextView) parentLayout.findViewById(ResourceHelper.getId(context, "bdp_paycenter_tv_need_pay_number"));

            int orientation = ScreenUtils.getOrientation(getContext());
            // In landscape the after-balance text lives in the button area. In portrait it was
            // already found in bindAccountViews.
            if(orientation == 0) {
                // 支付后余额提示
                mPayAfterBalanceText = (TextView) parentLayout.findViewById(ResourceHelper.getId(context, "bdp_paycenter_tv_pay_after_balance"));
            }
        } else {
            // 提示选择充值金额
            mTipText = (TextView) parentLayout.findViewById(ResourceHelper.getId(context, "bdp_paycenter_tv_tip_select_content"));
            // 输入金额
            mMoneyInput = (EditText) parentLayout.findViewById(ResourceHelper.getId(context, "bdp_paycenter_et_money"));
        }
    }

    /**
     * Bind listeners
     */
    @Override
    protected void bindListeners() {
        // 提交支付监听器
        mPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on every tap before submitting; submitPayment itself does no repeat-tap
                // check.
                doMoreClickLimit(v);
                submitPayment();
            }
        });

        // Both refresh calls read fields set by the bind methods; refreshPayInfo may also remove
        // the click listener set just above when the balance is short.
        refreshAccountInfo();
        refreshPayInfo();

        // The listener stays registered, so the content scroll view is looked up and invalidated
        // on every global layout pass, not only the first.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ((ScrollView) mRootView.findViewById(ResourceHelper.getId(context, "bdp_paycenter_sv_content"))).invalidate();
            }
        });
    }

    /**
     * 提交支付
     */
    private void submitPayment() {
        // In fixed mode nothing is typed, so 0 is passed to confirmPay in place of an amount.
        if(mDispatcher.isFixed()) {
            // 确认支付
            mDispatcher.confirmPay(0);
        } else {
            // 转换输入的金额字符串
            String moneyText = mMoneyInput.getText().toString().trim();
            // Whitespace-only input is empty after trim and is rejected here, before any parsing.
            if(TextUtils.isEmpty(moneyText)) {
                PayModelUtils.showInvalidInputTip(context);
                return;
            }

            // Any exception in this block, not only a parse failure, lands in the catch and
            // empties the field. Example: "12a" fails parseFloat, the field is cleared and the
            // invalid-money tip shown; "12.5" parses to 12.5f and is checked against the balance
            // before confirmPay.
            try {
                // 转换充值金额为浮点型
                float moneyFloat = Float.parseFloat(moneyText);
                // 判断输入金额是否超过余额
                if(mDispatcher.isOverBalance(moneyFloat)) {
                    PayModelUtils.showTip(context, "bdp_paycenter_tip_balance_unenough");
                    return;
                }
                // 确认支付
                mDispatcher.confirmPay(moneyFloat);
            } catch(Exception e) {
                // 输入内容无法解析，清空输入的金额
                mMoneyInput.setText("");
                // 提示输入金额不正确
                PayModelUtils.showMoneyInvalidTip(context);
            }
        }
    }

    /**
     * 刷新账户信息
     */
    private void refreshAccountInfo() {
        // showBalance is handed the TextView itself rather than returning text to set here.
        mAccountText.setText(mDispatcher.getUserName());
        // 显示账户余币
        mDispatcher.showBalance(mKubiBalanceText);
    }

    /**
     * 刷新支付信息
     */
    private void refreshPayInfo() {
        if(!mDispatcher.isFixed()) {
            // 刷新兑换比率文字信息
            mTipText.setText(mDispatcher.getExchangeRatioText());

            // Each call adds one more watcher, so this path expects refreshPayInfo to run once per
            // bound input view.
            mMoneyInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String moneyText = s.toString().trim();
                    // 输入为空
                    if(TextUtils.isEmpty(moneyText)) {
                        return;
                    }
                    // 输入不能以 0 开头
                    if(moneyText.startsWith("0")) {
                        // setText re-enters afterTextChanged, so leading zeros go one per pass
                        // until none remain: "007" becomes "07" then "7", a lone "0" becomes
                        // empty, and "0.5" becomes ".5", which parseFloat still reads as 0.5. The
                        // trimmed text is what gets written back, so surrounding spaces also
                        // vanish.
                        mMoneyInput.setText(moneyText.subSequence(1, moneyText.length()));
                    }
                }
            });
        } else {
            // 设置需要支付金额文字信息
            String needPayString = String.format(ResourceHelper.getString(context, "bdp_paycenter_pay_need_pay_number"), mDispatcher.getFormattedAmount(),mDispatcher.getPayTypeName());
            // The template receives the formatted amount first and the pay-type name second.
            mNeedPayText.setText(needPayString);
            //余额是否够支付
            if(mDispatcher.isBalanceEnough()) {
                // 设置支付后余额
                String balanceText = String.format(ResourceHelper.getString(context, "bdp_paycenter_pay_pay_after_balance")
                        , mDispatcher.getPayTypeName()
                        , mDispatcher.getRemainingBalanceText() );
                // The highlight runs from offset 6 plus the pay-type name's length to the end of
                // the text; with a 3-character name it starts at index 9. The span only lines up
                // with the balance while the template keeps six characters and the name ahead of
                // it.
                PayModelUtils.highlightText(mPayAfterBalanceText, balanceText, 0xFFF50669, 6 + mDispatcher.getPayTypeName().length(), balanceText.length());
            }
            else {
                String balanceText = ResourceHelper.getString(context, "bdp_paycenter_unenough_pay");
                PayModelUtils.highlightText(mPayAfterBalanceText, balanceText, 0xFFF50669, 0, balanceText.length());
                // When the balance is short the whole message is highlighted, and the button loses
                // the listener that bindListeners set just before this call and is disabled, so no
                // payment can be submitted.
                mPayButton.setOnClickListener(null);
                mPayButton.setEnabled(false);
            }
        }
    }

    /**
     * Load the layout
     *
     * @return
     */
    @Override
    protected int getLandscapeLayoutId() {
        // Landscape uses this one layout in both modes, unlike portrait.
        return ResourceHelper.getLayoutId(context, "bdp_paycenter_pay_body_landscape_kucoin");
    }

    @Override
    protected int getPortraitLayoutId() {
        // The body layout is chosen by fixed or open amount, and the views looked up in
        // bindInputViews must exist in that layout.
        String layoutName = isBeanFixed() ?
                "bdp_paycenter_pay_body_bean_fix" :
                "bdp_paycenter_pay_body_bean_nofix";
        return ResourceHelper.getLayoutId(context, layoutName);
    }

    /**
     * Read from the dispatcher on each call, not cached.
     */
    protected boolean isBeanFixed() {
        return mDispatcher.isFixed();
    }

    /**
     * Rotate the screen control behavior
     */
    @Override
    protected void onEnterNewScreenOrientation() {
        // super runs first; the amount saved by onExitOldScreenOrientation is then written into
        // whatever mMoneyInput points to at this point.
        super.onEnterNewScreenOrientation();

        if(!mDispatcher.isFixed()) {
            // 恢复上次输入的金额
            mMoneyInput.setText(mDispatcher.getTypedAmount());
        }
    }

    @Override
    protected void onExitOldScreenOrientation() {
        super.onExitOldScreenOrientation();

        // The untrimmed text is saved before the old views are replaced, so it survives the
        // rotation.
        if(!mDispatcher.isFixed()) {
            // 保存输入的充值金额
            mDispatcher.setTypedAmount(mMoneyInput.getText().toString());
        }
    }

    /**
     * 处理局部操作
     *
     * @param operation
     */
    @Override
    protected void onPartOperation(int operation) {
        super.onPartOperation(operation);

        // mNoticesView exists only for a fixed order in portrait, so every other case stops here
        // after the base handling.
        if(mNoticesView == null) {
            return;
        }

        // Both operation codes lead to the same refresh of the notice view.
        if (operation == 9998) {
            mNoticesView.refresh();
        } else if(operation == 9999) {
            mNoticesView.refresh();
        }
    }

    /**
     * 处理局部操作 - 当前界面不可见
     *
     * @param operation
     */
    @Override
    protected void onPartOperationUnCurrShowViewCtrl(int operation) {
        super.onPartOperationUnCurrShowViewCtrl(operation);

        // Forwarding makes the notices refresh even while this page is not the one on screen; both
        // the off-screen base hook and the base onPartOperation run.
        onPartOperation(operation);
    }


    /**
     * Restore View
     */
    @Override
    protected void onPostCreate() {
    }
}

/*
 * Shows a panel where the user types a whole-number amount to pay from the account balance, then
 * hands that amount to the pay dispatcher's enough-pay listener. The constructor reads the balance
 * and input hint from the paymode dispatcher, inflates the layout and wires the input field and
 * pay button in initView. A pay click runs submitPay, which checks that the text is all digits and
 * does not exceed the balance, then verifyPassword, then payWithBeanAmount, which parses the text
 * and calls the listener. getInputStr and setInputStr let the container save and restore the typed
 * text.
 */
package com.baidu.platformsdk.pay.cashier.accountamount;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.pay.cashier.PaymodeViewControllerDispatcher;
import com.baidu.platformsdk.pay.cashier.verfiypwd.OnVerifyResultListener;
import com.baidu.platformsdk.pay.model.AmountConverter;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.utils.ClickUtils;

public class AccountAmountNonFixPayView extends LinearLayout {
    private PaymodeViewControllerDispatcher paymodeDispatcher;
    private AccountAmountPayDispatcher payDispatcher;
    private String hintText;
    private long balance;
    private EditText amountInput;

    public AccountAmountNonFixPayView(Context context, PaymodeViewControllerDispatcher paymodeDispatcher,
            AccountAmountPayDispatcher payDispatcher) {
        super(context);
        this.paymodeDispatcher = paymodeDispatcher;
        // Balance and hint are read once here, so later changes in the paymode dispatcher do not
        // reach this panel.
        this.balance = paymodeDispatcher.getBalance();
        this.hintText = paymodeDispatcher.getInputHint();
        this.payDispatcher = payDispatcher;

        LinearLayout layout = (LinearLayout) LayoutInflater.from(this.getContext()).inflate(
                ResourceHelper.getLayoutId(getContext(), "bdp_paycenter_view_custom_pay"), null);
        initView(layout);
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void initView(View layout) {
        TextView tv = (TextView) layout.findViewById(ResourceHelper.getId(getContext(),
                "bdp_paycenter_tv_use_balance_type"));
        tv.setText(ResourceHelper.getString(getContext(), "bdp_paycenter_pay_use_pay"));

        amountInput = ((EditText) layout.findViewById(ResourceHelper.getId(getContext(),
                "bdp_paycenter_et_input_number")));
        // 设置提示文字
        amountInput.setHint(hintText);
        amountInput.setHintTextColor(ResourceHelper.getColor(getContext(),
                "bdp_color_text_hint"));
        
        // 设置输入框文字变化的监听，去掉开头的0
        amountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stops once the field is empty, which is also where removing a lone "0" ends up.
                if ("".equals(amountInput.getText().toString().trim())) {
                    return;
                }

                // setText fires this watcher again, so leading zeros are removed one per pass:
                // "007" becomes "07", then "7"; "0" becomes "" and the empty check stops it.
                if (s.toString().startsWith("0")) {
                    amountInput.setText(s.toString().subSequence(1,
                            s.toString().length()));
                }
            }
        });

        Button payBtn = ((Button) layout.findViewById(ResourceHelper.getId(getContext(),
                "bdp_paycenter_btn_balance_pay")));
        payBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // When ClickUtils.canClick() reports false, the click is dropped and nothing is
                // submitted.
                if (!ClickUtils.canClick()) {
                    return;
                }
                submitPay();
            }
        });

    }

    /**
     * 提交支付
     */
    private void submitPay() {
        String amount = amountInput.getText().toString();
        // Only strings made of the digits 0-9 pass, so "12" goes on while "1.5", "-3" or " 12" get
        // the invalid-input tip.
        if (isValidAmount(amount)) {
            try {
                // The typed amount is converted with AmountConverter.toCents so it can be compared
                // with balance, which came from the dispatcher in that same unit.
                long payAmount = AmountConverter.toCents(Float.parseFloat(amount));
                if (payAmount > balance) {
                    PayModelUtils.showTip(getContext(), "bdp_paycenter_tip_balance_unenough");
                    return;
                }
            } catch (Exception e) {
                amountInput.setText("");
                PayModelUtils.showFormatErrorTip(getContext());
                return;
            }
            verifyPassword();
        } else {
            PayModelUtils.showInvalidInputTip(getContext());
        }

    }

    /**
     * 验证密码支付
     */
    private void verifyPassword() {
        // verifyPayPassword can answer in two ways: a true return value or a later success
        // callback, and each of them leads to payWithBeanAmount.
        boolean verified = paymodeDispatcher.verifyPayPassword(new OnVerifyResultListener() {

            @Override
            public void onVerifyResult(boolean success) {
                if (success) {
                    payWithBeanAmount();
                }
            }
        });
        if (verified) {
            payWithBeanAmount();
        }
    }

    /**
     * 输入文本式充币支付
     */

    private void payWithBeanAmount() {

        if (payDispatcher.getEnoughPayListener() != null) {
            // payPrice stays 0 when the text does not parse as an int, for example a digit string
            // above Integer.MAX_VALUE such as "3000000000"; the listener then receives 0.
            int payPrice = 0;
            try{
            payPrice = Integer.parseInt(amountInput.getText().toString());}catch(Exception e){
                
            }
            // The listener gets the typed whole number as is, not the toCents value used in the
            // balance check.
            payDispatcher.getEnoughPayListener().onNonFixBaiduBeanEnoughPay(
                    payPrice);
        }
    }

    public String getInputStr() {
        return amountInput.getText().toString();
    }
    
    public void setInputStr(String amount) {
        amountInput.setText(amount);
    }
    
    /**
     * @param amount
     *            充值金额
     * @return 是否合法金额
     */
    private boolean isValidAmount(String amount) {
        if ("".equals(amount)) {
            return false;
        } else if (amount.matches("\\d++")) {
            return true;
        }
        return false;
    }
}

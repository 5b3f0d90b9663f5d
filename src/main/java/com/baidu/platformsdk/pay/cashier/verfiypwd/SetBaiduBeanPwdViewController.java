/*
 * Binds the set-password screen by finding its views in the inflated layout, colouring parts of
 * the account and skip tips, capping input at 16 characters, switching password visibility from a
 * checkbox, and routing the next and skip buttons to SetBaiduBeanPwdPayController. The next button
 * first checks locally that the trimmed text is non-empty and that the controller accepts its
 * length, and only then submits it; the skip button goes straight to the controller. Each
 * orientation has its own instance, so the typed text and checkbox state are written to the
 * controller when an orientation is left and read back when the new one is entered.
 */
package com.baidu.platformsdk.pay.cashier.verfiypwd;

import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.pay.controller.PayBaseViewController;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.resource.ResourceHelper;

public class SetBaiduBeanPwdViewController extends PayBaseViewController {

    private CheckBox showPwdCheckBox;
    private EditText pwdInput;
    private Button nextButton, skipButton;
    private TextView accountTips;
    private TextView skipVerifyPwdTips, poSkipVerifyPwdTips;
    private View divider;

    private SetBaiduBeanPwdPayController payController;

    public SetBaiduBeanPwdViewController(ViewControllerManager viewControllerManager,
            SetBaiduBeanPwdPayController payController) {
        super(viewControllerManager, payController);
        this.payController = payController;
        // Both layouts are looked up by resource name at runtime through ResourceHelper rather
        // than through generated id constants.
        setTipsLayoutId(ResourceHelper.getLayoutId(context, "bdp_paycenter_layout_paymode_paypwd_tips"));
        setContentLayoutId(ResourceHelper.getLayoutId(context,
                "bdp_paycenter_paycontent_set_verify_baidubean_pwd"));
    }

    @Override
    protected void bindAccountViews(ViewGroup parent,
            LinearLayout accountLayout) {
        skipVerifyPwdTips = (TextView) parent.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_tv_skip_verify_pwd_tips"));

        divider = parent.findViewById(ResourceHelper.getId(context,
                "bdp_divider"));
        // The account name is formatted into the string resource, then characters from index 5 to
        // the end take the account-name colour and the first five keep the default colour.
        String accountInfo = String.format(ResourceHelper.getString(context,
                "bdp_paycenter_current_account"), payController.getAccountName());
        PayModelUtils.highlightText(skipVerifyPwdTips, accountInfo, ResourceHelper.getColor(context,
                "bdp_color_account_name"), 5, accountInfo.length());
    }

    @Override
    protected void bindInputViews(ViewGroup parent) {
        accountTips = (TextView) parent.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_tv_account_tips"));
        pwdInput = (EditText) parent.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_et_pwd_input"));
        showPwdCheckBox = (CheckBox) parent.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_cb_show_pwd"));
        nextButton = (Button) parent.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_btn_next"));
        skipButton = (Button) parent.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_btn_skp"));

        poSkipVerifyPwdTips = (TextView) parent.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_tv_po_skip_verify_pwd_tips"));
        // Here the highlighted span is characters 0 to 5 of the tip, the reverse of the account
        // line, where the first five characters stay uncoloured.
        PayModelUtils.highlightText(poSkipVerifyPwdTips, ResourceHelper.getString(context,
                "bdp_paycenter_tips_skip_verify_pwd"), ResourceHelper.getColor(context,
                "bdp_color_ff3300"), 0, 5);

        pwdInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2,
                    int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                    int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Password input is capped at 16 characters
                if (s.toString().length() > 16) {
                    // Setting the text fires afterTextChanged again, but the trimmed text is then
                    // exactly 16 characters, so the check fails and it stops; pasting 20
                    // characters keeps the first 16 and moves the cursor to the end.
                    pwdInput.setText(s.toString().subSequence(0, 16));
                    pwdInput.setSelection(16);
                }
            }
        });
    }

    @Override
    protected void updateDividerVisibility(ViewGroup parent) {
        if (!shouldShowDivider()) {
            // INVISIBLE keeps the divider's space in the layout, and nothing here ever makes it
            // visible again.
            divider.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void bindListeners() {
        setTitle(ResourceHelper.getString(context,
                "bdp_paycenter_tips_title_set_pwd"));
        accountTips.setText(ResourceHelper.getString(context,
                "bdp_paycenter_tips_set_pwd_account_info"));
        pwdInput.setHint(ResourceHelper.getString(context,
                "bdp_paycenter_tips_set_pwd"));
        pwdInput.setHintTextColor(ResourceHelper.getColor(context,
                "bdp_color_text_hint"));

        showPwdCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        if (isChecked) {
                            // The visible-password variation shows plain text, while the password
                            // variation below masks it again.
                            pwdInput.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        } else {
                            pwdInput.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        }
                    }
                });

        OnBtnClickListener onClickListener = new OnBtnClickListener();
        nextButton.setOnClickListener(onClickListener);
        skipButton.setOnClickListener(onClickListener);

        // This runs after the listener is attached, so if the box was unchecked the change fires
        // it and the field starts with visible text.
        showPwdCheckBox.setChecked(true);
    }

    private class OnBtnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            doMoreClickLimit(v);
            if (v == nextButton) {
                // Leading and trailing spaces are removed before checking and submitting, so "
                // abcde  " becomes "abcde" and fails the length check.
                String pwd = pwdInput.getText().toString().trim();
                if (validatePwd(pwd)) {
                    payController.submitBeanPwd(pwd);
                }
            } else if (v == skipButton) {
                payController.skipSetPwd();
            }
        }
    }

    /**
     * The empty check comes first, so "" shows the empty-input tip rather than the length tip;
     * "abcde" shows the length tip and "abcdef" returns true.
     */
    private boolean validatePwd(String psw) {
        if (TextUtils.isEmpty(psw)) {
            PayModelUtils.showTip(context, "bdp_paycenter_tips_input_pwd_null_error");
            return false;
        }

        if (!payController.isValidPwdLength(psw)) {
            PayModelUtils.showTip(context, "bdp_paycenter_tips_input_pwd_len_error");
            return false;
        }
        return true;
    }

    @Override
    protected boolean shouldShowTitle() {
        return true;
    }

    @Override
    protected int getLandscapeLayoutId() {
        return ResourceHelper.getLayoutId(context,
                "bdp_paycenter_pay_body_landscape");
    }

    @Override
    protected int getPortraitLayoutId() {
        return ResourceHelper.getLayoutId(context,
                "bdp_paycenter_pay_body");
    }
    
    @Override
    protected void onEnterNewScreenOrientation() {
        super.onEnterNewScreenOrientation();
        // pwdInput is still null if bindInputViews has not run, and in that case there is nothing
        // to restore.
        if (pwdInput == null) {
            return;
        }
        
        pwdInput.setText(payController.getSavedPwd());
        // Restoring the checkbox fires its listener when the state differs, so the input type
        // follows the saved choice.
        showPwdCheckBox.setChecked(payController.isSavedChecked());
    }
    
    @Override
    protected void onExitOldScreenOrientation() {
        super.onExitOldScreenOrientation();
        if (pwdInput == null) {
            return;
        }

        // The raw, untrimmed text is saved, so the restored field matches exactly what was typed.
        payController.saveInput(pwdInput.getText().toString(), showPwdCheckBox.isChecked());
    }

    @Override
    protected void onPostCreate() {
    }
}

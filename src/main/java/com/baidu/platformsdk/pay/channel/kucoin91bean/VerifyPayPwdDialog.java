/*
 * Collects a payment password in a dialog: the pay button passes the trimmed, non-empty text to a
 * VerifyPwdListener, close and cancel dismiss it, and the forgot-password link calls back to the
 * same listener. Setters called before createContentView are buffered in fields and applied in
 * init, while later calls update the views directly. dismiss keeps the typed text in savedPwd so
 * restoreInput can put it back the next time the dialog is used.
 */
package com.baidu.platformsdk.pay.channel.kucoin91bean;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.platformsdk.pay.controller.PayBaseDialog;
import com.baidu.platformsdk.pay.model.PayModelUtils;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ClickUtils;

/**
 * Verifying to pay the code dialog
 */
public class VerifyPayPwdDialog extends PayBaseDialog {

    private ImageView closeButton;

    private EditText pwdInput;

    private Button cancelButton;

    private Button payButton;

    private TextView forgotPwdText;

    /**
     * Text captured by dismiss just before the field is emptied; restoreInput uses it only when
     * non-empty.
     */
    private String savedPwd;

    /**
     * Inserted into the hint template; a value set before the view exists is applied by init.
     */
    private String accountHint;

    private VerifyPwdListener listener;// 回调

    /**
     * Remembers a showForgotPwd call made before the view exists, so init can apply it.
     */
    private boolean forgotPwdVisible = false;

    public VerifyPayPwdDialog(Context context) {
        super(context);
    }

    @Override
    protected boolean allowBackDismiss() {
        return false;
    }

    /**
     * Initialized view
     *
     * @param v
     */
    private void init(View v) {
        closeButton =
                (ImageView) v.findViewById(ResourceHelper.getId(context, "bdp_paycenter_dialog_iv_close"));
        cancelButton =
                (Button) v.findViewById(ResourceHelper.getId(context, "bdp_paycenter_btn_dialog_cancel"));
        payButton =
                (Button) v.findViewById(ResourceHelper.getId(context, "bdp_paycenter_btn_dialog_pay"));
        forgotPwdText =
                (TextView) v.findViewById(ResourceHelper.getId(context, "bdp_paycenter_find_pwd"));
        forgotPwdText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // INVISIBLE rather than GONE keeps the link's space in the layout, so showing it later
        // does not shift the other views.
        forgotPwdText.setVisibility(forgotPwdVisible ? View.VISIBLE : View.INVISIBLE);

        pwdInput =
                (EditText) v.findViewById(ResourceHelper.getId(context, "bdp_paycenter_input"));
        // The hint is built here and again in setAccountHint, so whichever of the two runs later
        // sets the shown text.
        pwdInput.setHint(String.format(ResourceHelper.getString(context, "bdp_paycenter_hint_input_pay_pwd"), accountHint));
        pwdInput.setHintTextColor(ResourceHelper.getColor(getContext(),"bdp_color_text_hint"));

        bindClickListeners();
    }

    /**
     * 绑定点击事件监听器
     */
    private void bindClickListeners() {
        closeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        payButton.setOnClickListener(this);
        forgotPwdText.setOnClickListener(this);
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * set text of pay button
     *
     * @param text
     */
    public void setPayButtonText(String text) {
        // payButton is assigned only once createContentView has run, so this must be called after
        // that.
        payButton.setText(text);
    }

    @Override
    public void onClick(View v) {
        // Taps refused by ClickUtils.canClick are dropped before any branch runs.
        if (!ClickUtils.canClick()) {
            return;
        }

        if (v == closeButton || v == cancelButton) {
            // dismiss has already saved and emptied the field, so the text is still held in
            // savedPwd after clearInput runs.
            dismiss();

            clearInput();
        } else if (v == payButton) {
            // 验证输入密码
            String pwd = pwdInput.getText().toString().trim();
            // This branch never dismisses the dialog, and with no listener set a valid password is
            // ignored.
            if (isPwdValid(pwd) && listener != null) {
                listener.onPay(pwd);
            }
        } else if (v == forgotPwdText) {
            if (listener != null) {
                listener.onFindPwdClick();
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Saved after super.dismiss, then wiped from the view so the password is not left visible.
        savedPwd = pwdInput.getText().toString();
        pwdInput.setText("");
    }

    public void restoreInput() {
        if (!TextUtils.isEmpty(savedPwd) && pwdInput != null) {
            pwdInput.setText(savedPwd);
        }
    }

    /**
     * 验证密码是否有效
     *
     * @param pwd
     * @return
     */
    private boolean isPwdValid(String pwd) {
        // Called with trimmed text, so a whitespace-only entry counts as empty here and shows the
        // tip.
        boolean isValid = !"".equals(pwd);
        if (!isValid) {
            PayModelUtils.showTip(context, "bdp_paycenter_tips_input_verify_pwd_null");
        }
        return isValid;
    }

    /**
     * Create the view of this dialog
     */
    @Override
    protected View createContentView(LayoutInflater inflater) {
        View v = inflater.inflate(ResourceHelper.getLayoutId(context,
                "bdp_paycenter_layout_dialog_verify_paypwd"), null);
        init(v);
        return v;
    }

    public void setListener(VerifyPwdListener listener) {
        this.listener = listener;
    }

    /**
     * 清除输入框的值
     */

    public void clearInput() {
        if (pwdInput != null) {
            pwdInput.setText("");
        }
    }

    /**
     * 显示忘记找回密码
     */

    public void showForgotPwd() {
        forgotPwdVisible = true;
        // Before createContentView only the flag is set; init reads it when building the view.
        if(forgotPwdText != null)
        {
            forgotPwdText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置账号名称
     */

    public void setAccountHint(String accountHint) {
        this.accountHint = accountHint;

        //pwdInput不为null，设置Hint
        if(pwdInput != null)
        {
            pwdInput.setHint(String.format(ResourceHelper.getString(context, "bdp_paycenter_hint_input_pay_pwd"), this.accountHint));
            pwdInput.setHintTextColor(ResourceHelper.getColor(context,"bdp_color_text_hint"));
        }
    }
}

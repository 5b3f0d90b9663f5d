/*
 * onCreateView inflates the form and wires three clicks to onClick. The listener, set through the
 * setter, does the network work, and its owner reports the code request back through
 * handleSendCodeCallback. The code button follows a small cycle: a click the listener accepts
 * disables it, a success answer shows the sent tip and starts the countdown, and a failure answer
 * re-enables it. The OK button checks only that code and password are non-empty before it hands
 * all three values to the listener.
 */
package com.baidu.platformsdk.account;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.platformsdk.account.util.CountdownHandler;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.PhoneNumberUtils;
import com.baidu.platformsdk.utils.ToastUtils;

/**
 * Links the account just logged in (QQ, WeChat, KK ...) to a Baidu account: the Baidu account's
 * phone or e-mail, the code sent there and a password. What the buttons do is the listener's; the
 * close button leaves the login without the link.
 */
public class NotBaiduAccountConvert2BaiduViewController extends ViewController implements View.OnClickListener
{
    public interface OnConvert2BaiduActionListener
    {
        /**
         * @return true when a code is on its way
         */
        boolean onGetVerifyCode(String account);

        boolean onConvert(String account, String code, String password);
    }

    private OnConvert2BaiduActionListener listener;
    private EditText edtAccount;
    private Button btnGetVerifycode;
    private TextView txtSentTip;
    private EditText edtVerifycode;
    private EditText edtPassword;
    private Button btnOk;
    private View imgClose;

    public NotBaiduAccountConvert2BaiduViewController(ViewControllerManager manager)
    {
        super(manager);
    }

    /**
     * Must be set before the code or OK button is clicked, because onClick calls the listener
     * without a null check.
     */
    public void setOnConvert2BaiduActionListener(OnConvert2BaiduActionListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected View onCreateView(Activity activity)
    {
        View view = LayoutInflater.from(activity).inflate(
                ResourceHelper.getLayoutId(activity, "bdp_view_controller_account_convert_baidu"), null);
        edtAccount = (EditText) view.findViewById(ResourceHelper.getId(activity, "edtAccount"));
        btnGetVerifycode = (Button) view.findViewById(ResourceHelper.getId(activity, "btnGetVerifycode"));
        txtSentTip = (TextView) view.findViewById(ResourceHelper.getId(activity, "txtSentTip"));
        edtVerifycode = (EditText) view.findViewById(ResourceHelper.getId(activity, "edtVerifycode"));
        edtPassword = (EditText) view.findViewById(ResourceHelper.getId(activity, "edtPassword"));
        btnOk = (Button) view.findViewById(ResourceHelper.getId(activity, "btnOk"));
        imgClose = view.findViewById(ResourceHelper.getId(activity, "imgClose"));
        imgClose.setOnClickListener(this);
        btnGetVerifycode.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v)
    {
        // The account is trimmed and read on every click, close included; whether it is empty or
        // well-formed is left to the listener.
        String account = edtAccount.getText().toString().trim();
        if (v == imgClose)
        {
            finishActivityFromController();
        }
        else if (v == btnGetVerifycode)
        {
            // A false return leaves the button enabled, so the user can correct the account and
            // retry.
            if (listener.onGetVerifyCode(account))
            {
                // Disabled at once so a second tap cannot send another request before the answer
                // arrives; handleSendCodeCallback re-enables it on failure.
                btnGetVerifycode.setEnabled(false);
            }
        }
        else if (v == btnOk)
        {
            String code = edtVerifycode.getText().toString();
            String password = edtPassword.getText().toString();
            // The code is checked before the password, so one click shows at most one toast;
            // neither value is trimmed.
            if (TextUtils.isEmpty(code))
            {
                ToastUtils.showToast(getContext(), ResourceHelper.getStringId(getContext(), "bdp_error_empty_verifycode"));
            }
            else if (TextUtils.isEmpty(password))
            {
                ToastUtils.showToast(getContext(), ResourceHelper.getStringId(getContext(), "bdp_error_empty_password"));
            }
            else
            {
                // The listener's boolean result is not used here.
                listener.onConvert(account, code, password);
            }
        }
    }

    /**
     * Result of the code request: 0 shows where the code went and locks the button for 60 seconds.
     */
    public void handleSendCodeCallback(int code, String msg, boolean isPhone, String account)
    {
        if (code == 0)
        {
            // A phone account is shown masked through PhoneNumberUtils, and an e-mail is shown as
            // typed; isPhone comes from the caller, not from this form.
            txtSentTip.setText(getContext().getString(
                    ResourceHelper.getStringId(getContext(), "bdp_account_visitor_bind_code_sent"),
                    isPhone ? PhoneNumberUtils.maskPhoneNumber(account) : account));
            txtSentTip.setVisibility(View.VISIBLE);
            // A new countdown handler is built for the button on each successful send.
            CountdownHandler.forCodeButton(btnGetVerifycode).start();
        }
        else
        {
            btnGetVerifycode.setEnabled(true);
            ToastUtils.showToast(getContext(), msg);
        }
    }
}

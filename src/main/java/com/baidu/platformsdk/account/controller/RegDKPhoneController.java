/*
 * Registration panel with a phone number and an SMS code: the get-code button requests a code of
 * kind SMS_TYPE_REGISTER and starts the countdown, and the register button sends the number and
 * code to registerByPhone. onClick runs one shared phone check for both buttons and then branches.
 * A successful registration closes the container with result 0 and the login string, the same
 * close the login panels make. The register answer is handled inline here rather than by
 * LoginResultCallback, so code 95 is shown only as text.
 */
package com.baidu.platformsdk.account.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.account.util.CountdownHandler;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ActionStatistics;
import com.baidu.platformsdk.utils.ToastUtils;

/**
 * Bridetra registration panel with a phone number and an SMS code; the new account is logged in.
 */
public class RegDKPhoneController implements View.OnClickListener
{
    /** SMS code kind of the Bridetra phone registration. */
    private static final String SMS_TYPE_REGISTER = "1";

    private final ViewController controller;
    private Context context;
    private View rootView;
    private EditText edtPhone;
    private EditText edtVerifycode;
    private Button btnGetVerifycode;
    private Button btnReg;
    private CountdownHandler<Button> handler;

    public RegDKPhoneController(ViewController controller, boolean fullscreen)
    {
        this.controller = controller;
        context = controller.getContext();
        rootView = LayoutInflater.from(context).inflate(
                ResourceHelper.getLayoutId(context, "bdp_controller_account_reg_dk_phone"), null);
        edtPhone = (EditText) rootView.findViewById(ResourceHelper.getId(context, "edtPhone"));
        edtVerifycode = (EditText) rootView.findViewById(ResourceHelper.getId(context, "edtVerifycode"));
        btnGetVerifycode = (Button) rootView.findViewById(ResourceHelper.getId(context, "btnGetVerifycode"));
        btnReg = (Button) rootView.findViewById(ResourceHelper.getId(context, "btnReg"));
        btnGetVerifycode.setOnClickListener(this);
        btnReg.setOnClickListener(this);
        // Created after the views are found, since it needs btnGetVerifycode.
        handler = CountdownHandler.forCodeButton(btnGetVerifycode);
    }

    public View getView()
    {
        return rootView;
    }

    @Override
    public void onClick(View v)
    {
        // The phone check runs for both buttons, so neither request is ever made with an empty
        // number.
        String phone = edtPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phone))
        {
            ToastUtils.showToast(context, ResourceHelper.getStringId(context, "bdp_error_empty_phone_no"));
            return;
        }
        if (v == btnGetVerifycode)
        {
            requestVerifyCode(phone);
            return;
        }
        // Any view reaching this point is btnReg, the only other view with this listener; only
        // this path needs the code.
        String code = edtVerifycode.getText().toString().trim();
        if (TextUtils.isEmpty(code))
        {
            ToastUtils.showToast(context, ResourceHelper.getStringId(context, "bdp_error_empty_verifycode"));
            return;
        }
        register(phone, code);
    }

    private void requestVerifyCode(String phone)
    {
        // Hidden again as the first step of the callback, whatever the result.
        controller.loadStatusShow(ResourceHelper.getStringId(context, "bdp_amazing_loading"));
        AccountActions.requestPhoneVerifyCode(context, phone, SMS_TYPE_REGISTER, new ICallback<Void>()
        {
            @Override
            public void onCallback(int resultCode, String resultDesc, Void data)
            {
                controller.loadStatusHide();
                if (resultCode == 0 || resultCode == 113)
                {
                    // 113: already sent, the count still runs
                    handler.start();
                }
                // Success shows no toast, only the countdown; every non-zero answer, 113 included,
                // shows the server's text.
                if (resultCode != 0)
                {
                    ToastUtils.showToast(context, resultDesc);
                }
            }
        });
    }

    private void register(String phone, String code)
    {
        controller.loadStatusShow(ResourceHelper.getStringId(context, "bdp_dialog_loading_account_create"));
        AccountActions.registerByPhone(context, phone, code, new ICallback<Object>()
        {
            @Override
            public void onCallback(int resultCode, String resultDesc, Object data)
            {
                controller.loadStatusHide();
                if (resultCode == 0)
                {
                    // Only the registration action is counted here, not login_success as in
                    // LoginResultCallback.
                    ActionStatistics.getInstance(context).onAction("register_duokuphone_success");
                    controller.getViewControllerManager().setFinishActivityCallbackResult(0,
                            context.getString(ResourceHelper.getStringId(context, "bdp_passport_login")), null);
                }
                else
                {
                    // Every failure code, 95 included, is shown as a plain toast.
                    ToastUtils.showToast(context, resultDesc);
                }
            }
        });
    }
}

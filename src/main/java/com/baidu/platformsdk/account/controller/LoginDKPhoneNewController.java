/*
 * Phone login panel with an SMS code: requestVerifyCode asks for a code of kind SMS_TYPE_LOGIN and
 * starts the countdown on the get-code button, and login sends the number with the typed code
 * through loginBySmsCode. Both requests show a loading status that their callbacks hide. The code
 * request handles its answer inline, while the login uses the shared LoginResultCallback. The
 * CountdownHandler is bound to the get-code button, so the code request's result drives that
 * button's countdown.
 */
package com.baidu.platformsdk.account.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.account.LoginBaiduViewNewControllerFt;
import com.baidu.platformsdk.account.util.CountdownHandler;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ActionStatistics;
import com.baidu.platformsdk.utils.ToastUtils;

/**
 * Bridetra phone login panel: the phone number gets an SMS code, and the number with that code
 * logs in.
 */
public class LoginDKPhoneNewController implements View.OnClickListener
{
    /** SMS code kind of the plain Bridetra phone login. */
    private static final String SMS_TYPE_LOGIN = "2";

    private final ViewController controller;
    private Context context;
    private View rootView;
    private EditText edtPhone;
    private EditText edtVerifycode;
    private Button btnGetVerifycode;
    private Button btnLogin;
    private TextView txtOtherLogin;
    /**
     * Built on btnGetVerifycode and started only from the code request's callback.
     */
    private CountdownHandler<Button> handler;

    public LoginDKPhoneNewController(ViewController controller, boolean fullscreen)
    {
        this.controller = controller;
        // initViews must run first, because the countdown handler below is built on
        // btnGetVerifycode, which stays null until the views are found.
        initViews();
        handler = CountdownHandler.forCodeButton(btnGetVerifycode);
    }

    private void initViews()
    {
        context = controller.getContext();
        rootView = LayoutInflater.from(context).inflate(
                ResourceHelper.getLayoutId(context, "bdp_controller_account_login_dk_phone"), null);
        edtPhone = (EditText) rootView.findViewById(ResourceHelper.getId(context, "edtPhone"));
        edtVerifycode = (EditText) rootView.findViewById(ResourceHelper.getId(context, "edtVerifycode"));
        btnGetVerifycode = (Button) rootView.findViewById(ResourceHelper.getId(context, "btnGetVerifycode"));
        btnLogin = (Button) rootView.findViewById(ResourceHelper.getId(context, "btnLogin"));
        txtOtherLogin = (TextView) rootView.findViewById(ResourceHelper.getId(context, "txtOtherLogin"));
        btnGetVerifycode.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        // Only the login hub has a third-party page to go back to.
        if (controller instanceof LoginBaiduViewNewControllerFt)
        {
            txtOtherLogin.setOnClickListener(this);
        }
        else
        {
            txtOtherLogin.setVisibility(View.GONE);
        }
    }

    public View getView()
    {
        return rootView;
    }

    @Override
    public void onClick(View v)
    {
        // Phone and code are trimmed, so a number typed with surrounding spaces is still accepted.
        // txtOtherLogin is wired only when the controller is a LoginBaiduViewNewControllerFt,
        // which keeps the cast in the last branch valid.
        if (v == btnGetVerifycode)
        {
            requestVerifyCode(edtPhone.getText().toString().trim());
        }
        else if (v == btnLogin)
        {
            login(edtPhone.getText().toString().trim(), edtVerifycode.getText().toString().trim());
        }
        else if (v == txtOtherLogin)
        {
            ((LoginBaiduViewNewControllerFt) controller).selectToThirdpartyLogin();
        }
    }

    private void requestVerifyCode(String phone)
    {
        // This check runs before the statistics call, so taps with an empty number are not counted
        // as sends.
        if (TextUtils.isEmpty(phone))
        {
            ToastUtils.showToast(context, ResourceHelper.getStringId(context, "bdp_error_empty_phone_no"));
            return;
        }
        ActionStatistics.getInstance(context).onAction("login_duokuphone_send");
        controller.loadStatusShow(ResourceHelper.getStringId(context, "bdp_amazing_loading"));
        AccountActions.requestPhoneVerifyCode(context, phone, SMS_TYPE_LOGIN, new ICallback<Void>()
        {
            @Override
            public void onCallback(int resultCode, String resultDesc, Void data)
            {
                // The loading status is hidden first, on every answer including failures.
                controller.loadStatusHide();
                // Result 0 starts the countdown and shows the fixed sent message; any code other
                // than 0 or 113 leaves the button as it is and shows the server's text.
                if (resultCode == 0)
                {
                    handler.start();
                    ToastUtils.showToast(context,
                            ResourceHelper.getStringId(context, "bdp_account_phonereg_sent_verifycode"));
                }
                else if (resultCode == 113)
                {
                    // already sent: the count still runs
                    handler.start();
                    ToastUtils.showToast(context, resultDesc);
                }
                else
                {
                    ToastUtils.showToast(context, resultDesc);
                }
            }
        });
    }

    private void login(String phone, String code)
    {
        // Both checks come before the loading status is shown, so failing either one needs no
        // hide.
        if (TextUtils.isEmpty(phone))
        {
            ToastUtils.showToast(context, ResourceHelper.getStringId(context, "bdp_error_empty_phone_no"));
            return;
        }
        if (TextUtils.isEmpty(code))
        {
            ToastUtils.showToast(context, ResourceHelper.getStringId(context, "bdp_error_empty_verifycode"));
            return;
        }
        controller.loadStatusShow(ResourceHelper.getStringId(context, "bdp_dialog_loading_login"));
        // The login does not require an earlier code request on this panel: whatever code is typed
        // is sent, and the answer decides. Success is counted as login_duokuphone_success.
        AccountActions.loginBySmsCode(context, phone, code,
                new LoginResultCallback(controller, "login_duokuphone_success"));
    }
}

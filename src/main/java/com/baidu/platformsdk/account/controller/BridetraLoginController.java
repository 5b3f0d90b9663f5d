/*
 * Bridetra login panel: the constructor inflates the layout and wires the buttons, onClick routes
 * the taps, and login checks both fields before passing them to AccountActions with a shared
 * LoginResultCallback. That callback hides the loading status shown here and reports the outcome,
 * so after a request the panel stays in a loading state until the answer arrives.
 */
package com.baidu.platformsdk.account.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.platformsdk.account.LoginBaiduViewNewControllerFt;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ToastUtils;

/**
 * Bridetra account login panel: account name and password.
 */
public class BridetraLoginController implements View.OnClickListener
{
    private final ViewController controller;
    private Context context;
    private View rootView;
    private EditText edtAccount;
    private EditText edtPassword;
    private Button btnLogin;
    private TextView txtOtherLogin;

    public BridetraLoginController(ViewController controller, boolean fullscreen)
    {
        this.controller = controller;
        context = controller.getContext();
        rootView = LayoutInflater.from(context).inflate(
                ResourceHelper.getLayoutId(context, "bdp_controller_account_login_bridetra"), null);
        edtAccount = (EditText) rootView.findViewById(ResourceHelper.getId(context, "edtAccount"));
        edtPassword = (EditText) rootView.findViewById(ResourceHelper.getId(context, "edtPassword"));
        btnLogin = (Button) rootView.findViewById(ResourceHelper.getId(context, "btnLogin"));
        txtOtherLogin = (TextView) rootView.findViewById(ResourceHelper.getId(context, "txtOtherLogin"));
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
        // txtOtherLogin only gets this listener when the controller is a
        // LoginBaiduViewNewControllerFt, so the cast in the second branch always holds.
        if (v == btnLogin)
        {
            // The account is trimmed but the password is passed as typed, so any leading or
            // trailing spaces stay part of it.
            login(edtAccount.getText().toString().trim(), edtPassword.getText().toString());
        }
        else if (v == txtOtherLogin)
        {
            ((LoginBaiduViewNewControllerFt) controller).selectToThirdpartyLogin();
        }
    }

    private void login(String account, String password)
    {
        // Empty input stops here with a toast before any loading status is shown, so these early
        // returns have nothing to hide.
        if (TextUtils.isEmpty(account))
        {
            ToastUtils.showToast(context, ResourceHelper.getStringId(context, "bdp_error_empty_account"));
            return;
        }
        if (TextUtils.isEmpty(password))
        {
            ToastUtils.showToast(context, ResourceHelper.getStringId(context, "bdp_error_empty_password"));
            return;
        }
        // The keyboard is hidden and the loading status shown before the request;
        // LoginResultCallback hides the status again whatever the answer.
        controller.getViewControllerManager().hideSoftInput();
        controller.loadStatusShow(ResourceHelper.getStringId(context, "bdp_dialog_loading_login"));
        // On success the callback counts login_bridetra_success plus login_success and closes the
        // container with result 0; code 95 brings the forbidden-account notice.
        AccountActions.loginByBridetraAccount(context, account, password,
                new LoginResultCallback(controller, "login_bridetra_success"));
    }
}

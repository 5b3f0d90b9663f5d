/*
 * Not a ViewController itself: it builds a panel view for a host controller and borrows that
 * controller's context, loading indicator and ViewControllerManager. onClick checks the fields,
 * hides the keyboard, shows the loading state and calls AccountActions.registerByUsername. The
 * callback hides the loading state, then either records success as the container's result or shows
 * the server's message.
 */
package com.baidu.platformsdk.account;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ActionStatistics;
import com.baidu.platformsdk.utils.ToastUtils;

/**
 * Bridetra registration panel with a user name and a password; the new account is logged in.
 */
public class RegisterBridetraByUsernameViewController implements View.OnClickListener
{
    /**
     * The host controller supplies the context, the loading status and the manager whose result
     * the container delivers.
     */
    private final ViewController controller;
    private Context context;
    private View rootView;
    private EditText edtUserName;
    private EditText edtPassword;
    private Button btnRegister;

    public RegisterBridetraByUsernameViewController(ViewController controller, boolean fullscreen)
    {
        this.controller = controller;
        context = controller.getContext();
        rootView = LayoutInflater.from(context).inflate(
                ResourceHelper.getLayoutId(context, "bdp_controller_account_reg_bridetra_username"), null);
        edtUserName = (EditText) rootView.findViewById(ResourceHelper.getId(context, "edtUserName"));
        edtPassword = (EditText) rootView.findViewById(ResourceHelper.getId(context, "edtPassword"));
        btnRegister = (Button) rootView.findViewById(ResourceHelper.getId(context, "btnRegister"));
        btnRegister.setOnClickListener(this);
    }

    public View getView()
    {
        return rootView;
    }

    @Override
    public void onClick(View v)
    {
        // The user name is trimmed but the password is taken as typed, so spaces in a password
        // count.
        String userName = edtUserName.getText().toString().trim();
        String password = edtPassword.getText().toString();
        if (TextUtils.isEmpty(userName))
        {
            ToastUtils.showToast(context, ResourceHelper.getStringId(context, "bdp_error_empty_account"));
            return;
        }
        if (TextUtils.isEmpty(password))
        {
            ToastUtils.showToast(context, ResourceHelper.getStringId(context, "bdp_error_empty_password"));
            return;
        }
        controller.getViewControllerManager().hideSoftInput();
        controller.loadStatusShow(ResourceHelper.getStringId(context, "bdp_dialog_loading_account_create"));
        AccountActions.registerByUsername(context, userName, password, new ICallback<Object>()
        {
            @Override
            public void onCallback(int resultCode, String resultDesc, Object data)
            {
                // The loading state is hidden before the branch, so it closes on success and on
                // failure alike.
                controller.loadStatusHide();
                if (resultCode == 0)
                {
                    ActionStatistics.getInstance(context).onAction("register_success");
                    // ContainerActivity passes result 0, with the login text as description, to
                    // its caller's ICallback when it finishes, so the caller of the container sees
                    // success.
                    controller.getViewControllerManager().setFinishActivityCallbackResult(0,
                            context.getString(ResourceHelper.getStringId(context, "bdp_passport_login")), null);
                }
                else
                {
                    // On failure the panel stays open with the fields as entered, so the user can
                    // change them and retry.
                    ToastUtils.showToast(context, resultDesc);
                }
            }
        });
    }
}

/*
 * Builds a name-and-password form inside a host ViewController and runs a guest upgrade when the
 * button is pressed. The host supplies the context and the loading indicator, and getView hands
 * out the inflated form. The server call sits in the overridable upgrade method, so a subclass
 * reuses the form, its checks and its loading handling and changes only the request.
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
import com.baidu.platformsdk.utils.ToastUtils;

/**
 * Guest upgrade page: the name and password of an existing Bridetra account. The result goes to
 * the upgrade listener (80011: that account is another one, the listener offers to log it in).
 */
public class UpgradeByBridetraAccountViewController implements View.OnClickListener
{
    /**
     * These fields are protected so that a subclass can change the hint and button text after this
     * constructor has inflated the layout.
     */
    protected ViewController vc;
    protected Context mContext;
    protected UpgradeResultListener upgradeCallback;
    protected View rootView;
    protected EditText edtAccount;
    protected EditText edtPassword;
    protected Button btnOk;

    public UpgradeByBridetraAccountViewController(ViewController vc, boolean isBaiduChannel,
            UpgradeResultListener upgradeCallback)
    {
        this.vc = vc;
        this.mContext = vc.getContext();
        this.upgradeCallback = upgradeCallback;
        rootView = LayoutInflater.from(mContext).inflate(
                ResourceHelper.getLayoutId(mContext, "bdp_view_controller_account_visitor_bind_dk_account"), null);
        edtAccount = (EditText) rootView.findViewById(ResourceHelper.getId(mContext, "edtAccount"));
        edtPassword = (EditText) rootView.findViewById(ResourceHelper.getId(mContext, "edtPassword"));
        btnOk = (Button) rootView.findViewById(ResourceHelper.getId(mContext, "btnOk"));
        btnOk.setOnClickListener(this);
    }

    public View getView()
    {
        return rootView;
    }

    @Override
    public void onClick(View v)
    {
        // The name is trimmed but the password is kept as typed, so spaces in a password count.
        // Each empty field stops the click with a toast, and no request is sent.
        String name = edtAccount.getText().toString().trim();
        String password = edtPassword.getText().toString();
        if (TextUtils.isEmpty(name))
        {
            ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext, "bdp_error_empty_account"));
            return;
        }
        if (TextUtils.isEmpty(password))
        {
            ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext, "bdp_error_empty_password"));
            return;
        }
        // The indicator shown here is hidden in the callback for every result code. It is hidden
        // before the result is passed on, so the listener sees the page without it.
        vc.loadStatusShow(ResourceHelper.getStringId(mContext, "bdp_dialog_loading_upgrading"));
        upgrade(name, password, new ICallback<Object>()
        {
            @Override
            public void onCallback(int resultCode, String resultDesc, Object data)
            {
                vc.loadStatusHide();
                upgradeCallback.onCallback(resultCode, resultDesc, data);
            }
        });
    }

    protected void upgrade(String name, String password, ICallback<Object> callback)
    {
        AccountActions.upgradeGuestByBridetraAccount(mContext, name, password, callback);
    }
}

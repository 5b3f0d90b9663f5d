/*
 * Baidu login panel: the main button opens the passport web login and passes this object as the
 * listener for its result, and onCallback then turns the passport session into a platform login
 * through loginByBduss. The four icons for other login kinds only forward their taps to an
 * OnOtherLoginClickedListener set from outside, so the owner decides which panel comes next.
 * showOtherLogin only shows or hides the icon row.
 */
package com.baidu.platformsdk.account.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.platformsdk.SapiWebActivityNew;
import com.baidu.platformsdk.account.SapiLoginResultListener;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ActionStatistics;
import com.baidu.platformsdk.utils.ToastUtils;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;

/**
 * Baidu account login panel: the button opens the passport login page, whose session then logs
 * in to the platform. Below it, optional icons for the other login kinds.
 */
public class LoginBaiduNewController implements View.OnClickListener, SapiLoginResultListener
{
    /**
     * Implemented by the panel's owner; each method answers one icon tap and is called only after
     * a listener has been set.
     */
    public interface OnOtherLoginClickedListener
    {
        void onBDLoginClicked();

        void onPhoneLoginClicked();

        void onDKLoginClicked();

        void on91LoginClicked();
    }

    private final ViewController controller;
    private Context context;
    private View rootView;
    private Button btnLogin;
    private LinearLayout llOtherLogin;
    private ImageView imgBdLogin;
    private ImageView imgPhoneLogin;
    private ImageView imgDkLogin;
    private ImageView img91Login;
    /**
     * Stays null until setOnOtherLoginClickedListener is called; icon taps are dropped while it is
     * null.
     */
    private OnOtherLoginClickedListener otherLoginClickedListener;

    /**
     * @param showOtherLogin whether the icons of the other login kinds are shown
     */
    public LoginBaiduNewController(ViewController controller, boolean showOtherLogin)
    {
        this.controller = controller;
        context = controller.getContext();
        rootView = LayoutInflater.from(context).inflate(
                ResourceHelper.getLayoutId(context, "bdp_controller_account_login_baidu_new"), null);
        btnLogin = (Button) rootView.findViewById(ResourceHelper.getId(context, "btnLogin"));
        llOtherLogin = (LinearLayout) rootView.findViewById(ResourceHelper.getId(context, "ll_other_login"));
        imgBdLogin = (ImageView) rootView.findViewById(ResourceHelper.getId(context, "img_bd_Login"));
        imgPhoneLogin = (ImageView) rootView.findViewById(ResourceHelper.getId(context, "img_phone_Login"));
        imgDkLogin = (ImageView) rootView.findViewById(ResourceHelper.getId(context, "img_dk_Login"));
        img91Login = (ImageView) rootView.findViewById(ResourceHelper.getId(context, "img_91_Login"));
        // The icons keep their click listeners when the row is hidden; hiding the row alone keeps
        // them out of reach.
        llOtherLogin.setVisibility(showOtherLogin ? View.VISIBLE : View.GONE);
        btnLogin.setOnClickListener(this);
        imgBdLogin.setOnClickListener(this);
        imgPhoneLogin.setOnClickListener(this);
        imgDkLogin.setOnClickListener(this);
        img91Login.setOnClickListener(this);
    }

    public View getView()
    {
        return rootView;
    }

    public void setOnOtherLoginClickedListener(OnOtherLoginClickedListener listener)
    {
        this.otherLoginClickedListener = listener;
    }

    @Override
    public void onClick(View v)
    {
        // The main button works without any listener; only the icon taps below need
        // otherLoginClickedListener.
        if (v == btnLogin)
        {
            ActionStatistics.getInstance(context).onAction("login_baidu_click");
            // Passing this as the result listener routes the page's outcome into onCallback below.
            SapiWebActivityNew.show(controller.getActivity(), 6, this);
        }
        else if (otherLoginClickedListener != null)
        {
            if (v == imgBdLogin)
            {
                otherLoginClickedListener.onBDLoginClicked();
            }
            else if (v == imgPhoneLogin)
            {
                otherLoginClickedListener.onPhoneLoginClicked();
            }
            else if (v == imgDkLogin)
            {
                otherLoginClickedListener.onDKLoginClicked();
            }
            else if (v == img91Login)
            {
                otherLoginClickedListener.on91LoginClicked();
            }
        }
    }

    /**
     * Result of the passport login page; on success its session logs in to the platform.
     */
    @Override
    public void onCallback(int resultCode, String resultDesc, Object data)
    {
        // A non-zero result shows the page's own text, or a generic login-failure string when it
        // gives none; no loading status was shown, so there is nothing to hide.
        if (resultCode != 0)
        {
            if (resultDesc == null)
            {
                resultDesc = context.getString(ResourceHelper.getStringId(context, "bdp_error_fail_login"));
            }
            ToastUtils.showToast(context, resultDesc);
            return;
        }
        // The loading status shown here is hidden by LoginResultCallback when the platform login
        // answers.
        controller.loadStatusShow(ResourceHelper.getStringId(context, "bdp_dialog_loading_login"));
        // Reads the session the passport page has just set up; its user name and bduss are the
        // credentials passed to loginByBduss.
        SapiAccount session = SapiAccountManager.getInstance().getSession();
        // On success this counts login_baidu_success plus login_success and then closes the
        // container with result 0; code 95 brings the forbidden-account notice.
        AccountActions.loginByBduss(context, session.username, session.bduss,
                new LoginResultCallback(controller, "login_baidu_success"));
    }
}

/*
 * Builds the login choice view with an account-login and a guest-login button and forwards the
 * account click to the registered OnLoginSelectListener. setOnLoginSelectListener has to be called
 * before the user can tap the account button, because the click handler calls the listener without
 * a null check.
 */
package com.baidu.platformsdk.account.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.account.BDPlatformPassport;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewController;

public class LoginSelectController implements View.OnTouchListener {

    private ViewController controller;
    private LinearLayout userLoginButton;
    private View rootView;
    private OnLoginSelectListener loginSelectListener;
    private LinearLayout guestLoginButton;
    private boolean guestEnabled;

    public LoginSelectController(ViewController controller, boolean guestEnabled) {
        this.controller = controller;
        this.guestEnabled = guestEnabled;
        initViews();
    }

    private void initViews() {
        Context context = controller.getContext();
        rootView = LayoutInflater.from(context).inflate(
                ResourceHelper.getLayoutId(context, "bdp_controller_account_login_select"), null);
        userLoginButton = (LinearLayout) rootView.findViewById(ResourceHelper.getId(context,
                "btnUserLogin"));
        guestLoginButton = (LinearLayout) rootView.findViewById(ResourceHelper.getId(context,
                "btnGuestLogin"));
        bindListeners();
    }

    private void bindListeners() {
        // onTouch returns false, so the touch is not consumed and the click listener below still
        // fires.
        userLoginButton.setOnTouchListener(this);
        userLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginSelectListener.onAccountLoginClicked();
            }
        });
        guestLoginButton.setOnClickListener(new View.OnClickListener() {
            // The guest click has an empty body, so tapping it does nothing and
            // onGuestLoginClicked is not called.
            @Override
            public void onClick(View v) {
            }
        });
    }

    // 自动登录
    private void autoLogin(BDPlatformPassport acc) {
        // Records tag 7, shows the login loading text and asks the platform to log in with the
        // account's exact name and auto-login token. The callback only hides the loading
        // indicator, whatever the result code.
        TagRecorder.onTag(controller.getActivity(), TagIds.getTag(7));
        controller.loadStatusShow(ResourceHelper.getStringId(controller.getContext(), "bdp_dialog_loading_login"));
        AccountActions.autoLogin(controller.getContext(), acc.getAccurateAccountName(),
                acc.getAutoLoginToken(), new ICallback<Object>() {

                    @Override
                    public void onCallback(int resultCode, String message, Object obj) {
                        controller.loadStatusHide();
                    }

                });
    }

    public View getView() {
        // The view is inflated in the constructor, so this normally returns it unchanged.
        if (rootView == null) {
            initViews();
        }
        return rootView;
    }

    /**
     * 设置登录按钮点击监听
     */
    public void setOnLoginSelectListener(OnLoginSelectListener listener) {
        this.loginSelectListener = listener;
    }

    /**
     * 登录选择监听器
     */
    public interface OnLoginSelectListener {
        void onAccountLoginClicked();

        void onGuestLoginClicked();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}

/*
 * Drives the phone-number login page: it inflates the layout, wires text watchers and clicks, and
 * requests an SMS code through SapiAccountManager's account service, showing a picture captcha
 * when the service asks for one. A tap on the get-code button goes through the internal
 * ActionListener to sendVerifyCode. Its callbacks start or stop the ResetVerifyCodeGettingHandler
 * countdown, which relabels verifyCodeButton. The register button instead opens SapiWebActivityNew
 * with this object as its SapiLoginResultListener. A zero result there, or a successful
 * loginByPhone, leads to loginWithBduss, which trades the service's bduss session for a platform
 * login and sets the finishing result on the view controller manager.
 */
package com.baidu.platformsdk.account.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.SapiWebActivityNew;
import com.baidu.platformsdk.account.SapiLoginResultListener;
import com.baidu.platformsdk.account.util.AccountForbiddenProcessor;
import com.baidu.platformsdk.account.util.CountdownHandler;
import com.baidu.platformsdk.account.util.ForbiddenCallback;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.utils.ActionStatistics;
import com.baidu.platformsdk.utils.LogUtils;
import com.baidu.platformsdk.utils.ToastUtils;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.callback.DynamicPwdLoginCallback;
import com.baidu.sapi2.callback.GetDynamicPwdCallback;
import com.baidu.sapi2.callback.SapiCallback;
import com.baidu.sapi2.result.DynamicPwdLoginResult;
import com.baidu.sapi2.result.GetCaptchaResult;
import com.baidu.sapi2.result.GetDynamicPwdResult;

public class LoginPhoneController implements View.OnClickListener, SapiLoginResultListener {

    /**
     * Callbacks for the page's actions. Only the private instance built in the constructor is
     * used, and only its actionVerifycode does any work.
     */
    public interface ActionListener {
        void actionVerifycode(String phone, String captcha);

        void actionValid(String phone, String verifyCode);

        void actionClose();
    }

    private EditText phoneEdit;
    private ImageView phoneDelButton;
    private EditText verifyCodeEdit;
    private ImageView verifyCodeDelButton;
    /**
     * The countdown handler writes its text through this field.
     */
    private Button verifyCodeButton;
    private Button regButton;
    private LinearLayout captchaLayout;// 验证码所在的整个横向布局，包括图片和按钮等
    private EditText captchaEdit;// 验证码输入框
    private ImageView captchaDelButton;
    private ImageView captchaImage;// 验证码图
    private ImageView captchaLoading;
    private ImageView changeCaptchaButton;//更换验证码
    private View rootView;

    /**
     * Countdown bound to the view controller; it rewrites verifyCodeButton's label while an SMS
     * code is pending.
     */
    private ResetVerifyCodeGettingHandler verifyCodeHandler;

    private ViewController controller;
    private Context context;

    private ActionListener actionListener;

    public LoginPhoneController(ViewController controller, boolean fullscreen) {
        this.controller = controller;
        // initViews runs first because it sets context and rootView, which the listeners bound
        // inside it and every later callback read.
        initViews();
        verifyCodeHandler = new ResetVerifyCodeGettingHandler(controller);
        // Get-code clicks arrive here with the phone and captcha text and go straight to
        // sendVerifyCode; the close and valid actions have empty bodies.
        actionListener = new ActionListener() {

            @Override
            public void actionVerifycode(String phone, String captcha) {
                sendVerifyCode(phone, captcha);
            }

            @Override
            public void actionClose() {
            }

            @Override
            public void actionValid(String phone, String verifyCode) {

            }


        };
    }

    private void initViews() {
        // context must be set before inflation, since every ResourceHelper lookup below resolves
        // layout and view ids by name through it.
        context = controller.getContext();
        rootView = LayoutInflater.from(context).inflate(ResourceHelper
                .getLayoutId(context, "bdp_view_controller_account_phonelogin_new"), null);
        phoneEdit = (EditText) rootView.findViewById(ResourceHelper.getId(context, "edtPhone"));
        phoneDelButton = (ImageView) rootView
                .findViewById(ResourceHelper.getId(context, "imgPhoneDel"));
        verifyCodeEdit = (EditText) rootView
                .findViewById(ResourceHelper.getId(context, "edtVerifycode"));
        verifyCodeDelButton = (ImageView) rootView.findViewById(ResourceHelper
                .getId(context, "imgVerifycodeDel"));
        verifyCodeButton = (Button) rootView.findViewById(ResourceHelper
                .getId(context, "btnGetVerifycode"));
        regButton = (Button) rootView.findViewById(ResourceHelper
                .getId(context, "btnReg"));

        captchaLayout = (LinearLayout) rootView.findViewById(ResourceHelper
                .getId(context, "linCaptcha"));
        captchaEdit = (EditText) rootView.findViewById(ResourceHelper
                .getId(context, "edtCaptcha"));
        captchaDelButton = (ImageView) rootView.findViewById(ResourceHelper
                .getId(context, "imgCaptchaDel"));
        captchaImage = (ImageView) rootView.findViewById(ResourceHelper
                .getId(context, "imgCaptcha"));
        captchaLoading = (ImageView) rootView.findViewById(ResourceHelper
                .getId(context, "imgCaptchaLoading"));
        changeCaptchaButton = (ImageView) rootView.findViewById(ResourceHelper
                .getId(context, "imgChangeCaptcha"));
        // Listeners are bound only after every view is found, because the watchers and click
        // handling touch the captcha and button fields.
        bindListeners();

    }

    private void bindListeners() {
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The delete icon shows only while the field has focus and holds text. The tag is
                // recorded when the icon goes from invisible to visible, not on every keystroke.
                if (phoneEdit.isFocused() && s.length() > 0) {
                    if (phoneDelButton.getVisibility() == View.INVISIBLE) {
                        TagRecorder.onTag(context, TagIds.getTag(77));
                    }

                    phoneDelButton.setVisibility(View.VISIBLE);
                } else {
                    phoneDelButton.setVisibility(View.INVISIBLE);
                }
                refreshRegButton();
            }

        });
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Focus changes apply the same rule, so the icon hides when the user leaves the
                // field even though the text stays.
                if (hasFocus && phoneEdit.getText().length() > 0) {
                    phoneDelButton.setVisibility(View.VISIBLE);
                } else {
                    phoneDelButton.setVisibility(View.INVISIBLE);
                }
            }

        });
        verifyCodeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the phone field, but with no tag, and the icon is set GONE rather
                // than INVISIBLE, so it gives up its layout space.
                if (verifyCodeEdit.isFocused() && s.length() > 0) {
                    verifyCodeDelButton.setVisibility(View.VISIBLE);
                } else {
                    verifyCodeDelButton.setVisibility(View.GONE);
                }
                refreshRegButton();
            }

        });
        verifyCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && verifyCodeEdit.getText().length() > 0) {
                    verifyCodeDelButton.setVisibility(View.VISIBLE);
                } else {
                    verifyCodeDelButton.setVisibility(View.GONE);
                }
            }
        });

        // Every clickable view routes to this object's onClick, which tells them apart by
        // identity.
        phoneDelButton.setOnClickListener(this);
        verifyCodeDelButton.setOnClickListener(this);


        verifyCodeButton.setOnClickListener(this);
        regButton.setOnClickListener(this);
        verifyCodeDelButton.setOnClickListener(this);

        verifyCodeButton.setOnClickListener(this);
        captchaDelButton.setOnClickListener(this);

        changeCaptchaButton.setOnClickListener(this);
        refreshRegButton();

    }

    @Override
    public void onCallback(int resultCode, String message, Object obj) {

        if (resultCode == 0) {
            // Result 0 from the web login page leads straight to the bduss login, with an empty
            // account name.
            loginWithBduss("");

        } else {
            LogUtils.logDebug("BaiduPlatformSDK", "pass login fail");
            // A failure without a message falls back to the bdp_error_fail_login string from the
            // activity's resources.
            if (message == null) {

                message = controller.getActivity().
                        getString(ResourceHelper
                                .getStringId(controller.getActivity(), "bdp_error_fail_login"));
            }
            ToastUtils.showToast(controller.getContext(), message);
        }
    }

    // the reg button is always enabled
    private void refreshRegButton() {
        // Called from both text watchers and at the end of bindListeners, so enablement never
        // depends on what the phone and code fields hold.
        regButton.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // The first branch that matches wins, so the later verifyCodeDelButton branch is never
        // reached; the later verifyCodeButton branch runs only for a shown, empty captcha.
        if (v == phoneDelButton) {
            // Clearing the text fires the watcher, which sees length 0, hides this icon again and
            // refreshes the register button.
            phoneEdit.setText("");

        } else if (v == verifyCodeDelButton) {
            verifyCodeEdit.setText("");

        } else if (v == verifyCodeButton
                && (captchaLayout.getVisibility() != View.VISIBLE || !TextUtils.isEmpty(captchaEdit.getEditableText()))) {
            // The captcha text is passed as the second argument.
            actionListener.actionVerifycode(phoneEdit.getEditableText().toString(),
                    captchaEdit.getEditableText().toString());
        } else if (v == regButton) {
            //登录百度账号点击
            ActionStatistics.getInstance(controller.getActivity()).onAction("login_baiduphone_click");
            // Opens the web login page with this object as its listener, so the outcome comes back
            // through onCallback above.
            SapiWebActivityNew.show(controller.getActivity(), 6, this);
        } else if (v == verifyCodeDelButton) {
            verifyCodeEdit.setText("");
        } else if (v == verifyCodeButton) {
            // Only a shown captcha with empty input reaches this branch, so the toast always fires
            // and no code is requested.
            if (captchaLayout.getVisibility() == View.VISIBLE && TextUtils.isEmpty(captchaEdit.getEditableText())) {
                ToastUtils.showToast(context, ResourceHelper
                        .getStringId(context, "bdp_account_phonereg_valid_empty_captcha"));
                return;
            }

        } else if (v == captchaDelButton) {
            captchaEdit.setText("");

        } else if (v == changeCaptchaButton) {
            // Asks for a new captcha image; nothing is requested if the service has no captcha
            // key.
            refreshCaptcha();
        }
    }

    public View getView() {
        // rootView is inflated in the constructor, so this normally returns that view; inflating
        // again would rebuild and rebind every view field.
        if (rootView == null) {
            initViews();
        }
        return rootView;
    }


    private void sendVerifyCode(String phone, String captcha) {
        // An empty phone number stops here with a toast, and no request or countdown starts.
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showToast(context, ResourceHelper
                    .getStringId(context, "bdp_error_empty_phone_no"));
            return;
        }
        //短信验证码登录发送
        ActionStatistics.getInstance(controller.getActivity()).onAction("login_baiduphone_send");
        // The request carries the phone and the captcha text. hideCaptcha clears that field, so a
        // code sent after a successful request carries no stale captcha.
        SapiAccountManager.getInstance().getAccountService().getDynamicPwd(new GetDynamicPwdCallback() {
            @Override
            public void onSuccess(GetDynamicPwdResult result) {
                ToastUtils.showToast(context, ResourceHelper
                        .getStringId(context, "bdp_account_phonereg_sent_verifycode"));
                // Once a code is sent, the captcha row is hidden and its text cleared.
                hideCaptcha();
            }

            @Override
            public void onStart() {
                // The countdown starts as soon as the request begins, restarting if one is already
                // running, and disables the button.
                startCountdown();
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onFailure(GetDynamicPwdResult result) {
                if (null != result) {
                    // Result code 6 also brings up the captcha. A null result skips the log and
                    // the toast, but the countdown is still stopped.
                    if (result.getResultCode() == 6) {
                        showCaptcha();
                    }
                    LogUtils.error("BaiduPlatformSDK", "pass send valid verifycode failed. result: "
                            + result.getResultCode() + ", " + result.getResultMsg());
                    ToastUtils.showToast(context, result.getResultMsg());
                }
                stopCountdown();
            }

            @Override
            public void onCaptchaRequired(GetDynamicPwdResult result) {
                // The service wants a captcha: show it with a fresh image and end the countdown.
                showCaptcha();
                stopCountdown();
            }
        }, phone, captcha);
    }

    private void loginByPhone(String phone, String verifyCode) {
        // Both the phone number and the SMS code must be non-empty; either one missing shows its
        // own toast and sends nothing.
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showToast(context, ResourceHelper
                    .getStringId(context, "bdp_error_empty_phone_no"));
            return;
        }
        if (TextUtils.isEmpty(verifyCode)) {
            ToastUtils.showToast(context, ResourceHelper
                    .getStringId(context, "bdp_error_empty_verifycode"));
            return;
        }
        DynamicPwdLoginCallback callback = new DynamicPwdLoginCallback() {
            @Override
            public void onSuccess(DynamicPwdLoginResult result) {
                // The phone number becomes the account name for the platform login.
                loginWithBduss(phone);
            }

            @Override
            public void onStart() {
                // This loading indicator covers only the SMS login request; loginWithBduss then
                // shows its own with a different text.
                controller.loadStatusShow(null);
            }

            @Override
            public void onFinish() {
                controller.loadStatusHide();
            }

            @Override
            public void onFailure(DynamicPwdLoginResult result) {
                LogUtils.error("BaiduPlatformSDK", "pass sms login failed. result: " + result.getResultCode()
                        + ", " + result.getResultMsg());
                ToastUtils.showToast(context, result.getResultMsg());
            }
        };
        SapiAccountManager.getInstance().getAccountService().dynamicPwdLogin(callback, phone, verifyCode);
    }


    private void loginWithBduss(final String account) {
        // The loading text stays up until the platform callback below hides it.
        controller.loadStatusShow(ResourceHelper.getStringId(context, "bdp_dialog_loading_account_created_login"));
        // bduss is read from the sapi account session at call time and handed to the platform
        // together with the account name.
        String bduss = SapiAccountManager.getInstance().getSession("bduss");
        //百度账号手机号登录
        AccountActions.loginByBduss(context, account, bduss, new ICallback<Object>() {

            @Override
            public void onCallback(int resultCode, String message, Object obj) {
                controller.loadStatusHide();
                // 0 records the phone-login and the general success actions, then finishes. 95
                // goes to AccountForbiddenProcessor with an empty callback. Any other code is
                // shown as a toast.
                if (resultCode == 0) {
                    ActionStatistics.getInstance(controller.getActivity()).onAction("login_baiduphone_success");
                    //登录成功
                    ActionStatistics.getInstance(controller.getActivity()).onAction("login_success");
                    finishWithLoginResult();
                } else if (resultCode == 95) {
                    AccountForbiddenProcessor.process(controller.getContext(), message, new ForbiddenCallback() {

                        @Override
                        public void onCallback() {

                        }
                    });
                } else {
                    ToastUtils.showToast(context, message);
                }
            }
        });

    }

    public void startCountdown() {
        // Stopping a running countdown first makes a repeated request restart it from the
        // beginning.
        if (verifyCodeHandler.isRunning()) {
            verifyCodeHandler.stop();
        }
        verifyCodeHandler.start();
    }

    public void stopCountdown() {
        // Does nothing when no countdown is running.
        if (verifyCodeHandler.isRunning()) {
            verifyCodeHandler.stop();
        }
    }

    // 隐藏验证码相关view
    public void hideCaptcha() {
        captchaLayout.setVisibility(View.GONE);
        // Clearing matters because get-code clicks pass captchaEdit's text even while the row is
        // hidden.
        captchaEdit.setText("");
    }

    // 显示验证码view，并获取重新获取验证码图
    public void showCaptcha() {
        captchaLayout.setVisibility(View.VISIBLE);
        // Focus moves to the captcha field, then refreshCaptcha loads an image for the current
        // captcha key.
        captchaEdit.requestFocus();
        refreshCaptcha();
    }

    private void refreshCaptcha() {
        // 获取图形验证码
        if (!TextUtils.isEmpty(SapiAccountManager.getInstance().getAccountService().getCaptchaKey())) {
            SapiAccountManager.getInstance().getAccountService().getCaptcha(new SapiCallback<GetCaptchaResult>() {
                @Override
                public void onSuccess(GetCaptchaResult result) {
                    LogUtils.logDebug("BaiduPlatformSDK", "pass getCaptcha success");
                    // The response bytes are decoded into a bitmap. A failure only logs, leaving
                    // the previous image in place.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(result.captchaImage, 0, result.captchaImage.length);
                    captchaImage.setImageBitmap(bitmap);
                }

                @Override
                public void onFailure(GetCaptchaResult result) {
                    LogUtils.logDebug("BaiduPlatformSDK", "pass getCaptcha fail");
                }

                @Override
                public void onStart() {
                    // Earlier input is cleared because it belonged to the image being replaced.
                    captchaEdit.setText("");
                    setCaptchaLoading(true);
                }

                @Override
                public void onFinish() {
                    setCaptchaLoading(false);
                }
            });
        }
    }

    private void setCaptchaLoading(boolean loading) {
        // The captcha image and the spinner swap visibility. captchaLoading's background must be
        // an AnimationDrawable, or the cast throws ClassCastException.
        if (loading) {
            captchaImage.setVisibility(View.INVISIBLE);
            captchaLoading.setVisibility(View.VISIBLE);
            ((AnimationDrawable) captchaLoading.getBackground()).start();
        } else {
            captchaImage.setVisibility(View.VISIBLE);
            captchaLoading.setVisibility(View.INVISIBLE);
            ((AnimationDrawable) captchaLoading.getBackground()).stop();
        }
    }

    private void finishWithLoginResult() {
        // The result is attached to the manager's activity with code 0, the bdp_passport_login
        // string and no extra data.
        Context context = controller.getViewControllerManager().getActivity();
        controller.getViewControllerManager().setFinishActivityCallbackResult(
                0,
                context.getString(ResourceHelper.getStringId(context, "bdp_passport_login")), null);
    }

    /**
     * Countdown that labels verifyCodeButton: its start, each tick and its stop map to the
     * getting, counting and reget states.
     */
    private class ResetVerifyCodeGettingHandler extends CountdownHandler<ViewController> {

        public ResetVerifyCodeGettingHandler(ViewController viewController) {
            super(viewController);
        }

        @Override
        protected void onStart(ViewController viewController) {
            showGettingState(viewController);
        }

        @Override
        protected void onProcess(ViewController viewController, int count) {
            updateCountdown(viewController, count);
        }

        @Override
        protected void onStop(ViewController viewController) {
            showRegetState(viewController);
        }

        protected void showGettingState(ViewController viewController) {

            // The getting label is formatted with 60, the full count, and the button is disabled
            // until the countdown stops.
            verifyCodeButton.setText(viewController.getContext().getString(ResourceHelper
                    .getStringId(viewController.getContext(), "bdp_account_phonereg_verifycode_getting"),
                    60));

            verifyCodeButton.setEnabled(false);
        }

        protected void updateCountdown(ViewController viewController, int count) {
            // count is the number of ticks so far and the label shows 60 minus it, so count 15
            // shows 45. At 60, or once the activity is finishing, the countdown is stopped.
            if (count >= 60 || viewController.getActivity().isFinishing()) {
                stop();
            } else {
                verifyCodeButton.setText(viewController.getContext().getString(ResourceHelper
                                .getStringId(viewController.getContext(), "bdp_account_phonereg_verifycode_getting"),
                        60 - count));
            }
        }

        protected void showRegetState(ViewController viewController) {
            // setText with a resource id resolves the reget string, and the button is enabled
            // again for a new request.
            verifyCodeButton.setText(ResourceHelper
                    .getStringId(viewController.getContext(), "bdp_account_phonereg_verifycode_reget"));
            verifyCodeButton.setEnabled(true);
        }

    }

}

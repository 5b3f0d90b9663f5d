/*
 * Signs a user in with a phone number and an SMS code: it asks the SAPI account service to send a
 * dynamic password, logs in with that code, then exchanges the resulting session value for a
 * platform login through AccountActions. Button clicks go through onClick to an ActionListener.
 * The default listener built in onCreateView calls getValidVerifycode and doValid, while a caller
 * may supply its own. Requesting a code starts a countdown handler that keeps the request button
 * disabled. A captcha demand or a failed request stops the countdown, and a captcha demand also
 * reveals the captcha row, whose image is fetched from the service. onCreateView must run before
 * any of this, since it binds the views and creates the handler and default listener.
 */
package com.baidu.platformsdk.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.platformsdk.account.util.AccountForbiddenProcessor;
import com.baidu.platformsdk.account.util.ForbiddenCallback;
import com.baidu.platformsdk.account.util.CountdownHandler;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.utils.LogUtils;
import com.baidu.platformsdk.utils.ToastUtils;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.callback.DynamicPwdLoginCallback;
import com.baidu.sapi2.callback.GetDynamicPwdCallback;
import com.baidu.sapi2.callback.SapiCallback;
import com.baidu.sapi2.result.DynamicPwdLoginResult;
import com.baidu.sapi2.result.GetCaptchaResult;
import com.baidu.sapi2.result.GetDynamicPwdResult;

/**
 * Acts as the single click listener for every clickable view it registers. Its onTouch consumes
 * nothing.
 */
public class RegisterBaiduByPhoneViewController extends ViewController implements View.OnClickListener,
        View.OnTouchListener {
    private View rootView;
    private EditText edtPhone;
    private ImageView imgPhoneDel;
    private EditText edtVerifycode;
    private ImageView imgVerifycodeDel;
    private Button btnGetVerifycode;
    private Button btnReg;
    private LinearLayout linCaptcha;
    private EditText edtCaptcha;
    private ImageView imgCaptchaDel;
    private ImageView imgCaptcha;
    private ImageView imgCaptchaLoading;
    private ImageView imgChangeCaptcha;
    /**
     * Set to the activity in onCreateView and used for resource lookups and toasts, so it is null
     * until the view is created.
     */
    private Context mContext;
    /**
     * Pre-filled phone number, set only by the three-argument constructor. When it is null the
     * phone field starts empty.
     */
    private String phoneNumber;

    /**
     * Leaves phoneNumber and actionListener null, so onCreateView installs the default listener
     * and leaves the phone field empty.
     */
    public RegisterBaiduByPhoneViewController(ViewControllerManager viewControllerManager) {
        super(viewControllerManager);
    }

    /**
     * The SMS login of a phone already known (e.g. found registered during sign-up): the phone is
     * filled in and the buttons hand on to the caller's listener.
     */
    public RegisterBaiduByPhoneViewController(ViewControllerManager viewControllerManager, String phoneNumber,
            ActionListener actionListener) {
        super(viewControllerManager);
        this.phoneNumber = phoneNumber;
        this.actionListener = actionListener;
    }

    @Override
    protected View onCreateView(Activity activity) {
        // Assigned first because every lookup below resolves layout and view ids by name through
        // this context.
        mContext = getActivity();
        rootView = LayoutInflater.from(mContext)
                .inflate(ResourceHelper.getLayoutId(mContext, "bdp_view_controller_account_phonereg_bd_new"), null);
        edtPhone = (EditText) rootView.findViewById(ResourceHelper.getId(mContext, "edtPhone"));
        imgPhoneDel = (ImageView) rootView.findViewById(ResourceHelper.getId(mContext, "imgPhoneDel"));
        edtVerifycode = (EditText) rootView.findViewById(ResourceHelper.getId(mContext, "edtVerifycode"));
        imgVerifycodeDel = (ImageView) rootView.findViewById(ResourceHelper.getId(mContext, "imgVerifycodeDel"));
        btnGetVerifycode = (Button) rootView.findViewById(ResourceHelper.getId(mContext, "btnGetVerifycode"));
        btnReg = (Button) rootView.findViewById(ResourceHelper.getId(mContext, "btnReg"));
        linCaptcha = (LinearLayout) rootView.findViewById(ResourceHelper.getId(mContext, "linCaptcha"));
        edtCaptcha = (EditText) rootView.findViewById(ResourceHelper.getId(mContext, "edtCaptcha"));
        imgCaptchaDel = (ImageView) rootView.findViewById(ResourceHelper.getId(mContext, "imgCaptchaDel"));
        imgCaptcha = (ImageView) rootView.findViewById(ResourceHelper.getId(mContext, "imgCaptcha"));
        imgCaptchaLoading = (ImageView) rootView.findViewById(ResourceHelper.getId(mContext, "imgCaptchaLoading"));
        imgChangeCaptcha = (ImageView) rootView.findViewById(ResourceHelper.getId(mContext, "imgChangeCaptcha"));
        // initContent runs before the pre-fill, so setting the phone text fires the phone watcher.
        // The field is not focused at that point, so the delete icon stays hidden.
        initContent();
        if (phoneNumber != null) {
            edtPhone.setText(phoneNumber);
        }
        // The handler is created here rather than in a constructor, so startCountdown and
        // stopCountdown depend on onCreateView having run.
        handler = new ResetVerifyCodeGettingHandler(this);
        // Without a caller's listener the screen's own: the code request and the SMS login.
        if (actionListener == null) {
        actionListener = new ActionListener() {
            @Override
            public void actionVerifycode(String phoneNumber, String captcha) {
                getValidVerifycode(phoneNumber, captcha);
            }

            @Override
            public void actionValid(String phoneNumber, String verifyCode) {
                doValid(phoneNumber, verifyCode);
            }

            @Override
            public void actionClose() {

            }
        };
        }
        return rootView;
    }

    /**
     * Wires the text watchers, focus listeners and click targets. It needs every view field
     * already bound.
     */
    private void initContent() {
        edtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The delete icon shows only while the field is focused and non-empty. The tag is
                // recorded only when the icon goes from invisible to visible, for example on the
                // first digit typed and not on later ones.
                if (edtPhone.isFocused() && s.length() > 0) {
                    if (imgPhoneDel.getVisibility() == View.INVISIBLE) {
                        TagRecorder.onTag(mContext, TagIds.getTag(77));
                    }
                    imgPhoneDel.setVisibility(View.VISIBLE);
                } else {
                    imgPhoneDel.setVisibility(View.INVISIBLE);
                }
                checkInput();
            }
        });
        // Applies the same visibility rule when focus changes, so the icon appears or disappears
        // without any typing.
        edtPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && edtPhone.getText().length() > 0) {
                    imgPhoneDel.setVisibility(View.VISIBLE);
                } else {
                    imgPhoneDel.setVisibility(View.INVISIBLE);
                }
            }
        });
        edtVerifycode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unlike the phone icon, this one becomes GONE when hidden, so it gives up its
                // layout space.
                if (edtVerifycode.isFocused() && s.length() > 0) {
                    imgVerifycodeDel.setVisibility(View.VISIBLE);
                } else {
                    imgVerifycodeDel.setVisibility(View.GONE);
                }
                checkInput();
            }
        });
        edtVerifycode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && edtVerifycode.getText().length() > 0) {
                    imgVerifycodeDel.setVisibility(View.VISIBLE);
                } else {
                    imgVerifycodeDel.setVisibility(View.GONE);
                }
            }
        });
        imgPhoneDel.setOnClickListener(this);
        imgVerifycodeDel.setOnClickListener(this);
        btnGetVerifycode.setOnClickListener(this);
        btnReg.setOnClickListener(this);
        imgVerifycodeDel.setOnClickListener(this);
        btnGetVerifycode.setOnClickListener(this);
        imgCaptchaDel.setOnClickListener(this);
        imgChangeCaptcha.setOnClickListener(this);
        checkInput();
    }

    private void checkInput() {
        btnReg.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Branches are tested in order. The first get-code branch fires only when the captcha row
        // is hidden or holds text. With the row visible and the captcha empty, control falls
        // through to the later get-code branch, which shows a toast instead of sending a request.
        if (v == imgPhoneDel) {
            edtPhone.setText("");
        } else if (v == imgVerifycodeDel) {
            edtVerifycode.setText("");
        } else if (v == btnGetVerifycode
                && (linCaptcha.getVisibility() != View.VISIBLE || !TextUtils.isEmpty(edtCaptcha.getEditableText()))) {
            // The captcha text is passed even when the row is hidden. After hideCaptcha it is
            // empty.
            actionListener.actionVerifycode(edtPhone.getEditableText().toString(),
                    edtCaptcha.getEditableText().toString());
        } else if (v == btnReg) {
            actionListener.actionValid(edtPhone.getEditableText().toString(), edtVerifycode.getEditableText().toString());
        } else if (v == imgVerifycodeDel) {
            edtVerifycode.setText("");
        } else if (v == btnGetVerifycode) {
            if (linCaptcha.getVisibility() == View.VISIBLE) {
                if (TextUtils.isEmpty(edtCaptcha.getEditableText())) {
                    ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext, 
                    		"bdp_account_phonereg_valid_empty_captcha"));
                }
            }
        } else if (v == imgCaptchaDel) {
            edtCaptcha.setText("");
        } else if (v == imgChangeCaptcha) {
            // Fetches a fresh captcha image without sending any code request.
            loadCaptchaImage();
        }
    }

    /**
     * An empty phone number only shows a toast and sends no request, so no countdown starts.
     */
    private void getValidVerifycode(final String phoneNumber, String captcha) {
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext, "bdp_error_empty_phone_no"));
            return;
        }

        // onStart begins the countdown, so the button stays disabled while the request is pending.
        // Success confirms the send and hides the captcha row.
        SapiAccountManager.getInstance().getAccountService().getDynamicPwd(new GetDynamicPwdCallback() {
            @Override
            public void onStart() {
                startCountdown();
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onSuccess(GetDynamicPwdResult result) {
                ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext, 
                		"bdp_account_phonereg_sent_verifycode"));
                hideCaptcha();
            }

            @Override
            public void onFailure(GetDynamicPwdResult result) {
                // Only a failure carrying result code 6 reveals the captcha row. A null result
                // skips both this check and the message toast.
                if (result != null && result.getResultCode() == 6) {
                    requireCaptcha();
                }
                if (result != null) {
                    LogUtils.logDebug("BaiduPlatformSDK", 
                    		"pass send valid verifycode failed. result: " + result.getResultCode() + ", "
                            + result.getResultMsg());
                    ToastUtils.showToast(mContext, result.getResultMsg());
                }
                // Re-enables the request button straight away so the user can retry without
                // waiting out the count.
                stopCountdown();
            }

            @Override
            public void onCaptchaRequired(GetDynamicPwdResult result) {
                // Shows the captcha row and fetches its image. Stopping the countdown lets the
                // user request again once the captcha is filled in.
                requireCaptcha();
                stopCountdown();
            }
        }, phoneNumber, captcha);
    }

    /**
     * Checks the phone first and then the code, showing a toast for the first empty one. If both
     * are empty, only the phone message appears.
     */
    private void doValid(final String phoneNumber, String verifyCode) {
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext, "bdp_error_empty_phone_no"));
            return;
        }

        if (TextUtils.isEmpty(verifyCode)) {
            ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext, "bdp_error_empty_verifycode"));
            return;
        }

        DynamicPwdLoginCallback loginCallback = new DynamicPwdLoginCallback() {
            @Override
            public void onStart() {
                // The loading status covers the whole SMS-login request and is hidden in onFinish.
                loadStatusShow(null);
            }

            @Override
            public void onFinish() {
                loadStatusHide();
            }

            @Override
            public void onSuccess(DynamicPwdLoginResult result) {
                // Hands the same phone number on, so doBaiduLogin's emptiness check sees a value
                // doValid already accepted.
                doBaiduLogin(phoneNumber);
            }

            @Override
            public void onFailure(DynamicPwdLoginResult result) {
                LogUtils.logDebug("BaiduPlatformSDK", 
                		"pass sms login failed. result: " + result.getResultCode() + ", " + result.getResultMsg());
                ToastUtils.showToast(mContext, result.getResultMsg());
            }
        };
        SapiAccountManager.getInstance().getAccountService().dynamicPwdLogin(loginCallback, phoneNumber, verifyCode);
    }

    private void doBaiduLogin(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext, "bdp_error_empty_phone_no"));
            return;
        }

        // A second loading status, this time with a message, stays up until the platform login
        // answers.
        loadStatusShow(ResourceHelper.getStringId(mContext, "bdp_dialog_loading_account_created_login"));
        // The "bduss" session value set by the successful SMS login is what AccountActions.loginByBduss
        // exchanges for the platform login.
        String bduss = SapiAccountManager.getInstance().getSession("bduss");
        // The callback hides the loading status before branching. Code 0 finishes the screen with
        // success, code 95 passes the message to AccountForbiddenProcessor, and any other code
        // shows the message as a toast.
        AccountActions.loginByBduss(mContext, phoneNumber, bduss, (code, msg, result) -> {
            loadStatusHide();
            if (code == 0) {
                finishWithSuccess();
            } else if (code == 95) {
                // account is forbidden
                AccountForbiddenProcessor.process(getContext(), msg, new ForbiddenCallback() {
                    @Override
                    public void onCallback() {
                    }
                });
            } else {
                ToastUtils.showToast(mContext, msg);
            }
        });
    }

    /**
     * Created in onCreateView. It drives the countdown text and enabled state of the get-code
     * button.
     */
    private ResetVerifyCodeGettingHandler handler;

    /**
     * Stops any running count before starting, so a second request restarts the count from 60
     * rather than overlapping the first.
     */
    public void startCountdown() {
        if (handler.isRunning()) {
            handler.stop();
        }

        handler.start();
    }

    /**
     * Stops only a running count, so onStop's button reset happens only when a count was active.
     */
    public void stopCountdown() {
        if (handler.isRunning()) {
            handler.stop();
        }
    }

    /**
     * Clears the typed captcha so a later request does not send text meant for an image that is no
     * longer shown.
     */
    public void hideCaptcha() {
         linCaptcha.setVisibility(View.GONE);
        edtCaptcha.setText("");
    }

    /**
     * Shows the row, moves focus into its field and fetches the image in one step.
     */
    public void requireCaptcha() {
        linCaptcha.setVisibility(View.VISIBLE);
        edtCaptcha.requestFocus();
        loadCaptchaImage();
    }

    /**
     * Does nothing when the service holds no captcha key, so the image shown stays unchanged.
     */
    private void loadCaptchaImage() {
        String captchaKey = SapiAccountManager.getInstance().getAccountService().getCaptchaKey();
        if (!TextUtils.isEmpty(captchaKey)) {
            SapiCallback<GetCaptchaResult> getCaptchaCallback = new SapiCallback<GetCaptchaResult>() {

                @Override
                public void onStart() {
                    // Clears the typed answer because it belonged to the previous image.
                    edtCaptcha.setText("");
                    setVerifyCodeLoading(true);
                }

                @Override
                public void onFinish() {
                    setVerifyCodeLoading(false);
                }

                @Override
                public void onSuccess(GetCaptchaResult result) {
                    LogUtils.log("BaiduPlatformSDK", "pass getCaptcha success");
                    // Decodes the service's image bytes into a bitmap for the captcha view.
                    Bitmap bitmap =
                            BitmapFactory.decodeByteArray(result.captchaImage, 0, result.captchaImage.length);
                    imgCaptcha.setImageBitmap(bitmap);
                }

                @Override
                public void onFailure(GetCaptchaResult result) {
                    // Only logs the failure. onFinish still swaps the spinner back out, leaving
                    // the previous image visible.
                    LogUtils.log("BaiduPlatformSDK", "pass getCaptcha fail");
                }
            };
            SapiAccountManager.getInstance().getAccountService().getCaptcha(getCaptchaCallback);
        }
    }

    /**
     * Swaps the captcha image for the spinner while loading and back afterwards. The spinner
     * view's background must be an AnimationDrawable, or the cast throws.
     */
    private void setVerifyCodeLoading(boolean loading) {
        if (loading) {
            imgCaptcha.setVisibility(View.INVISIBLE);
            imgCaptchaLoading.setVisibility(View.VISIBLE);
            AnimationDrawable animationDrawable = (AnimationDrawable) imgCaptchaLoading.getBackground();
            animationDrawable.start();
        } else {
            imgCaptcha.setVisibility(View.VISIBLE);
            imgCaptchaLoading.setVisibility(View.INVISIBLE);
            AnimationDrawable animationDrawable = (AnimationDrawable) imgCaptchaLoading.getBackground();
            animationDrawable.stop();
        }
    }

    /**
     * Set either by the three-argument constructor or by the default in onCreateView. onClick
     * calls it for the two buttons.
     */
    private ActionListener actionListener;

    /**
     * actionVerifycode receives the phone and captcha text from the get-code button, and
     * actionValid receives the phone and code from the register button. No code in this class
     * calls actionClose.
     */
    public interface ActionListener {
        void actionVerifycode(String phoneNumber, String captcha);

        void actionValid(String phoneNumber, String verifyCode);

        void actionClose();
    }

    /**
     * Drives the get-code button label from the seconds elapsed and disables the button until the
     * count ends or is stopped.
     */
    private class ResetVerifyCodeGettingHandler extends CountdownHandler<ViewController> {

        public ResetVerifyCodeGettingHandler(ViewController ac) {
            super(ac);
        }

        @Override
        protected void onStart(ViewController ac) {
            // The label starts by formatting the "getting" string with 60 as the seconds left.
            btnGetVerifycode.setText(ac.getContext().getString(
					ResourceHelper.getStringId(ac.getContext(), "bdp_account_phonereg_verifycode_getting"),
                    60));
            btnGetVerifycode.setEnabled(false);
        }

        @Override
        protected void onStop(ViewController ac) {
            // Restores the "get again" label and re-enables the button for a new request.
            btnGetVerifycode.setText(ResourceHelper.getStringId(ac.getContext(), "bdp_account_phonereg_verifycode_reget"));
            btnGetVerifycode.setEnabled(true);
        }

        @Override
        protected void onProcess(ViewController ac, int currentSecond) {
            // Shows the seconds remaining: at currentSecond 15 the label reads 45. At 60, or once
            // the activity is finishing, the count stops and onStop restores the button.
            if (currentSecond < 60 && ac.getActivity().isFinishing() == false) {
                btnGetVerifycode
                        .setText(ac.getContext()
								.getString(ResourceHelper.getStringId(ac.getContext(), "bdp_account_phonereg_verifycode_getting"),
                                        60 - currentSecond));
            } else {
                stop();
            }
        }
    }

    /**
     * Returning false lets every touch continue to the view's default handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Reports result 0 with the localized login message through the manager, which owns the
     * activity this screen lives in.
     */
    private void finishWithSuccess() {
        Context context = getViewControllerManager().getActivity();
        String msg = context.getString(ResourceHelper.getStringId(context, "bdp_passport_login"));
        getViewControllerManager()
                .setFinishActivityCallbackResult(0, msg, null);
    }
}

/*
 * Runs a phone-number screen in which the user types a number, requests an SMS code and completes
 * account setup through the SapiAccountManager account service. A code request first asks for a
 * registration code. If the service reports that the number already exists, a flag switches later
 * requests to the dynamic-password code, which may require an image captcha in the captcha row.
 * Both code requests start a resend countdown on the get-code button as they begin and stop it on
 * failure. The registration button opens a web activity with this object as its listener, and a
 * successful result flows into loginWithSession, which exchanges the current session's bduss and
 * username through AccountActions and records a finish result.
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
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.callback.DynamicPwdLoginCallback;
import com.baidu.sapi2.callback.GetDynamicPwdCallback;
import com.baidu.sapi2.callback.GetRegCodeCallback;
import com.baidu.sapi2.callback.SapiCallback;
import com.baidu.sapi2.dto.PhoneRegDTO;
import com.baidu.sapi2.result.DynamicPwdLoginResult;
import com.baidu.sapi2.result.GetCaptchaResult;
import com.baidu.sapi2.result.GetDynamicPwdResult;
import com.baidu.sapi2.result.GetRegCodeResult;
import com.baidu.sapi2.result.PhoneRegResult;

public class RegBaiduPhoneController implements View.OnClickListener, SapiLoginResultListener {

    /**
     * Filled from viewController in initViews and used for resource lookups, toasts and tags,
     * including from the countdown handler.
     */
    private Context context;
    private ViewController viewController;
    private View rootView;
    private ImageView closeImage;
    private EditText phoneEdit; //phone no
    private ImageView phoneClearImage;
    private Button getVerifyCodeButton; // 获取验证码
    private EditText verifyCodeEdit; //验证码
    private ImageView verifyCodeClearImage;
    private Button regButton;
    
    private LinearLayout captchaLayout;
    private EditText captchaEdit;
    private ImageView captchaClearImage;
    private ImageView captchaImage;
    private ImageView captchaLoadingImage;
    private ImageView changeCaptchaImage;

    private Button submitButton;
    
    private boolean isRegisterFlow;
    private String savedPhone;
    /**
     * Set to true only in onPhoneNumberExist and never reset here, so after the first "number
     * exists" reply every get-code click requests a login code with the captcha text instead of a
     * registration code.
     */
    private boolean phoneAlreadyRegistered = false;

    /**
     * Must be created after initViews, because its callbacks read getVerifyCodeButton and context,
     * which initViews assigns.
     */
    private ResetVerifyCodeGettingHandler resetCodeHandler;

    public RegBaiduPhoneController(ViewController viewController, boolean isRegisterFlow) {
        this.viewController = viewController;
        this.isRegisterFlow = isRegisterFlow;

        // Views are inflated and listeners bound before the countdown handler exists, so no
        // handler callback can run against unset fields.
        initViews();

        resetCodeHandler = new ResetVerifyCodeGettingHandler(this);
    }
        
    /**
     * Every view id is resolved by name through ResourceHelper rather than a generated constant.
     * The layout is inflated with a null parent, so the returned root is unattached and the caller
     * of getView places it. bindListeners runs last because the listeners reference every view
     * found here.
     */
    private void initViews() {
        context = viewController.getContext();
        rootView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId(context,
                "bdp_view_controller_account_phonereg_bd_new"), null);
        closeImage = (ImageView)rootView.findViewById(ResourceHelper.getId(context, "imgClose"));

        phoneEdit = (EditText)rootView.findViewById(ResourceHelper.getId(context, "edtPhone"));
        phoneClearImage = (ImageView)rootView.findViewById(ResourceHelper.getId(context, "imgPhoneDel"));
        verifyCodeEdit = (EditText)rootView.findViewById(ResourceHelper.getId(context, "edtVerifycode"));
        verifyCodeClearImage = (ImageView)rootView.findViewById(ResourceHelper.getId(context, "imgVerifycodeDel"));
        getVerifyCodeButton = (Button)rootView.findViewById(ResourceHelper.getId(context, "btnGetVerifycode"));
        regButton = (Button) rootView.findViewById(ResourceHelper.getId(context, "btnReg"));
        
        captchaLayout = (LinearLayout) rootView.findViewById(
                ResourceHelper.getId(context, "linCaptcha"));
        captchaEdit = (EditText) rootView.findViewById(
                ResourceHelper.getId(context, "edtCaptcha"));
        captchaClearImage = (ImageView) rootView.findViewById(
                ResourceHelper.getId(context, "imgCaptchaDel"));
        captchaImage = (ImageView) rootView.findViewById(
                ResourceHelper.getId(context, "imgCaptcha"));
        captchaLoadingImage = (ImageView) rootView.findViewById(
                ResourceHelper.getId(context, "imgCaptchaLoading"));
        changeCaptchaImage = (ImageView) rootView.findViewById(
                ResourceHelper.getId(context, "imgChangeCaptcha"));

        submitButton = (Button) rootView.findViewById(ResourceHelper.getId(context, "btnSubmit"));

        bindListeners();
    }
    
    /**
     * All clear icons follow one rule: visible only while their field is focused and non-empty.
     * Each text change then calls updateSubmitState. The clickable views are routed to onClick on
     * this object.
     */
    private void bindListeners() {
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The tag fires only when the icon goes from INVISIBLE to VISIBLE. For example,
                // typing "1" into an empty focused field records it once, and typing "12" next
                // does not, because the icon is already visible.
                if (phoneEdit.isFocused() && s.length() > 0) {
                    if (phoneClearImage.getVisibility() == View.INVISIBLE) {
                        TagRecorder.onTag(context, TagIds.getTag(77));
                    }
                    phoneClearImage.setVisibility(View.VISIBLE);
                } else {
                    phoneClearImage.setVisibility(View.INVISIBLE);
                }

                updateSubmitState();
            }
        });

        // The focus listener applies the same rule when focus changes, so the icon hides once the
        // user moves to another field even though the text remains.
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && phoneEdit.getText().length() > 0) {
                    phoneClearImage.setVisibility(View.VISIBLE);
                } else {
                    phoneClearImage.setVisibility(View.INVISIBLE);
                }
            }
        });

        verifyCodeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unlike the phone icon, this one uses GONE, so it gives up its layout space when
                // hidden.
                if (verifyCodeEdit.isFocused() && s.length() > 0) {
                    verifyCodeClearImage.setVisibility(View.VISIBLE);
                } else {
                    verifyCodeClearImage.setVisibility(View.GONE);
                }

                updateSubmitState();
            }
        });
        verifyCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && verifyCodeEdit.getText().length() > 0) {
                    verifyCodeClearImage.setVisibility(View.VISIBLE);
                } else {
                    verifyCodeClearImage.setVisibility(View.GONE);
                }
            }
        });


        captchaEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same visibility rule as the verify-code icon, and it also re-checks the submit
                // state after each edit.
                if (captchaEdit.isFocused() && s.length() > 0) {
                    captchaClearImage.setVisibility(View.VISIBLE);
                } else {
                    captchaClearImage.setVisibility(View.GONE);
                }

                updateSubmitState();
            }
        });
        captchaEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && captchaEdit.getText().length() > 0) {
                    captchaClearImage.setVisibility(View.VISIBLE);
                } else {
                    captchaClearImage.setVisibility(View.GONE);
                }
            }
        });



        // All of these clicks reach onClick below, which tells the sources apart by reference.
        phoneClearImage.setOnClickListener(this);
        verifyCodeClearImage.setOnClickListener(this);
        getVerifyCodeButton.setOnClickListener(this);

        regButton.setOnClickListener(this);
        
        closeImage.setOnClickListener(this);
        captchaClearImage.setOnClickListener(this);
        changeCaptchaImage.setOnClickListener(this);
    }

    /**
     * Enables regButton only when both the phone and the verify-code fields hold text. An empty
     * field returns early without touching the button, so this method only ever turns it on. The
     * captcha text is not part of the check.
     */
    private void updateSubmitState() {
        String phoneNo = phoneEdit.getEditableText().toString();
        String verifyCode = verifyCodeEdit.getEditableText().toString();

        if (TextUtils.isEmpty(phoneNo)) {
            return;
        }

        if (TextUtils.isEmpty(verifyCode)) {
            return;
        }

        regButton.setEnabled(true);
    }

    /**
     * Clearing the text matters because a get-code click passes the captcha field's current text
     * to sendLoginCode. A hidden row therefore contributes an empty string, not a stale answer.
     */
    public void hideCaptcha() {
        captchaLayout.setVisibility(View.GONE);
        captchaEdit.setText("");
    }

    /**
     * Moves focus into the captcha field and fetches a fresh image, so the user answers the
     * captcha just shown.
     */
    public void showCaptcha() {
        captchaLayout.setVisibility(View.VISIBLE);

        captchaEdit.requestFocus();

        refreshCaptcha();
    }

    /**
     * The constructor already calls initViews, so this normally returns the existing root. It only
     * re-inflates, and rebinds listeners, if rootView is null.
     */
    public View getView() {
        if (rootView == null) {
            initViews();
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v == phoneClearImage) {
            phoneEdit.setText("");
        } else if (v == verifyCodeClearImage) {
            verifyCodeEdit.setText("");
        } else if (v == getVerifyCodeButton) {
            TagRecorder.onTag(context, TagIds.getTag(60));

            // Once the number is known to exist, the code request carries whatever captcha text is
            // present, which is an empty string when the captcha row was hidden by hideCaptcha.
            if (phoneAlreadyRegistered) {
                sendLoginCode(phoneEdit.getEditableText().toString(),
                        captchaEdit.getEditableText().toString());
            } else {
                sendRegCode(phoneEdit.getEditableText().toString());
            }
        } else if (v == regButton) {
            ActionStatistics.getInstance(viewController.getActivity()).onAction("register_baiduphone_click");

            // The web activity is given this object as its result listener, so its outcome comes
            // back through onCallback at the bottom of the class.
            SapiWebActivityNew.show(viewController.getActivity(), 5, this);
        } else if (v == closeImage) {
            TagRecorder.onTag(context, TagIds.getTag(102));
            // Closing asks the view controller manager to finish the hosting activity without
            // recording a result here.
            viewController.getViewControllerManager().finishActivity();
        } else if (v == captchaClearImage) {
            captchaEdit.setText("");

        } else if (v == changeCaptchaImage) {
            refreshCaptcha();
        }
    }

    /**
     * Validates the number before logging the send action, so an empty field shows a toast and
     * makes no request or analytics call.
     */
    private void sendRegCode(String phoneNo) {
        if (TextUtils.isEmpty(phoneNo)) {
            ToastUtils.showToast(viewController.getActivity(),
                    ResourceHelper.getStringId(viewController.getActivity(), "bdp_error_empty_phone_no"));
            return;
        }

        ActionStatistics.getInstance(viewController.getActivity()).onAction("register_baiduphone_send");

        GetRegCodeCallback callback = new GetRegCodeCallback() {

            @Override
            public void onStart() {
                // The countdown starts as soon as the request begins, before any reply. Each
                // failure path below stops it again so the button is usable at once.
                startResendTimer();
            }

            @Override
            public void onPhoneNumberExist(GetRegCodeResult result) {
                ToastUtils.showToast(viewController.getActivity(),
                        ResourceHelper.getStringId(viewController.getActivity(), "bdp_account_phonereg_phone_exist_toast"));
                // Sets the flag and immediately requests a login code with a null captcha. That
                // call's onStart restarts the countdown, because startResendTimer stops a running
                // countdown before starting it again.
                phoneAlreadyRegistered = true;

                sendLoginCode(phoneNo, null);
            }

            @Override
            public void onSuccess(GetRegCodeResult result) {
                ToastUtils.showToast(viewController.getActivity(),
                        ResourceHelper.getStringId(viewController.getActivity(), "bdp_account_phonereg_sent_verifycode"));
            }

            @Override
            public void onFailure(GetRegCodeResult result) {
                // The toast shows the service's own result message, and the countdown is stopped
                // so the user can retry right away.
                LogUtils.error("BaiduPlatformSDK", "pass send verifycode failed. result: "
                        + result.getResultCode() + ", " + result.getResultMsg());

                ToastUtils.showToast(viewController.getActivity(), result.getResultMsg());

                stopResendTimer();
            }

            @Override
            public void onFinish() {

            }
        };

        // Starts the registration code request; every further step happens in the callback above.
        SapiAccountManager.getInstance().getAccountService()
                .getRegCode(callback, phoneNo);
    }

    /**
     * The captcha is null on the automatic call from onPhoneNumberExist, and it is the captcha
     * field's text when the user clicks get-code after the flag is set.
     */
    private void sendLoginCode (String phoneNo, String captcha) {
        if (TextUtils.isEmpty(phoneNo)) {
            ToastUtils.showToast(viewController.getActivity(),
                    ResourceHelper.getStringId(viewController.getActivity(), "bdp_error_empty_phone_no"));
            return;
        }

        ActionStatistics.getInstance(viewController.getActivity()).onAction("login_baiduphone_send");

        GetDynamicPwdCallback callback = new GetDynamicPwdCallback() {

            @Override
            public void onStart() {
                startResendTimer();
            }

            @Override
            public void onCaptchaRequired(GetDynamicPwdResult result) {
                // No code was sent, so the countdown is stopped and the user can request again
                // after answering the captcha now shown.
                showCaptcha();

                stopResendTimer();
            }

            @Override
            public void onSuccess(GetDynamicPwdResult result) {
                ToastUtils.showToast(viewController.getActivity(),
                        ResourceHelper.getStringId(viewController.getActivity(), "bdp_account_phonereg_sent_verifycode"));

                // A successful send hides and clears the captcha, so the next request starts
                // without a stale answer.
                hideCaptcha();
            }

            @Override
            public void onFailure(GetDynamicPwdResult result) {
                // Result code 6 also brings up the captcha. The null checks mean a null result
                // skips the toast and the log but still stops the countdown.
                if (result != null && result.getResultCode() == 6) {
                    showCaptcha();

                }

                if (result != null) {
                    LogUtils.error("BaiduPlatformSDK", "pass send valid verifycode failed. result: "
                            + result.getResultCode() + ", " + result.getResultMsg());

                    ToastUtils.showToast(context, result.getResultMsg());
                }

                stopResendTimer();
            }

            @Override
            public void onFinish() {

            }
        };

        SapiAccountManager.getInstance().getAccountService()
                .getDynamicPwd(callback, phoneNo, captcha);
    }

    /**
     * Both inputs must be non-empty, and each missing one gets its own toast. phoneNo is final
     * because the anonymous callback captures it. The loading indicator is shown in onStart and
     * hidden in onFinish, so it closes on success and failure alike.
     */
    private void loginWithDynamicPwd(final String phoneNo, String verifyCode) {
        if (TextUtils.isEmpty(phoneNo)) {
            ToastUtils.showToast(viewController.getActivity(), ResourceHelper.getStringId(viewController.getActivity(),
                    "bdp_error_empty_phone_no"));
            return;
        }

        if (TextUtils.isEmpty(verifyCode)) {
            ToastUtils.showToast(viewController.getActivity(),
                    ResourceHelper.getStringId(viewController.getActivity(), "bdp_error_empty_verifycode"));
            return;
        }

        DynamicPwdLoginCallback callback = new DynamicPwdLoginCallback() {
            @Override
            public void onStart() {
                viewController.loadStatusShow(null);
            }

            @Override
            public void onSuccess(DynamicPwdLoginResult result) {
                ActionStatistics.getInstance(viewController.getActivity()).onAction("login_baiduphone_success");
                ActionStatistics.getInstance(viewController.getActivity()).onAction("login_success");

                // A successful SMS login hands over to the same session-based login used after
                // registration.
                loginWithSession(phoneNo);
            }

            @Override
            public void onFailure(DynamicPwdLoginResult result) {
                LogUtils.error("BaiduPlatformSDK", "pass sms login failed. result: "
                        + result.getResultCode() + ", " + result.getResultMsg());
                ToastUtils.showToast(context, result.getResultMsg());
            }

            @Override
            public void onFinish() {
                viewController.loadStatusHide();
            }
        };

        SapiAccountManager.getInstance().getAccountService()
                .dynamicPwdLogin(callback, phoneNo, verifyCode);
    }

    /**
     * Builds a password-less PhoneRegDTO from the number and the SMS registration code. On success
     * it logs the registration analytics and continues with loginWithSession. The loading dialog
     * uses the account-creation text and is hidden in onFinish.
     */
    private void registerWithPhone(final String phoneNo, String verifyCode) {
        if (TextUtils.isEmpty(phoneNo)) {
            ToastUtils.showToast(viewController.getActivity(), ResourceHelper.getStringId(viewController.getActivity(),
                    "bdp_error_empty_phone_no"));
            return;
        }

        if (TextUtils.isEmpty(verifyCode)) {
            ToastUtils.showToast(viewController.getActivity(),
                    ResourceHelper.getStringId(viewController.getActivity(), "bdp_error_empty_verifycode"));
            return;
        }

        PhoneRegDTO regDTO = new PhoneRegDTO();
        regDTO.noPwd = true;
        regDTO.phoneNumber = phoneNo;
        regDTO.regCode = verifyCode;

        SapiCallback<PhoneRegResult> callback = new SapiCallback<PhoneRegResult>() {
            @Override
            public void onStart() {
                viewController.loadStatusShow(ResourceHelper.getStringId(context, "bdp_dialog_loading_account_create"));
            }

            @Override
            public void onSuccess(PhoneRegResult result) {
                LogUtils.log("BaiduPlatformSDK", "pass login success");
                ActionStatistics.getInstance(viewController.getActivity()).onAction("register_baiduphone_success");
                ActionStatistics.getInstance(viewController.getActivity()).onAction("register_success");

                loginWithSession(phoneNo);
            }

            @Override
            public void onFailure(PhoneRegResult result) {
                LogUtils.error("BaiduPlatformSDK", "pass phone reg failed. result: "
                        + result.getResultCode() + ", " + result.getResultMsg());
                ToastUtils.showToast(context, result.getResultMsg());
            }

            @Override
            public void onFinish() {
                viewController.loadStatusHide();
            }
        };

        SapiAccountManager.getInstance().getAccountService()
                .phoneReg(callback, regDTO);
    }

    /**
     * Reads bduss and username from the account manager's current session, so a session must exist
     * when this runs, and a null session would throw at session.bduss. The phoneNo argument is not
     * read. The loading dialog shown here is hidden first thing in the AccountActions callback,
     * whatever the result.
     */
    private void loginWithSession(String phoneNo) {
        viewController.loadStatusShow(ResourceHelper.getStringId(context, "bdp_dialog_loading_account_created_login"));
        SapiAccount session = SapiAccountManager.getInstance().getSession();
        String bduss = session.bduss;
        String name = session.username;

        AccountActions.loginByBduss(context, name, bduss, new ICallback<Object>() {
            @Override
            public void onCallback(int retCode, String retMsg, Object extraData) {
                viewController.loadStatusHide();
                // Return code 0 records the finish result. Code 95 is passed with its message to
                // AccountForbiddenProcessor with an empty follow-up callback. Any other code only
                // shows retMsg as a toast.
                if (retCode == 0) {
                    setResultAndFinish();
                } else if (retCode == 95) {
                    AccountForbiddenProcessor.process(viewController.getActivity(), retMsg, new ForbiddenCallback() {

                        @Override
                        public void onCallback() {
                        }
                    });
                } else {
                    ToastUtils.showToast(context, retMsg);
                }
            }
        });
    }

    /**
     * Stores result 0 and the localized login string on the view controller manager as the result
     * delivered when the activity finishes.
     */
    private void setResultAndFinish() {
        viewController.getViewControllerManager().setFinishActivityCallbackResult(0, 
                context.getString(ResourceHelper.getStringId(context, "bdp_passport_login")), null);
    }

    /**
     * Only fetches when the service reports a non-empty captcha key. Otherwise nothing changes: no
     * loading state is shown and the current image stays.
     */
    private void refreshCaptcha() {
        String captchaKey = SapiAccountManager.getInstance().getAccountService().getCaptchaKey();
        if (!TextUtils.isEmpty(captchaKey)) {
            SapiCallback<GetCaptchaResult> callback = new SapiCallback<GetCaptchaResult>() {
                @Override
                public void onStart() {
                    // A new image makes the old answer meaningless, so the input is cleared as the
                    // request begins.
                    captchaEdit.setText("");

                    setCaptchaLoading(true);
                }

                @Override
                public void onSuccess(GetCaptchaResult getCaptchaResult) {
                    LogUtils.log("BaiduPlatformSDK", "pass getCaptcha success");

                    // The image bytes arrive in the result and are decoded in full into a bitmap.
                    // On failure only a log line is written and the previous image stays.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(getCaptchaResult.captchaImage, 0, getCaptchaResult.captchaImage.length);
                    captchaImage.setImageBitmap(bitmap);
                }

                @Override
                public void onFailure(GetCaptchaResult getCaptchaResult) {
                    LogUtils.log("BaiduPlatformSDK", "pass getCaptcha fail");
                }

                @Override
                public void onFinish() {
                    // onFinish runs after either outcome here, so the spinner is always replaced
                    // by the image view again.
                    setCaptchaLoading(false);
                }
            };

            SapiAccountManager.getInstance().getAccountService().getCaptcha(callback);
        }
    }

    /**
     * Swaps the image and spinner visibility and starts or stops the spinner animation. The
     * loading view's background must be an AnimationDrawable, or the cast fails in both branches.
     */
    private void setCaptchaLoading(boolean loading) {
        if (loading) {
            captchaImage.setVisibility(View.INVISIBLE);
            captchaLoadingImage.setVisibility(View.VISIBLE);

            AnimationDrawable loadAnimation =
                    (AnimationDrawable)captchaLoadingImage.getBackground();

            loadAnimation.start();
        } else {
            captchaImage.setVisibility(View.VISIBLE);
            captchaLoadingImage.setVisibility(View.INVISIBLE);

            AnimationDrawable loadAnimation =
                    (AnimationDrawable)captchaLoadingImage.getBackground();

            loadAnimation.stop();
        }
    }

    /**
     * Stopping a running countdown before starting means each new send restarts the countdown from
     * the full value instead of continuing the old one.
     */
    public void startResendTimer() {
        if (resetCodeHandler.isRunning()) {
            resetCodeHandler.stop();
        }

        resetCodeHandler.start();
    }

    /**
     * Safe to call when idle because it checks isRunning first. The failure and captcha paths call
     * it to re-enable the button early.
     */
    public void stopResendTimer() {
        if (resetCodeHandler.isRunning()) {
            resetCodeHandler.stop();
        }
    }

    // Counts down 60 seconds on the "get verify code" button before it can be pressed again
    private static class ResetVerifyCodeGettingHandler extends CountdownHandler<RegBaiduPhoneController> {

        public ResetVerifyCodeGettingHandler(RegBaiduPhoneController target) {
            super(target);
        }

        @Override
        protected void onStart(RegBaiduPhoneController regBaiduPhoneController) {
            regBaiduPhoneController.getVerifyCodeButton.setText(regBaiduPhoneController.context.getString(
                    ResourceHelper.getStringId(regBaiduPhoneController.context, "bdp_account_phonereg_verifycode_getting"), 60));
            regBaiduPhoneController.getVerifyCodeButton.setEnabled(false);
        }

        @Override
        protected void onProcess(RegBaiduPhoneController regBaiduPhoneController, int count) {
            if (count < 60 && !regBaiduPhoneController.viewController.getActivity().isFinishing()) {
                regBaiduPhoneController.getVerifyCodeButton.setText(regBaiduPhoneController.context.getString(
                        ResourceHelper.getStringId(regBaiduPhoneController.context, "bdp_account_phonereg_verifycode_getting"), 60 - count));
            } else {
                stop();
            }
        }

        @Override
        protected void onStop(RegBaiduPhoneController regBaiduPhoneController) {
            regBaiduPhoneController.getVerifyCodeButton.setText(ResourceHelper.getStringId(regBaiduPhoneController.context,
                    "bdp_account_phonereg_verifycode_reget"));
            regBaiduPhoneController.getVerifyCodeButton.setEnabled(true);
        }
    }

    @Override
    public void onCallback(int errorCode, String errorMsg, Object data) {
        if (errorCode == 0) {
            ActionStatistics.getInstance(viewController.getActivity()).onAction("register_baiduphone_success");
            ActionStatistics.getInstance(viewController.getActivity()).onAction("register_success");

            loginWithSession("");
        } else {
            LogUtils.log("BaiduPlatformSDK", "pass login fail");
            if (errorMsg == null) {
                errorMsg = viewController.getActivity().getString(
                        ResourceHelper.getStringId(viewController.getActivity(), "bdp_error_fail_login"));
            }
            ToastUtils.showToast(viewController.getContext(), errorMsg);
        }
    }
}

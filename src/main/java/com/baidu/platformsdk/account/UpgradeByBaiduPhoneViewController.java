/*
 * Builds the view for upgrading a guest account through a Baidu phone account, and handles that
 * view's clicks and network callbacks. initView inflates the layout, looks up every widget and
 * wires the listeners, so every other method depends on it having run first. Pressing the upgrade
 * button opens SapiWebActivityNew with this object as its result listener; a successful result
 * reaches onCallback, which calls doUpgrade to send the session bduss to
 * AccountActions.upgradeGuest and pass the outcome on to the UpgradeResultListener. The get-code
 * button goes through actionListener to getValidVerifycode, which requests an SMS dynamic
 * password, starts or stops the countdown handler, and shows or hides the captcha row as the
 * account service requires.
 */
package com.baidu.platformsdk.account;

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

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.SapiWebActivityNew;
import com.baidu.platformsdk.account.util.AccountForbiddenProcessor;
import com.baidu.platformsdk.account.util.ForbiddenCallback;
import com.baidu.platformsdk.account.util.CountdownHandler;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.utils.LogUtils;
import com.baidu.platformsdk.utils.ActionStatistics;
import com.baidu.platformsdk.utils.ToastUtils;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.callback.DynamicPwdLoginCallback;
import com.baidu.sapi2.callback.GetDynamicPwdCallback;
import com.baidu.sapi2.callback.SapiCallback;
import com.baidu.sapi2.result.DynamicPwdLoginResult;
import com.baidu.sapi2.result.GetCaptchaResult;
import com.baidu.sapi2.result.GetDynamicPwdResult;

/**
 * Acts as the click listener for all of its clickable widgets, as the touch listener, and as the
 * SapiLoginResultListener that receives the web login result in onCallback.
 */
public class UpgradeByBaiduPhoneViewController implements View.OnClickListener, View.OnTouchListener, SapiLoginResultListener {
    private EditText edtPhone;
    private ImageView imgPhoneDel;
    private EditText edtVerifycode;
    private ImageView imgVerifycodeDel;
    private Button btnGetVerifycode;
    private Button btnReg;
    private EditText edtCaptcha;
    private ImageView imgCaptchaDel;
    private ImageView imgCaptcha;
    private ImageView imgCaptchaLoading;
    private ImageView imgChangeCaptcha;
    private LinearLayout linCaptcha;

    /**
     * Supplies the context, the activity, the loading indicator and the view controller manager
     * used throughout.
     */
    private ViewController vc;
    private View rootView;
    private Context mContext;
    private ActionListener actionListener;
    /**
     * Drives the countdown label on btnGetVerifycode; it is created in initView after the widgets
     * it updates exist.
     */
    private ResetVerifyCodeGettingHandler handler;
    private boolean isBaiduChannel;
    /**
     * May be null; each call site checks it before forwarding an upgrade result.
     */
    private UpgradeResultListener upgradeCallback;

    /**
     * Calls initView right away, so the widgets and listeners exist as soon as the object is
     * constructed.
     */
    public UpgradeByBaiduPhoneViewController(ViewController vc, boolean isBaiduChannel, UpgradeResultListener upgradeCallback) {
        this.vc = vc;
        this.isBaiduChannel = isBaiduChannel;
        this.upgradeCallback = upgradeCallback;
        initView();
    }

    protected void initView() {
        mContext = vc.getContext();
        // No parent is given to inflate, so the caller attaches rootView, obtained from getView,
        // itself.
        rootView = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId(mContext, "bdp_view_controller_account_visitor_bind_bd_phone"), null);
        edtPhone = (EditText)rootView.findViewById(ResourceHelper.getId(mContext, "edtPhone"));
        imgPhoneDel = (ImageView)rootView.findViewById(ResourceHelper.getId(mContext, "imgPhoneDel"));
        edtVerifycode = (EditText)rootView.findViewById(ResourceHelper.getId(mContext, "edtVerifycode"));
        imgVerifycodeDel = (ImageView)rootView.findViewById(ResourceHelper.getId(mContext, "imgVerifycodeDel"));
        btnGetVerifycode = (Button)rootView.findViewById(ResourceHelper.getId(mContext, "btnGetVerifycode"));
        btnReg = (Button)rootView.findViewById(ResourceHelper.getId(mContext, "btnReg"));
        // Replaces the layout's button label with the upgrade string from the resources.
        btnReg.setText(ResourceHelper.getStringId(mContext,"bdp_account_upgrade"));
        linCaptcha = (LinearLayout)rootView.findViewById(ResourceHelper.getId(mContext, "linCaptcha"));
        edtCaptcha = (EditText)rootView.findViewById(ResourceHelper.getId(mContext, "edtCaptcha"));
        imgCaptchaDel = (ImageView)rootView.findViewById(ResourceHelper.getId(mContext, "imgCaptchaDel"));
        imgCaptcha = (ImageView)rootView.findViewById(ResourceHelper.getId(mContext, "imgCaptcha"));
        imgCaptchaLoading = (ImageView)rootView.findViewById(ResourceHelper.getId(mContext, "imgCaptchaLoading"));
        imgChangeCaptcha = (ImageView)rootView.findViewById(ResourceHelper.getId(mContext, "imgChangeCaptcha"));
        // initContent registers listeners on the widget fields, so it has to run after every
        // findViewById above.
        initContent();
        handler = new ResetVerifyCodeGettingHandler(vc);

        // Only actionVerifycode does any work: it sends the get-code click on to
        // getValidVerifycode with the phone and captcha texts.
        actionListener = new ActionListener() {
            @Override
            public void actionClose() {
            }
            @Override
            public void actionVerifycode(final String phone, final String captchaCode) {
                getValidVerifycode(phone, captchaCode);
            }
            @Override
            public void actionValid(final String phone, final String verifycode) {
            }
        };
    }

    private void initContent() {
        // The delete icon is shown only while the phone field has focus and holds text; the tag is
        // recorded only when the icon goes from INVISIBLE to visible, so each appearance records
        // it once rather than once per keystroke.
        edtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable editable) {
                if (edtPhone.isFocused() && editable.length() > 0) {
                    if (imgPhoneDel.getVisibility() == View.INVISIBLE) {
                        TagRecorder.onTag(mContext, TagIds.getTag(77));
                    }
                    imgPhoneDel.setVisibility(View.VISIBLE);
                } else {
                    imgPhoneDel.setVisibility(View.INVISIBLE);
                }
                checkInput();
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
        });
        // Keeps the delete icon in step when focus moves without the text changing, a case the
        // text watcher never sees.
        edtPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && edtPhone.getText().length() > 0) {
                    imgPhoneDel.setVisibility(View.VISIBLE);
                } else {
                    imgPhoneDel.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Unlike the phone icon, this icon is set to GONE, so it gives up its layout space when
        // hidden.
        edtVerifycode.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable editable) {
                if (edtVerifycode.isFocused() && editable.length() > 0) {
                    imgVerifycodeDel.setVisibility(View.VISIBLE);
                } else {
                    imgVerifycodeDel.setVisibility(View.GONE);
                }
                checkInput();
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
        });
        edtVerifycode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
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
        // Sets the button state once at start-up, before any text is typed.
        checkInput();
    }

    /**
     * Enables the upgrade button whatever the fields hold, so the calls from the text watchers
     * leave it enabled.
     */
    private void checkInput() {
        btnReg.setEnabled(true);
    }

    /**
     * Dispatches by comparing object identity, and the first matching branch wins. Example: with
     * the captcha row visible and its field empty, the first get-code branch fails its condition,
     * so control reaches the later get-code branch, which shows the empty-captcha toast instead of
     * requesting a code.
     */
    @Override
    public void onClick(final View view) {
        if (view == imgPhoneDel) {
            edtPhone.setText("");
        } else if (view == imgVerifycodeDel) {
            edtVerifycode.setText("");
        } else if (view == btnGetVerifycode
                && (linCaptcha.getVisibility() != View.VISIBLE || !TextUtils.isEmpty(edtCaptcha.getEditableText()))) {
            // The captcha text is sent even when the row is hidden; hideCaptcha clears it, so it
            // is then empty.
            actionListener.actionVerifycode(edtPhone.getEditableText().toString(), edtCaptcha.getEditableText().toString());
        } else if (view == btnReg) {
            ActionStatistics.getInstance(vc.getActivity()).onAction("guest_up_baiduphone_click");
            // The result of the web login comes back to this object's onCallback.
            SapiWebActivityNew.show (vc.getActivity(), 6, this);
        } else if (view == imgVerifycodeDel) {
            edtVerifycode.setText("");
        } else if (view == btnGetVerifycode) {
            if (linCaptcha.getVisibility() == View.VISIBLE && TextUtils.isEmpty(edtCaptcha.getEditableText())) {
                ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext, "bdp_account_phonereg_valid_empty_captcha"));
            }
        } else if (view == imgCaptchaDel) {
            edtCaptcha.setText("");
        }
        else if (view == imgChangeCaptcha) {
            loadCaptchaImage();
        }
    }

    /**
     * An empty phone number stops here with a toast and sends no request. Otherwise the account
     * service runs the request: onStart disables the button through the countdown, and both the
     * captcha-required path and the failure path stop the countdown, which re-enables the button
     * through onStop.
     */
    private void getValidVerifycode(final String phone, final String captchaCode) {
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext, "bdp_error_empty_phone_no"));
            return;
        }
        SapiAccountManager.getInstance().getAccountService().getDynamicPwd(new GetDynamicPwdCallback() {

            @Override
            public void onFinish() {
            }

            @Override
            public void onStart() {
                startCountdown();
            }

            @Override
            public void onCaptchaRequired(GetDynamicPwdResult result) {
                requireCaptcha();
                stopCountdown();
            }

            @Override
            public void onSuccess(GetDynamicPwdResult result) { // 发送短信成功
                ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext, "bdp_account_phonereg_sent_verifycode"));
                hideCaptcha();
            }

            @Override
            public void onFailure(GetDynamicPwdResult result) {
                // A failure with result code 6 shows the captcha row, the same as
                // onCaptchaRequired does.
                if (result != null && result.getResultCode() == 6) {
                    requireCaptcha();
                }
                // A null result skips the log and the toast, but the countdown below is still
                // stopped.
                if (result != null) {
                    LogUtils.logDebug("BaiduPlatformSDK", "pass send valid verifycode failed. result: " + result.getResultCode()
                                                + ", " + result.getResultMsg());
                    ToastUtils.showToast(mContext, result.getResultMsg());
                }
                stopCountdown();
            }
        }, phone, captchaCode);
    }

    /**
     * Checks the phone first, then the code, and toasts on the first one that is empty; the
     * loading indicator covers the login from onStart to onFinish, and a successful login goes on
     * to doUpgrade with the same phone number.
     */
    private void doValid(final String phoneNumber, final String verifyCode) {
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext, "bdp_error_empty_phone_no"));
            return;
        }
        if (TextUtils.isEmpty(verifyCode)) {
            ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext, "bdp_error_empty_verifycode"));
            return;
        }
        final DynamicPwdLoginCallback callback = new DynamicPwdLoginCallback() {
            @Override
            public void onFinish() { // 短信登录完成
                vc.loadStatusHide();
            }

            @Override
            public void onStart() { // 开始短信登录
                vc.loadStatusShow(null);
            }

            @Override
            public void onFailure(DynamicPwdLoginResult result) {
                // Logs the result code and message, then shows the service's message to the user.
                LogUtils.logDebug("BaiduPlatformSDK", "pass sms login failed. result: " + result.getResultCode()
                                        + ", " + result.getResultMsg());
                ToastUtils.showToast(mContext, result.getResultMsg());
            }

            @Override
            public void onSuccess(DynamicPwdLoginResult result) { // 短信登录成功
                doUpgrade(phoneNumber);
            }
        };
        SapiAccountManager.getInstance().getAccountService().dynamicPwdLogin(callback, phoneNumber, verifyCode);
    }
    /**
     * The loading indicator opened here is hidden first thing in the upgrade callback. Status 0
     * records the success statistic and forwards the result; status 95 goes to
     * AccountForbiddenProcessor with an empty callback, so upgradeCallback is not told; any other
     * status is forwarded unchanged.
     */
    private void doUpgrade(final String phoneNumber) {
        vc.loadStatusShow(ResourceHelper.getStringId(mContext, "bdp_dialog_loading_account_created_login"));
        // The session value is read when this method is called, that is, after the login that sets
        // it has finished.
        String bduss =  SapiAccountManager.getInstance().getSession("bduss");
        AccountActions.upgradeGuest(mContext,phoneNumber, bduss, new ICallback<Object>() {
            @Override
            public void onCallback(final int status, final String msg, final Object result) {
                vc.loadStatusHide();
                if (status == 0) {
                    ActionStatistics.getInstance(vc.getActivity()).onAction("guest_up_baiduphone_success");
                    if(upgradeCallback!=null){
                        upgradeCallback.onCallback(status,msg,result);
                    }
                } else if (status == 95) {
                    AccountForbiddenProcessor.process(vc.getActivity(),msg, new ForbiddenCallback() {
                        @Override
                        public void onCallback() {
                        }
                    });
                } else {
                    if(upgradeCallback!=null){
                        upgradeCallback.onCallback(status,msg,result);
                    }
                }
            }
        });

    }
    /**
     * onStart shows 60 and disables the button; onProcess shows 60 minus the count passed in, for
     * example 45 when the count is 15. Once the count reaches 60, or the activity is finishing, it
     * calls stop, and onStop restores the re-get label and re-enables the button.
     */
    private class ResetVerifyCodeGettingHandler extends CountdownHandler<ViewController> {
        public ResetVerifyCodeGettingHandler(final ViewController controller) {
            super(controller);
        }
        @Override
        protected void onStart(final ViewController controller) {
            btnGetVerifycode.setText(controller.getContext().getString(ResourceHelper.getStringId(controller.getContext(),
                                                                                     "bdp_account_phonereg_verifycode_getting"),
                                     60));
            btnGetVerifycode.setEnabled(false);
        }
        @Override
        protected void onProcess(final ViewController controller, final int count) {
            // The finishing check stops updates to the button once its activity is closing.
            if (count < 60 && !controller.getActivity().isFinishing()) {
                btnGetVerifycode.setText(controller.getContext().getString(ResourceHelper.getStringId(controller.getContext(),
                                                                                         "bdp_account_phonereg_verifycode_getting"),
                                         60 - count));
            } else {
                stop();
            }
        }
        @Override
        protected void onStop(final ViewController controller) {
            btnGetVerifycode.setText(ResourceHelper.getStringId(controller.getContext(), "bdp_account_phonereg_verifycode_reget"));
            btnGetVerifycode.setEnabled(true);
        }
    }

    /**
     * Stops a running countdown before starting again, so a second request restarts the label from
     * 60.
     */
    public void startCountdown() {
        if (handler.isRunning()) {
            handler.stop();
        }
        handler.start();
    }

    /**
     * Stop is only called while a countdown is running.
     */
    public void stopCountdown() {
        if (handler.isRunning()) {
            handler.stop();
        }
    }

    /**
     * Callbacks for the view's actions; only actionVerifycode has a body in the listener built by
     * initView.
     */
    public interface ActionListener {
        void actionVerifycode(final String phone, final String captchaCode);
        void actionValid(final String phone, final String verifyCode);
        void actionClose();
    }

    /**
     * Clearing the field makes sure an old captcha is not sent with the next code request.
     */
    public void hideCaptcha() {
        linCaptcha.setVisibility(View.GONE);
        edtCaptcha.setText("");
    }

    /**
     * Shows the row, moves focus to the captcha field and fetches a fresh image.
     */
    public void requireCaptcha() {
        linCaptcha.setVisibility(View.VISIBLE);
        edtCaptcha.requestFocus();
        loadCaptchaImage();
    }
    /**
     * Does nothing when the account service has no captcha key, so the current image stays.
     * Otherwise onStart clears the typed captcha and shows the spinner, and onFinish restores the
     * image view whether or not the fetch succeeded.
     */
    private void loadCaptchaImage() {
        String captchaKey = SapiAccountManager.getInstance().getAccountService().getCaptchaKey();
        if (!TextUtils.isEmpty(captchaKey)) {
            SapiAccountManager.getInstance().getAccountService().getCaptcha(new SapiCallback<GetCaptchaResult>() {
                @Override
                public void onSuccess(GetCaptchaResult result) {
                    LogUtils.log("BaiduPlatformSDK", "pass getCaptcha success");
                    // decodeByteArray returns null for bytes it cannot decode, and
                    // setImageBitmap(null) then clears the image.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(result.captchaImage, 0, result.captchaImage.length);
                    imgCaptcha.setImageBitmap(bitmap);
                }

                @Override
                public void onFailure(GetCaptchaResult result) {
                    LogUtils.log("BaiduPlatformSDK", "pass getCaptcha fail");
                }
                @Override
                public void onStart() {
                    edtCaptcha.setText("");
                    setVerifyCodeLoading(true);
                }

                @Override
                public void onFinish() {
                    setVerifyCodeLoading(false);
                }
            });
        }
    }
    /**
     * Swaps the captcha image and the spinner. The background of imgCaptchaLoading is cast to
     * AnimationDrawable, so the layout must give it an animation-list background or the cast
     * throws.
     */
    private void setVerifyCodeLoading(boolean isLoading) {
        if (isLoading) {
            imgCaptcha.setVisibility(View.INVISIBLE);
            imgCaptchaLoading.setVisibility(View.VISIBLE);
            ((AnimationDrawable) imgCaptchaLoading.getBackground()).start();
        } else {
            imgCaptcha.setVisibility(View.VISIBLE);
            imgCaptchaLoading.setVisibility(View.INVISIBLE);
            ((AnimationDrawable) imgCaptchaLoading.getBackground()).stop();
        }
    }

    /**
     * Sets the activity's finish result to status 0 with the passport login string and a null
     * result object.
     */
    private void finishWithSuccess() {
        Context context = vc.getViewControllerManager().getActivity();
        vc.getViewControllerManager().setFinishActivityCallbackResult(
            0,
            context.getString(ResourceHelper.getStringId(context, "bdp_passport_login")), null);
    }

    /**
     * Rebuilds the view only when rootView is null; because the constructor already ran initView,
     * this normally returns the same view each time.
     */
    public View getView() {
        if (rootView == null) {
            initView();
        }
        return rootView;
    }

    /**
     * Receives the web login result. Status 0 calls doUpgrade with an empty phone string; any
     * other status toasts msg, or the generic login-failure string when msg is null.
     */
    @Override
    public void onCallback(int status, String msg, Object result) {
        if (status == 0) {
            doUpgrade("");
        } else {
            LogUtils.log("BaiduPlatformSDK", "pass login fail");
            if (msg == null) {
                msg = vc.getActivity().getString(ResourceHelper.getStringId(vc.getActivity(), "bdp_error_fail_login"));
            }
            ToastUtils.showToast(vc.getContext(), msg);
        }
    }

    /**
     * Returning false leaves the touch event unconsumed, so the view's normal handling still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}

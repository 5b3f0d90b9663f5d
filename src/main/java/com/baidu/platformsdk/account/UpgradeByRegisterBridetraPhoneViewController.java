/*
 * Builds the form for upgrading a guest account by phone number. The user enters a phone number
 * and asks for a verification code, with an image captcha row when one is required, then submits
 * the code. Get-code clicks go through actionListener to getValidVerifycode, which requests the
 * code and, when the request is accepted, starts a countdown that disables the button. The
 * register button runs doUpgrade, which sends the phone number and code and hands the result to
 * the UpgradeResultListener. Every widget field is filled by initView, which the constructor runs
 * before anything else.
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
import com.baidu.platformsdk.account.util.AccountForbiddenProcessor;
import com.baidu.platformsdk.account.util.CountdownHandler;
import com.baidu.platformsdk.account.util.ForbiddenCallback;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.utils.LogUtils;
import com.baidu.platformsdk.utils.ActionStatistics;
import com.baidu.platformsdk.utils.ToastUtils;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.callback.SapiCallback;
import com.baidu.sapi2.result.GetCaptchaResult;

/**
 * Also registered as the click listener for the delete icons, the two buttons and the captcha
 * controls, so every click arrives in onClick.
 */
public class UpgradeByRegisterBridetraPhoneViewController implements View.OnClickListener, View.OnTouchListener {
    private Button btnGetVerifycode;
    private Button btnReg;
    private EditText edtPhone;
    private ImageView imgPhoneDel;
    private EditText edtVerifycode;
    private ImageView imgVerifycodeDel;
    private EditText edtCaptcha;
    private ImageView imgCaptcha, imgCaptchaLoading;
    private ImageView imgCaptchaDel, imgChangeCaptcha;
    private LinearLayout linCaptcha;
    private ViewController vc;
    private View v;

    /**
     * Drives the get-code button's countdown label, and it is created once per initView.
     */
    private ResetVerifyCodeGettingHandler handler;
    private boolean isBaiduChannel;
    /**
     * Receives the upgrade result for any code except 0 and 95, and for code 0. It may be null,
     * and each use checks for that.
     */
    private UpgradeResultListener upgradeCallback;
    /**
     * Indirection between the get-code click and the request. Only actionVerifycode does anything
     * in this implementation.
     */
    private ActionListener actionListener;

    /**
     * Inflates and wires the whole view immediately, so getView normally returns the view without
     * inflating it again.
     */
    public UpgradeByRegisterBridetraPhoneViewController(ViewController vc, boolean isBaiduChannel,
            UpgradeResultListener upgradeCallback) {
        this.vc = vc;
        this.isBaiduChannel = isBaiduChannel;
        this.upgradeCallback = upgradeCallback;
        initView();
    }

    /**
     * Must run before any other method because it assigns mContext, the root view and every widget
     * field that the listeners and handlers read.
     */
    protected void initView() {
        mContext = vc.getContext();
        // Inflated with no parent, so the caller decides where the returned root view is attached.
        v = LayoutInflater.from(mContext).inflate(
                ResourceHelper.getLayoutId(mContext, "bdp_view_controller_account_visitor_bind_dk_phone"), null);

        edtPhone = (EditText) v.findViewById(ResourceHelper.getId(mContext, "edtPhone"));
        imgPhoneDel = (ImageView) v.findViewById(ResourceHelper.getId(mContext, "imgPhoneDel"));
        edtVerifycode = (EditText) v.findViewById(ResourceHelper.getId(mContext, "edtVerifycode"));
        imgVerifycodeDel = (ImageView) v.findViewById(ResourceHelper.getId(mContext, "imgVerifycodeDel"));
        btnGetVerifycode = (Button) v.findViewById(ResourceHelper.getId(mContext, "btnGetVerifycode"));
        btnReg = (Button) v.findViewById(ResourceHelper.getId(mContext, "btnReg"));

        linCaptcha = (LinearLayout) v.findViewById(ResourceHelper.getId(mContext, "linCaptcha"));
        edtCaptcha = (EditText) v.findViewById(ResourceHelper.getId(mContext, "edtCaptcha"));
        imgCaptchaDel = (ImageView) v.findViewById(ResourceHelper.getId(mContext, "imgCaptchaDel"));
        imgCaptcha = (ImageView) v.findViewById(ResourceHelper.getId(mContext, "imgCaptcha"));
        imgCaptchaLoading = (ImageView) v.findViewById(ResourceHelper.getId(mContext, "imgCaptchaLoading"));
        imgChangeCaptcha = (ImageView) v.findViewById(ResourceHelper.getId(mContext, "imgChangeCaptcha"));

        // Runs only after all the findViewById lookups above, because it attaches listeners to
        // those widgets.
        initContent();

        // Built after the buttons are found, because its callbacks change btnGetVerifycode's text
        // and enabled state.
        handler = new ResetVerifyCodeGettingHandler(vc);

        actionListener = new ActionListener() {
            @Override
            public void actionVerifycode(String phone, String captcha) {
                getValidVerifycode(phone, captcha);
            }

            @Override
            public void actionValid(String phone, String verifyCode) {
            }

            @Override
            public void actionClose() {
            }
        };
    }

    /**
     * Keeps each delete icon visible only while its field has focus and holds text, and reruns
     * checkInput after every edit.
     */
    private void initContent() {
        edtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A tag is recorded only when the icon changes from invisible to visible. Typing a
                // second character while the icon is already shown records nothing more.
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
        // Focus changes do not fire the TextWatcher, so the icon is updated here as well. Leaving
        // a non-empty field hides the icon, and coming back shows it again.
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
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This icon uses GONE rather than INVISIBLE, so it gives up its layout space when
                // hidden, unlike the phone icon.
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

        // Sets the register button's initial state once the listeners are attached.
        checkInput();
    }

    /**
     * Enables the register button whatever the field contents are, so empty-input checks happen
     * later, inside doUpgrade.
     */
    private void checkInput() {
        btnReg.setEnabled(true);
    }

    /**
     * Branches are tested in order, and the first match wins. A get-code click only reaches the
     * later btnGetVerifycode branch when the earlier guarded branch failed.
     */
    @Override
    public void onClick(View v) {
        if (v == imgPhoneDel) {
            edtPhone.setText("");
        } else if (v == imgVerifycodeDel) {
            edtVerifycode.setText("");
        } else if (v == btnGetVerifycode
                && (linCaptcha.getVisibility() != View.VISIBLE || !TextUtils.isEmpty(edtCaptcha.getEditableText()))) {
            actionListener.actionVerifycode(edtPhone.getEditableText().toString(),
                    edtCaptcha.getEditableText().toString());
        } else if (v == btnReg) {
            ActionStatistics.getInstance(vc.getActivity()).onAction("guest_reg_duokuphone_click");
            doUpgrade(edtPhone.getEditableText().toString(), edtVerifycode.getEditableText().toString());
        } else if (v == imgVerifycodeDel) {
            edtVerifycode.setText("");
        } else if (v == btnGetVerifycode) {
            if (linCaptcha.getVisibility() == View.VISIBLE && TextUtils.isEmpty(edtCaptcha.getEditableText())) {
                ToastUtils.showToast(mContext,
                        ResourceHelper.getStringId(mContext, "bdp_account_phonereg_valid_empty_captcha"));
            }
        } else if (v == imgCaptchaDel) {
            edtCaptcha.setText("");
        } else if (v == imgChangeCaptcha) {
            loadCaptchaImage();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Only checks that the phone number is non-empty. The captcha argument is not sent with the
     * request.
     */
    private void getValidVerifycode(final String phone, String captcha) {
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext,
                    "bdp_error_empty_phone_no"));
            return;
        }

        ActionStatistics.getInstance(vc.getActivity()).onAction("guest_reg_duokuphone_send");
        // The loading status stays up until the callback below hides it, whatever code comes back.
        vc.loadStatusShow(ResourceHelper.getStringId(mContext, "bdp_amazing_loading"));
        AccountActions.requestPhoneVerifyCode(vc.getActivity(), phone, "3", new ICallback<Void>() {

            @Override
            public void onCallback(int resultCode, String msg, Void data) {
                vc.loadStatusHide();

                // Code 0 starts the countdown silently. Code 113 also starts the countdown but
                // shows the server message, and any other code only shows the message.
                if (resultCode == 0) {
                    startCountdown();
                } else if (resultCode == 113) {
                    startCountdown();
                    ToastUtils.showToast(vc.getContext(), msg);
                } else {
                    ToastUtils.showToast(vc.getContext(), msg);
                }
            }
        });
    }

    /**
     * Stops at the first empty field, phone number first, with a toast naming that field, so no
     * request is sent with blank input.
     */
    private void doUpgrade(final String phone, String verifycode) {
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext,
                    "bdp_error_empty_phone_no"));
            return;
        }

        if (TextUtils.isEmpty(verifycode)) {
            ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext,
                    "bdp_error_empty_verifycode"));
            return;
        }

        // The loading status shown here is hidden first thing in the callback, before any result
        // handling.
        vc.loadStatusShow(ResourceHelper
                .getStringId(vc.getContext(), "bdp_dialog_loading_login"));
        AccountActions.upgradeGuestByPhone(vc.getContext(), phone, verifycode,
                new ICallback<Object>() {

                    @Override
                    public void onCallback(final int resultCode, final String msg, final Object data) {
                        vc.loadStatusHide();
                        // On code 0 the success action is recorded before the listener is told, so
                        // the count is kept even when the listener is null.
                        if (resultCode == 0) {
                            ActionStatistics.getInstance(vc.getActivity())
                                    .onAction("guest_reg_duokuphone_success");
                            if (upgradeCallback != null) {
                                upgradeCallback.onCallback(resultCode, msg, data);
                            }
                        } else if (resultCode == 95) {
                            AccountForbiddenProcessor.process(vc.getActivity(), msg, new ForbiddenCallback() {
                                @Override
                                public void onCallback() {
                                }
                            });
                        } else {
                            if (upgradeCallback != null) {
                                upgradeCallback.onCallback(resultCode, msg, data);
                            }
                        }
                    }
                });
    }

    /**
     * Counts down on the get-code button. Being an inner class, it writes directly to the outer
     * controller's btnGetVerifycode.
     */
    private class ResetVerifyCodeGettingHandler extends CountdownHandler<ViewController> {

        public ResetVerifyCodeGettingHandler(ViewController controller) {
            super(controller);
        }

        /**
         * Shows the full count of 60 and disables the button, so no second request can be made
         * while the countdown runs.
         */
        @Override
        protected void onStart(ViewController controller) {
            btnGetVerifycode.setText(controller
                    .getContext()
                    .getString(
                            ResourceHelper
                                    .getStringId(controller.getContext(),
                                            "bdp_account_phonereg_verifycode_getting"),
                            60));
            btnGetVerifycode.setEnabled(false);
        }

        /**
         * Tick i shows 60 minus i. For example, i = 1 shows 59 and i = 59 shows 1, while i = 60 or
         * a finishing activity stops the countdown.
         */
        @Override
        protected void onProcess(ViewController controller, int i) {
            if (i < 60 && !controller.getActivity().isFinishing()) {
                btnGetVerifycode.setText(controller
                        .getContext()
                        .getString(
                                ResourceHelper
                                        .getStringId(controller.getContext(),
                                                "bdp_account_phonereg_verifycode_getting"),
                                (60 - i)));
            } else {
                stop();
            }
        }

        /**
         * Puts back the re-get label and enables the button again. This runs at the end of a
         * countdown and also on an early stop.
         */
        @Override
        protected void onStop(ViewController controller) {
            btnGetVerifycode.setText(ResourceHelper.getStringId(controller
                    .getContext(), "bdp_account_phonereg_verifycode_reget"));
            btnGetVerifycode.setEnabled(true);
        }
    }

    /**
     * Stops a countdown that is already running before starting a new one, so a repeated success
     * restarts from 60 instead of running two countdowns.
     */
    public void startCountdown() {
        if (handler.isRunning()) {
            handler.stop();
        }

        handler.start();
    }

    /**
     * Safe to call when nothing is running, because the stop only happens if the handler reports
     * that it is running.
     */
    public void stopCountdown() {
        if (handler.isRunning()) {
            handler.stop();
        }
    }

    /**
     * Clears the captcha text along with hiding the row, so a stale captcha does not let a later
     * get-code click through.
     */
    public void hideCaptcha() {
        linCaptcha.setVisibility(View.GONE);
        edtCaptcha.setText("");
    }

    /**
     * Shows the captcha row, moves focus to its field and fetches a fresh image. After this,
     * get-code clicks need captcha text.
     */
    public void requireCaptcha() {
        linCaptcha.setVisibility(View.VISIBLE);
        edtCaptcha.requestFocus();
        loadCaptchaImage();
    }

    /**
     * Asks the account service for an image only when it already holds a captcha key. With an
     * empty key nothing happens, and the old image stays.
     */
    private void loadCaptchaImage() {
        String captchaKey = SapiAccountManager.getInstance().getAccountService().getCaptchaKey();
        if (!TextUtils.isEmpty(captchaKey)) {
            SapiAccountManager.getInstance().getAccountService().getCaptcha(new SapiCallback<GetCaptchaResult>() {

                @Override
                public void onSuccess(final GetCaptchaResult result) {
                    LogUtils.log("BaiduPlatformSDK", "pass getCaptcha success");
                    // Decodes the returned bytes as a bitmap and shows it in the captcha image
                    // view.
                    Bitmap image = BitmapFactory.decodeByteArray(result.captchaImage, 0,
                            result.captchaImage.length);
                    imgCaptcha.setImageBitmap(image);
                }

                @Override
                public void onFailure(final GetCaptchaResult result) {
                    LogUtils.log("BaiduPlatformSDK", "pass getCaptcha fail");
                }

                // Clears the captcha text and swaps the image for the loading animation before the
                // request runs.
                @Override
                public void onStart() {
                    edtCaptcha.setText("");
                    setVerifyCodeLoading(true);
                }

                // Brings the image view back whether the request succeeded or failed. After a
                // failure the previous image is still shown.
                @Override
                public void onFinish() {
                    setVerifyCodeLoading(false);
                }
            });
        }
    }

    /**
     * Casts the loading view's background to AnimationDrawable, so that background must be an
     * animation drawable or this throws.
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
     * Sets the finish-activity result to code 0, together with the localized login action string
     * and no data.
     */
    private void finishWithSuccess() {
        Context c = vc.getViewControllerManager().getActivity();
        String action = c.getString(ResourceHelper.getStringId(c,
                "bdp_passport_login"));
        vc.getViewControllerManager().setFinishActivityCallbackResult(0, action,
                null);
    }

    /**
     * Callbacks the controller fires from its own clicks. This class provides its own instance in
     * initView.
     */
    public interface ActionListener {
        void actionVerifycode(String phone, String captcha);

        void actionValid(String phone, String verifyCode);

        void actionClose();
    }

    /**
     * Assigned at the start of initView and read by the listeners and toasts afterwards.
     */
    private Context mContext;

    /**
     * Inflates the view again only if v is null. Since the constructor already calls initView,
     * this normally returns the existing view.
     */
    public View getView() {
        if (v == null) {
            initView();
        }
        return v;
    }

}

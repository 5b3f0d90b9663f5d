/*
 * Drives a phone-number registration screen whose views are found by resource name in
 * onCreateView, so every other method depends on that having run first. Text and focus listeners
 * show or hide the clear buttons, and every click goes through onClick. Asking for a code goes
 * through actionListener to getValidVerifycode, which calls AccountActions.requestPhoneVerifyCode
 * and, on success, starts a countdown that keeps the get-code button disabled. Registering checks
 * both fields and then calls AccountActions.registerByPhone, which finishes the host with result 0
 * on success. requireCaptcha and hideCaptcha switch an optional captcha panel whose image comes
 * from SapiAccountManager's account service.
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

import com.baidu.platformsdk.ICallback;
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
import com.baidu.sapi2.callback.SapiCallback;
import com.baidu.sapi2.result.GetCaptchaResult;

public class RegisterBridetraByPhoneViewController extends ViewController implements View.OnClickListener,
        View.OnTouchListener {
    /**
     * The only implementation in this class is the anonymous one built in onCreateView, where
     * actionVerifycode forwards to getValidVerifycode and the other two methods have empty bodies.
     */
    public static interface ActionListener {
        void actionVerifycode(String phoneNo, String captcha);

        void actionValid(String phoneNo, String validCode);

        void actionClose();
    }

    private View rootView;
    private Context mContext;

    private EditText edtPhone;
    private ImageView imgPhoneDel;
    private EditText edtVerifycode;
    private ImageView imgVerifycodeDel;
    private LinearLayout linCaptcha;
    private EditText edtCaptcha;
    private ImageView imgCaptchaDel;
    private ImageView imgCaptcha;
    private ImageView imgCaptchaLoading;
    private ImageView imgChangeCaptcha;
    private Button btnGetVerifycode;
    private Button btnReg;

    private ActionListener actionListener;

    /**
     * Created in onCreateView, so startCountdown and stopCountdown must not be called before the
     * view exists.
     */
    private ResetVerifyCodeGettingHandler handler;

    public RegisterBridetraByPhoneViewController(ViewControllerManager viewControllerManager) {
        super(viewControllerManager);
    }

    @Override
    protected View onCreateView(Activity activity) {
        // mContext comes from getActivity() rather than the activity parameter, and every later
        // view lookup and resource id is resolved through it.
        mContext = getActivity();
        rootView = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId(mContext,
                        "bdp_view_controller_account_phonereg_dk_new"), null);
        edtPhone = (EditText) rootView.findViewById(ResourceHelper.getId(mContext, "edtPhone"));
        imgPhoneDel = (ImageView) rootView.findViewById(ResourceHelper.getId(mContext, "imgPhoneDel"));
        edtVerifycode = (EditText) rootView.findViewById(ResourceHelper.getId(mContext, "edtVerifycode"));
        imgVerifycodeDel =
                (ImageView) rootView.findViewById(ResourceHelper.getId(mContext, "imgVerifycodeDel"));
        btnGetVerifycode =
                (Button) rootView.findViewById(ResourceHelper.getId(mContext, "btnGetVerifycode"));
        btnReg = (Button) rootView.findViewById(ResourceHelper.getId(mContext, "btnReg"));
        linCaptcha =
                (LinearLayout) rootView.findViewById(ResourceHelper.getId(mContext, "linCaptcha"));
        edtCaptcha = (EditText) rootView.findViewById(ResourceHelper.getId(mContext, "edtCaptcha"));
        imgCaptchaDel =
                (ImageView) rootView.findViewById(ResourceHelper.getId(mContext, "imgCaptchaDel"));
        imgCaptcha = (ImageView) rootView.findViewById(ResourceHelper.getId(mContext, "imgCaptcha"));
        imgCaptchaLoading =
                (ImageView) rootView.findViewById(ResourceHelper.getId(mContext, "imgCaptchaLoading"));
        imgChangeCaptcha =
                (ImageView) rootView.findViewById(ResourceHelper.getId(mContext, "imgChangeCaptcha"));
        // initContent runs before handler and actionListener are assigned, which is fine because
        // its listeners only react to later input and its checkInput call touches only btnReg.
        initContent();

        // The countdown gets this controller as its target, and its callbacks read the context and
        // activity through that target.
        handler = new ResetVerifyCodeGettingHandler(this);
        actionListener = new ActionListener() {
            @Override
            public void actionVerifycode(String phoneNo, String captcha) {
                getValidVerifycode(phoneNo, captcha);
            }

            @Override
            public void actionValid(String phoneNo, String validCode) {
            }

            @Override
            public void actionClose() {
            }
        };

        return rootView;
    }

    private void initContent() {
        // 控制手机号码删除按钮的显示及隐藏
        edtPhone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while the field has focus and text; the tag is
                // recorded only on the switch from INVISIBLE to VISIBLE, so it fires once per
                // appearance rather than on every keystroke.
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
        edtPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Keeps the clear button in step when focus moves without the text changing, for
                // example tabbing away from a filled field hides it.
                if (hasFocus && edtPhone.getText().length() > 0) {
                    imgPhoneDel.setVisibility(View.VISIBLE);
                } else {
                    imgPhoneDel.setVisibility(View.INVISIBLE);
                }
            }
        });
        // 控制验证码删除按钮的显示及隐藏
        edtVerifycode.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unlike the phone field, this clear button hides with GONE, so it gives up its
                // layout space while hidden.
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
        // Button OnClick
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
        // The register button is enabled no matter what has been typed; empty fields are caught in
        // doReg instead.
        btnReg.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Branches are tested in order and the first match wins, so the two get-code branches
        // split on the captcha state.
        if (v == imgPhoneDel) {
            edtPhone.setText("");
        } else if (v == imgVerifycodeDel) {
            edtVerifycode.setText("");
        } else if (v == btnGetVerifycode
                && (linCaptcha.getVisibility() != View.VISIBLE || !TextUtils.isEmpty(edtCaptcha.getEditableText()))) {
            // Taken when the captcha panel is hidden or its field has text; the captcha text is
            // read even when the panel is hidden, and hideCaptcha leaves it empty in that case.
            actionListener.actionVerifycode(edtPhone.getEditableText().toString(), edtCaptcha.getEditableText()
                    .toString());
        } else if (v == btnReg) {
            doReg(edtPhone.getEditableText().toString(), edtVerifycode.getEditableText().toString());
        } else if (v == imgVerifycodeDel) {
            edtVerifycode.setText("");
        } else if (v == btnGetVerifycode) {
            // Reached only when the earlier get-code test failed, that is, the captcha panel is
            // visible and empty, so the user is told to enter the captcha.
            if (linCaptcha.getVisibility() == View.VISIBLE && TextUtils.isEmpty(edtCaptcha.getEditableText())) {
                ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext,"bdp_account_phonereg_valid_empty_captcha"));
            }
        } else if (v == imgCaptchaDel) {
            edtCaptcha.setText("");
        } else if (v == imgChangeCaptcha) {
            loadCaptchaImage();
        }
    }

    private void getValidVerifycode(String phoneNo, String captcha) {
        // An empty phone number shows a toast and sends no request.
        if (TextUtils.isEmpty(phoneNo)) {
            ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext,"bdp_error_empty_phone_no"));
            return;
        }
        // The loading state shown here is hidden again in the callback, whatever the result.
        loadStatusShow(ResourceHelper.getStringId(getContext(), "bdp_amazing_loading"));
        AccountActions.requestPhoneVerifyCode(getActivity(), phoneNo, "1", new ICallback<Void>() {

            @Override
            public void onCallback(int resultCode, String resultDesc, Void content) {
                loadStatusHide();
                // Result code 0 starts the countdown; any other code shows resultDesc and leaves
                // the button enabled.
                if (resultCode == 0) {
                    startCountdown();
                } else {
                    ToastUtils.showToast(getContext(), resultDesc);
                }
            }
        });
    }

    private void doReg(String phoneNo, String verifyCode) {
        // The phone is checked before the code, so with both empty only the phone error is shown.
        if (TextUtils.isEmpty(phoneNo)) {
            ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext,"bdp_error_empty_phone_no"));
            return;
        }
        if (TextUtils.isEmpty(verifyCode)) {
            ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext,"bdp_error_empty_verifycode"));
            return;
        }

        loadStatusShow(ResourceHelper.getStringId(getContext(), "bdp_dialog_loading_login"));
        AccountActions.registerByPhone(getContext(), phoneNo, verifyCode, new ICallback<Object>() {

            @Override
            public void onCallback(int resultCode, String resultDesc, Object content) {
                loadStatusHide();
                // On success the host is finished with result 0 and the login string; on failure
                // the screen stays open and shows resultDesc.
                if (resultCode == 0) {
                    setFinishActivityCallbackResult(0,
                            getContext().getString(ResourceHelper.getStringId(getContext(),"bdp_passport_login")), null);
                } else {
                    ToastUtils.showToast(getContext(), resultDesc);
                }
            }
        });
    }

    /**
     * Runs the resend countdown on the get-code button: onStart shows 60 and disables it,
     * onProcess counts down, and onStop restores it.
     */
    private class ResetVerifyCodeGettingHandler extends CountdownHandler<ViewController> {
        public ResetVerifyCodeGettingHandler(ViewController target) {
            super(target);
        }

        @Override
        protected void onStart(ViewController target) {
            btnGetVerifycode.setText(target.getContext().getString(ResourceHelper.getStringId(target.getContext(),
                            "bdp_account_phonereg_verifycode_getting"), 60));
            btnGetVerifycode.setEnabled(false);
        }

        @Override
        protected void onProcess(ViewController target, int next) {
            // Shows the seconds left as 60 - next, so next = 15 shows 45; once next reaches 60, or
            // the activity is finishing, the countdown is stopped instead of updating a dead
            // screen.
            if (next < 60 && !target.getActivity().isFinishing()) {
                btnGetVerifycode.setText(target.getContext().getString(ResourceHelper.getStringId(target.getContext(),
                                "bdp_account_phonereg_verifycode_getting"), 60 - next));
            } else {
                stop();
            }
        }

        @Override
        protected void onStop(ViewController target) {
            // Switches the button to the re-get text and enables it again so another code can be
            // requested.
            btnGetVerifycode.setText(ResourceHelper.getStringId(target.getContext(),"bdp_account_phonereg_verifycode_reget"));
            btnGetVerifycode.setEnabled(true);
        }
    }

    public void startCountdown() {
        // A running countdown is stopped first, so a new successful request always restarts from
        // 60 instead of overlapping the old one.
        if (handler.isRunning()) {
            handler.stop();
        }
        handler.start();
    }

    public void stopCountdown() {
        if (handler.isRunning()) {
            handler.stop();
        }
    }

    public void hideCaptcha() {
        // Clearing the text stops an old captcha from being sent after the panel is shown again.
        linCaptcha.setVisibility(View.GONE);
        edtCaptcha.setText("");
    }

    public void requireCaptcha() {
        // Shows the panel, moves focus to the captcha field and fetches a fresh image.
        linCaptcha.setVisibility(View.VISIBLE);
        edtCaptcha.requestFocus();
        loadCaptchaImage();
    }

    private void loadCaptchaImage() {
        // The image is fetched only when the account service has a non-empty captcha key;
        // otherwise nothing changes and the current image stays.
        if(!TextUtils.isEmpty(SapiAccountManager.getInstance().getAccountService().getCaptchaKey())){
            SapiAccountManager.getInstance().getAccountService().getCaptcha(new SapiCallback<GetCaptchaResult>() {
                @Override
                public void onSuccess(GetCaptchaResult result) {
                    LogUtils.logToFile("BaiduPlatformSDK", "pass getCaptcha success");
                    // The image arrives as encoded bytes and is decoded over its whole length into
                    // a bitmap for the ImageView.
                    Bitmap bmp = BitmapFactory.decodeByteArray(result.captchaImage, 0, result.captchaImage.length);
                    imgCaptcha.setImageBitmap(bmp);
                }

                @Override
                public void onFailure(GetCaptchaResult result) {
                    // A failed fetch is only logged, and the old image stays in place.
                    LogUtils.logToFile("BaiduPlatformSDK", "pass getCaptcha fail");
                }

                @Override
                public void onStart() {
                    // Before each fetch the old entry is cleared, since it belongs to the image
                    // being replaced, and the spinner takes the image's place until onFinish.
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

    private void setVerifyCodeLoading(boolean show) {
        // Swaps the captcha image and the spinner; the spinner's background must be an
        // AnimationDrawable, or the cast throws ClassCastException.
        if (show) {
            imgCaptcha.setVisibility(ImageView.INVISIBLE);
            imgCaptchaLoading.setVisibility(ImageView.VISIBLE);
            ((AnimationDrawable) imgCaptchaLoading.getBackground()).start();
        } else {
            imgCaptcha.setVisibility(ImageView.VISIBLE);
            imgCaptchaLoading.setVisibility(ImageView.INVISIBLE);
            ((AnimationDrawable) imgCaptchaLoading.getBackground()).stop();
        }
    }

    private void finishWithSuccess() {
        // Reports the same result 0 and login string as a successful doReg, but through the view
        // controller manager and its activity.
        Activity activity = getViewControllerManager().getActivity();
        getViewControllerManager().setFinishActivityCallbackResult(0,
                activity.getString(ResourceHelper.getStringId(activity,"bdp_passport_login")), null);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch event unconsumed, so the view goes on with its normal
        // handling.
        return false;
    }
}

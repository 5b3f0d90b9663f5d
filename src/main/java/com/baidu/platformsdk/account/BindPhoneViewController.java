/*
 * Runs the screen for binding a phone number to the account, in one of three modes taken from the
 * opening bundle: a plain bind, a bind backed by an email code, or a replacement backed by the old
 * phone's number and code. onCreateView finds the widgets, onInitView wires their listeners, and
 * onResume reads the mode and sets the title and tip on the first resume. The get-code button
 * sends a code request for the current mode, and a successful send starts a countdown that keeps
 * the button disabled. The submit button sends the bind request, and handleBindCallback either
 * reports the error or moves to a success screen. checkInput keeps submit enabled only while both
 * fields hold text.
 */
package com.baidu.platformsdk.account;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.account.util.CountdownHandler;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.analytics.BiRecorder;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.utils.ActionStatistics;
import com.baidu.platformsdk.utils.PhoneNumberUtils;
import com.baidu.platformsdk.utils.ToastUtils;

import java.util.Hashtable;

/**
 * Both button handlers branch on bindingType, so the mode must already be read from the bundle by
 * the time the user can press them.
 */
public class BindPhoneViewController extends ViewController {

    public static final String BUNDLE_KEY_BINDING_TYPE = "bundle_key_binding_type";

    /**
     * 默認的绑手机
     */
    public static final int BINDING_TYPE_NORMAL = 0;

    /**
     * 通过邮箱绑定手机
     */
    public static final int BINDING_TYPE_BY_EMAIL = 1;

    /**
     * 通过手机绑定手机
     */
    public static final int BINDING_TYPE_BY_PHONE = 2;

    /**
     * Set only in onResume; with no bundle it keeps the int default 0, which is
     * BINDING_TYPE_NORMAL.
     */
    private int bindingType;

    public static final String BUNDLE_KEY_EMAIL_CODE = "bundle_key_email_code";

    /**
     * Sent to the server only in BINDING_TYPE_BY_EMAIL mode, for both the code request and the
     * bind request.
     */
    private String emailCode;

    public static final String BUNDLE_KEY_OLD_PHONE_NO = "bundle_key_old_phone_no";

    public static final String BUNDLE_KEY_OLD_PHONE_CODE = "bundle_key_old_phone_code";

    /**
     * Used only by the bind request in BINDING_TYPE_BY_PHONE mode, not by the code request.
     */
    private String oldPhoneNo;

    /**
     * Unlike oldPhoneNo, this is sent in BINDING_TYPE_BY_PHONE mode both when requesting a code
     * and when binding.
     */
    private String oldPhoneCode;

    private TextView txtTitle;

    private TextView txtBack;

    private ImageView imgClose;

    private TextView txtTip;

    private TextView txtNewTip;

    private EditText edtPhoneNo;

    private ImageView imgPhoneNoDel;

    private Button btnGetVerifycode;

    private TextView txtSentTip;

    private EditText edtVerifycode;

    private ImageView imgVerifycodeDel;

    private Button btnSubmit;

    /**
     * Null until the first successful code request; each later success replaces it with a new
     * countdown.
     */
    private ResetPhoneVerifyCodeGettingHandler codeGettingHandler;

    public BindPhoneViewController(ViewControllerManager viewControllerManager) {
        super(viewControllerManager);
    }

    @Override
    protected View onCreateView(Activity activity) {
        // The layout and every widget id are looked up by name through ResourceHelper, so renaming
        // a resource breaks these lookups at runtime.
        View view = LayoutInflater.from(activity).inflate(ResourceHelper.getLayoutId(getContext(), "bdp_view_controller_account_bind_phone"), null);
        txtTitle = (TextView) view.findViewById(ResourceHelper.getId(getContext(), "txtTitle"));
        txtBack = (TextView) view.findViewById(ResourceHelper.getId(getContext(), "txtBack"));
        imgClose = (ImageView) view.findViewById(ResourceHelper.getId(getContext(), "imgClose"));
        txtTip = (TextView) view.findViewById(ResourceHelper.getId(getContext(), "txtTip"));
        edtPhoneNo = (EditText) view.findViewById(ResourceHelper.getId(getContext(), "edtPhoneNo"));
        imgPhoneNoDel = (ImageView) view.findViewById(ResourceHelper.getId(getContext(), "imgPhoneNoDel"));
        btnGetVerifycode = (Button) view.findViewById(ResourceHelper.getId(getContext(), "btnGetVerifycode"));
        txtSentTip = (TextView) view.findViewById(ResourceHelper.getId(getContext(), "txtSentTip"));
        edtVerifycode = (EditText) view.findViewById(ResourceHelper.getId(getContext(), "edtVerifycode"));
        imgVerifycodeDel = (ImageView) view.findViewById(ResourceHelper.getId(getContext(), "imgVerifycodeDel"));
        btnSubmit = (Button) view.findViewById(ResourceHelper.getId(getContext(), "btnSubmit"));
        txtNewTip = (TextView) view.findViewById(ResourceHelper.getId(getContext(), "txtNewTip"));
        return view;
    }

    @Override
    protected void onInitView(final Activity activity, View view) {
		// Logs that this screen was viewed to both BiRecorder and ActionStatistics; the close,
		// send and submit handlers log the same way under their own action names.
		Hashtable<String, String> tabData = new Hashtable<String, String>();
		tabData.put("actionname","bind_phone");
		BiRecorder.record("sdkvdetail", tabData);

		ActionStatistics.getInstance(getActivity()).onAction("bind_phone");

        // The back link shows only when there is a previous controller to return to; otherwise it
        // stays INVISIBLE, so it still keeps its space in the layout.
        if (canGoBack()) {
            txtBack.setVisibility(View.VISIBLE);
            txtBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPrevious(null);
                }
            });
        } else {
            txtBack.setVisibility(View.INVISIBLE);
        }

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
        		Hashtable<String, String> tabData = new Hashtable<String, String>();
        		tabData.put("actionname","bind_phone_off");
        		BiRecorder.record("sdkvdetail", tabData);
        		
        		ActionStatistics.getInstance(getActivity()).onAction("bind_phone_off");
                // Closing ends the whole activity without setting a result, whereas a successful
                // bind sets one in handleBindCallback.
                finishActivityFromController();
            }
        });

        edtPhoneNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear icon appears only while the field has focus and holds at least one
                // character; the focus listener below applies the same rule.
                if (edtPhoneNo.isFocused() == false || editable.length() <= 0) {
                    imgPhoneNoDel.setVisibility(View.INVISIBLE);
                } else {
                    imgPhoneNoDel.setVisibility(View.VISIBLE);
                }

                checkInput();

                // Any edit to the phone number halts a running countdown, so the countdown for the
                // old number does not keep counting against the new one.
                if (codeGettingHandler != null && codeGettingHandler.isRunning()) {
                    codeGettingHandler.stop();
                }
            }
        });
        edtPhoneNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus == false || edtPhoneNo.getText().length() <= 0) {
                    imgPhoneNoDel.setVisibility(View.INVISIBLE);
                } else {
                    imgPhoneNoDel.setVisibility(View.VISIBLE);
                }
            }
        });
        edtPhoneNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Every editor action, whatever its id, just hides the keyboard; returning true
                // consumes it so no default action follows.
                getViewControllerManager().hideSoftInput();
                return true;
            }
        });
        imgPhoneNoDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edtPhoneNo.setText("");
            }
        });
        btnGetVerifycode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
        		Hashtable<String, String> tabData = new Hashtable<String, String>();
        		tabData.put("actionname","bind_phone_send");
        		BiRecorder.record("sdkvdetail", tabData);
        		
        		ActionStatistics.getInstance(getActivity()).onAction("bind_phone_send");

                // Only emptiness is checked here; the number's format is left to the server, whose
                // error text reaches the user through the callback toast.
                final String phoneNo = edtPhoneNo.getText().toString();
                if (TextUtils.isEmpty(phoneNo)) {
                    ToastUtils.showToast(getContext(), ResourceHelper.getStringId(getContext(), "bdp_error_empty_phone_no"));
                    edtPhoneNo.requestFocus();
                    return;
                }

                // On success this shows the sent tip and starts a fresh countdown that keeps the
                // button disabled. On failure it re-enables the button and restores its label,
                // because the button was disabled when the request went out.
                ICallback callback = new ICallback<Void>() {
                    @Override
                    public void onCallback(int resultCode, String resultDesc, Void data) {
                        if (resultCode == 0) {
                            txtSentTip.setVisibility(View.VISIBLE);
                            codeGettingHandler = new ResetPhoneVerifyCodeGettingHandler(BindPhoneViewController.this);
                            codeGettingHandler.start();
                        } else {
                            btnGetVerifycode.setEnabled(true);
                            btnGetVerifycode.setText(ResourceHelper.getStringId(getContext(), "bdp_account_bind_phone_verifycode_get"));
                            ToastUtils.showToast(getContext(), resultDesc);
                        }
                    }
                };

                // If bindingType matches no case, succ stays false and the user sees the
                // invalid-token toast instead of a request being sent.
                boolean succ = false;
                switch (bindingType) {
                    case BINDING_TYPE_NORMAL: {
                        succ = AccountActions.sendPhoneVerifyCode(getContext(), phoneNo, callback);
                    }
                    break;

                    case BINDING_TYPE_BY_EMAIL: {
                        succ = AccountActions.sendBindPhoneCodeByEmail(getContext(), phoneNo, emailCode, callback);
                    }
                    break;

                    case BINDING_TYPE_BY_PHONE: {
                        succ = AccountActions.sendBindPhoneCodeByPhone(getContext(), phoneNo, oldPhoneCode, callback);
                    }
                    break;
                }

                // The button is disabled while the request is pending. For example, a successful
                // send leaves it disabled under the countdown label, while a failed send
                // re-enables it straight away from the callback.
                if (succ) {
                    btnGetVerifycode.setEnabled(false);
                    btnGetVerifycode.setText(ResourceHelper.getStringId(getContext(), "bdp_account_bind_phone_verifycode_getting"));
                } else {
                    ToastUtils.showToast(getContext(), ResourceHelper.getStringId(getContext(), "bdp_error_token_invalid"));
                }
            }
        });
        edtVerifycode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (edtVerifycode.isFocused() == false || editable.length() <= 0) {
                    imgVerifycodeDel.setVisibility(View.INVISIBLE);
                } else {
                    imgVerifycodeDel.setVisibility(View.VISIBLE);
                }

                checkInput();
            }
        });
        edtVerifycode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus == false || edtVerifycode.getText().length() <= 0) {
                    imgVerifycodeDel.setVisibility(View.INVISIBLE);
                } else {
                    imgVerifycodeDel.setVisibility(View.VISIBLE);
                }
            }
        });
        imgVerifycodeDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edtVerifycode.setText("");
            }
        });
        // There is no emptiness check here, because checkInput keeps this button disabled until
        // both fields hold text.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

        		Hashtable<String, String> tabData = new Hashtable<String, String>();
        		tabData.put("actionname","bind_login_phone_click");
        		BiRecorder.record("sdkvdetail", tabData);
        		
        		ActionStatistics.getInstance(getActivity()).onAction("bind_login_phone_click");

                // phoneNo is final so the callback can pass the exact submitted number to the
                // success screen, even if the field changes while the request is in flight.
                final String phoneNo = edtPhoneNo.getText().toString();
                String verifycode = edtVerifycode.getText().toString();

                ICallback callback = new ICallback<Void>() {
                    @Override
                    public void onCallback(int resultCode, String resultDesc, Void data) {
                        handleBindCallback(resultCode, resultDesc, phoneNo);
                    }
                };

                boolean succ = false;
                switch (bindingType) {
                    case BINDING_TYPE_NORMAL: {
                        succ = AccountActions.bindPhone(getContext(), phoneNo, verifycode, callback);
                    }
                    break;

                    case BINDING_TYPE_BY_EMAIL: {
                        succ = AccountActions.bindPhoneByEmail(getContext(), phoneNo, verifycode, emailCode, callback);
                    }
                    break;

                    case BINDING_TYPE_BY_PHONE: {
                        succ = AccountActions.bindPhoneByPhone(getContext(), phoneNo, verifycode, oldPhoneNo, oldPhoneCode, callback);
                    }
                    break;
                }

                // The loading dialog opens only when a request was actually sent;
                // handleBindCallback closes it, and when nothing was sent no dialog appears and no
                // message is shown.
                if (succ) {
                    loadStatusShow(ResourceHelper.getStringId(getContext(), "bdp_dialog_loading_bind"));
                }
            }
        });
        // Sets the submit button's starting state from the current field contents before any text
        // has been typed.
        checkInput();
        super.onInitView(activity, view);
    }

    @Override
    protected void onResume(boolean isFirstTime, Bundle bundle) {
        // The bundle is read only on the first resume, so returning to this screen later keeps the
        // mode and codes that were captured the first time.
        if (isFirstTime) {
            if (null != bundle) {
                // Only replacing a phone uses the "new" title and tip.
                bindingType = bundle.getInt(BUNDLE_KEY_BINDING_TYPE, BINDING_TYPE_NORMAL);
                emailCode = bundle.getString(BUNDLE_KEY_EMAIL_CODE);
                oldPhoneNo = bundle.getString(BUNDLE_KEY_OLD_PHONE_NO);
                oldPhoneCode = bundle.getString(BUNDLE_KEY_OLD_PHONE_CODE);
                switch (bindingType) {
                    case BINDING_TYPE_NORMAL: {
                        txtTitle.setText(ResourceHelper.getStringId(getContext(), "bdp_account_bind_phone_title"));
                        txtTip.setVisibility(View.VISIBLE);
                        txtNewTip.setVisibility(View.GONE);
                    }
                    break;

                    case BINDING_TYPE_BY_EMAIL: {
                        txtTitle.setText(ResourceHelper.getStringId(getContext(), "bdp_account_bind_phone_title"));
                        txtTip.setVisibility(View.VISIBLE);
                        txtNewTip.setVisibility(View.GONE);
                    }
                    break;

                    case BINDING_TYPE_BY_PHONE: {
                        txtTitle.setText(ResourceHelper.getStringId(getContext(), "bdp_account_bind_phone_new_title"));
                        txtTip.setVisibility(View.GONE);
                        txtNewTip.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }
    }
    super.onResume(isFirstTime, bundle);
    }

    /**
     * Drives the countdown shown on the get-code button. It is a static class that reaches the
     * controller only through the delegate it is handed.
     */
    private static class ResetPhoneVerifyCodeGettingHandler extends CountdownHandler<BindPhoneViewController> {

        public ResetPhoneVerifyCodeGettingHandler(BindPhoneViewController delegate) {
            super(delegate);
        }

        @Override
        protected void onStart(BindPhoneViewController delegate) {
        }

        /**
         * Restores the get-code label, re-enables the button and hides the sent tip, undoing what
         * a successful send set up.
         */
        @Override
        protected void onStop(BindPhoneViewController delegate) {
            delegate.btnGetVerifycode.setText(ResourceHelper.getStringId(delegate.getContext(), "bdp_account_bind_phone_verifycode_get"));
            delegate.btnGetVerifycode.setEnabled(true);
            delegate.txtSentTip.setVisibility(View.GONE);
        }

        @Override
        protected void onProcess(BindPhoneViewController delegate, int sec) {
            // The countdown ends once 60 seconds are reached, or earlier if the activity is
            // finishing, so it does not keep updating a screen that is closing.
            if (sec >= 60 || delegate.getActivity().isFinishing()) {
                stop();
                return;
            }

            // Shows the seconds left; for example, sec = 15 fills the reget label with 60 - 15 =
            // 45.
            delegate.btnGetVerifycode.setText(delegate.getContext().getString(ResourceHelper.getStringId(delegate.getContext(), "bdp_account_bind_phone_verifycode_reget"), 60 - sec));
        }
    }

    /**
     * Called from the submit callback. The loading dialog is hidden first on every path, so
     * neither a success nor a failure leaves it showing.
     */
    private void handleBindCallback(int resultCode, String resultDesc, final String phoneNo) {
        loadStatusHide();

        if (resultCode == 0) {

			Hashtable<String, String> tabData = new Hashtable<String, String>();
			tabData.put("actionname","bind_success");
			BiRecorder.record("sdkvdetail", tabData);
		
			ActionStatistics.getInstance(getActivity()).onAction("bind_success");

            // These resource names default to the plain-bind strings, and only
            // BINDING_TYPE_BY_PHONE switches to its own set; the default label sends any unknown
            // mode to the plain set as well.
            String title = "bdp_account_bind_phone_title";
            String tip = "bdp_account_bind_phone_success_tip";
            String remark = "bdp_account_bind_phone_success_remark";

            switch (bindingType) {
                default:
                case BINDING_TYPE_NORMAL:
                case BINDING_TYPE_BY_EMAIL: {
                    // use the initial value
                }
                break;

                case BINDING_TYPE_BY_PHONE: {
                    title = "bdp_account_bind_phone_new_title";
                    tip = "bdp_account_bind_phone_check_phone_success_tip";
                    remark = "bdp_account_bind_phone_check_phone_success_remark";
                }
                break;
            }

            // Reuses this screen's own bundle when it has one, so any extra entries it carried
            // travel on to the success screen along with the four keys set below.
            Bundle successTipBundle = getBundle();
            if (null == successTipBundle) {
                successTipBundle = new Bundle();
            }
            successTipBundle.putString("bundle_key_title", getContext().getString(ResourceHelper.getStringId(getContext(), title)));
            // A value recognized as a phone number is masked before display; anything else is
            // shown as typed.
            successTipBundle.putString("bundle_key_account", PhoneNumberUtils.isPhoneNumber(phoneNo) ? PhoneNumberUtils.maskPhoneNumber(phoneNo) : phoneNo);
            successTipBundle.putString("bundle_key_tip", getContext().getString(ResourceHelper.getStringId(getContext(), tip)));
            successTipBundle.putString("bundle_key_remark", getContext().getString(ResourceHelper.getStringId(getContext(), remark)));
            showNextWithoutStackFromController(new SuccessTipViewController(getViewControllerManager()), successTipBundle);

            // The success result is recorded on the activity after moving to the success screen;
            // the failure path leaves the result untouched and only shows the server's text.
            setActivityCallbackResult(0, ResourceHelper.getString(getContext(), "bdp_success"), null);
        } else {
            ToastUtils.showToast(getContext(), resultDesc);
        }
    }

    /**
     * Enables submit only when both fields hold at least one character. For example, a phone
     * number with an empty code field disables it. The text watchers on both fields call this on
     * every edit.
     */
    private void checkInput() {
        String strPhoneNo = edtPhoneNo.getText().toString();
        String strVerifycode = edtVerifycode.getText().toString();

        if (TextUtils.isEmpty(strPhoneNo)) {
            btnSubmit.setEnabled(false);
            return;
        }

        if (TextUtils.isEmpty(strVerifycode)) {
            btnSubmit.setEnabled(false);
            return;
        }

        btnSubmit.setEnabled(true);
    }
}

/*
 * Asks for an SMS verification code, lets the user request a new code, and runs a countdown on the
 * get-code button between requests. The owner binds a request and listeners, then a countdown
 * handler drives the button through its getting, counting and idle states while writing the
 * elapsed count into countdown. On dismissal the typed code, that count and the current time are
 * handed to the store listener so a later show can resume. Resume and pause calls act only when
 * they carry the same request object that is currently bound.
 */
package com.baidu.platformsdk.pay.channel.yibao;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.baidu.platformsdk.account.util.CountdownHandler;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.pay.channel.yibao.common.VerifyCodeRequestListener;
import com.baidu.platformsdk.pay.channel.yibao.common.VerifyCodeValidListener;
import com.baidu.platformsdk.pay.channel.yibao.common.VerifyCodeStoreListener;
import com.baidu.platformsdk.pay.coder.PayChannelResult;
import com.baidu.platformsdk.utils.ToastUtils;

/**
 * 重新获取验证码对话框
 */
public class VerifySmsVerifyCodeDialog extends com.baidu.platformsdk.pay.controller.PayBaseDialog {

    public static final int MODE_NORMAL = 0;
    public static final int MODE_RETRY = 1;

    private ImageView closeIcon;
    private Button cancelButton;
    private Button payButton;
    private Button getCodeButton;
    private EditText codeInput;

    /**
     * Replaced by a new handler on each code request or countdown start, and set back to null when
     * it reaches the idle state.
     */
    private ResetPhoneVerifyCodeGettingHandler codeTimer;

    /**
     * Elapsed seconds as written by the handler, not seconds left; it is reset to 0 when the timer
     * goes idle.
     */
    private int countdown;

    private PayChannelResult request;

    private VerifyCodeStoreListener storeListener;

    private VerifyCodeRequestListener requestListener;

    private VerifyCodeValidListener validListener;

    /**
     * Set when a code request happens before the view exists, so init can show the getting state
     * once the button has been found.
     */
    private boolean pendingCodeRequest = false;

    public VerifySmsVerifyCodeDialog(Context context) {
        super(context);
    }

    private void init(View view) {
        closeIcon = (ImageView) view.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_dialog_iv_close"));
        cancelButton = (Button) view.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_btn_dialog_cancel"));
        payButton = (Button) view.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_btn_dialog_pay"));
        getCodeButton = (Button) view.findViewById(ResourceHelper.getId(context,
                "bdp_paycenter_btn_get_verify_code"));

        codeInput = (EditText) view.findViewById(ResourceHelper.getId(context,
                "edt_verify_code"));

        closeIcon.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        payButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);

        if (pendingCodeRequest) {
            showGettingState();
        }

        // Registered on every view build; each dismissal, whether by close, cancel or pay, saves
        // the current state.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                saveDismissState();
            }
        });
    }

    private void saveDismissState() {
        if (storeListener != null) {
            storeListener.onDismissStoreInfo(request, getInputCode(), getCountdown(),
                    System.currentTimeMillis());
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        View view = inflater.inflate(ResourceHelper.getLayoutId(context,
                "bdp_paycenter_layout_dialog_bank_card_verify_phoneno"), null);
        init(view);

        return view;
    }

    @Override
    protected boolean useDefaultStyle() {
        return false;
    }

    public void setValidListener(VerifyCodeValidListener listener) {
        validListener = listener;
    }

    public void setCallbacks(PayChannelResult request, VerifyCodeStoreListener storeListener,
                             VerifyCodeRequestListener requestListener) {
        this.request = request;
        this.storeListener = storeListener;
        this.requestListener = requestListener;
    }

    /**
     * getCodeButton is null until the content view is built, so this records the getting state for
     * init to apply later, instead of touching a button that does not exist yet.
     */
    public void updatePendingState() {
        if (getCodeButton != null) {
            pendingCodeRequest = false;
        } else {
            pendingCodeRequest = true;
        }
    }

    public void startCountdown(String smsId, int countdown) {

        // The old timer is stopped before it is replaced, so two handlers never update the same
        // button.
        if (codeTimer != null) {
            codeTimer.stop();
        }

        if (codeInput != null) {
            // 设置短信id
            codeInput.setText(smsId);
        }

        codeTimer = new ResetPhoneVerifyCodeGettingHandler(this);
        // A count of 20 starts the timer at 20, so the button shows 40 left; a count of 60 builds
        // the timer but leaves it stopped.
        if (countdown != 60) {// 先前已经有超时部分需要进行续接操作
            codeTimer.setStartCount(countdown);
            codeTimer.start();
        }
    }

    public void resetInput() {
        if (codeInput != null) {
            codeInput.setText("");
        }
        pendingCodeRequest = false;
        if (codeTimer != null) {
            codeTimer.stop();
        }
    }

    public int getCountdown() {
        return countdown;
    }

    public String getInputCode() {
        // The result is trimmed, so input made only of spaces counts as empty in the pay check.
        return codeInput.getText().toString().trim();
    }

    @Override
    public void onClick(final View view) {

        // The tapped view is blocked for 1000 ms against repeated taps.
        view.setClickable(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setClickable(true);
            }
        }, 1000);

        if (view == closeIcon || view == cancelButton) {
            dismiss();
        } else if (view == payButton) {
            if (TextUtils.isEmpty(getInputCode())) {
                ToastUtils.showToast(getContext(), ResourceHelper.getString(getContext(),
                        "bdp_verify_code_null"));
                return;
            }

            if (validListener != null) {
                // The dialog is dismissed first, so the store listener records the code before the
                // valid listener checks it.
                dismiss();
                validListener.onValidVerifyCode(request, getInputCode());
            }
        } else if (view == getCodeButton) {

            // The old countdown is stopped before a new request, then showGettingState disables
            // the button until the owner reports the send result.
            if (codeTimer != null) {
                codeTimer.stop();
            }
            if (requestListener != null) {
                requestListener.onRequestVerifyPhoneCode(request);
            }

            showGettingState();
        }

    }

    private void showGettingState() {
        // A new handler is made here but not started; resumeTimer starts it once the owner reports
        // a successful send.
        codeTimer = new ResetPhoneVerifyCodeGettingHandler(VerifySmsVerifyCodeDialog.this);
        codeTimer.showGettingState();
    }

    /**
     * Maps the countdown callbacks onto the dialog's get-code button and its countdown field; the
     * dialog is reached through the weak reference kept by the base class.
     */
    private static class ResetPhoneVerifyCodeGettingHandler extends CountdownHandler {

        public ResetPhoneVerifyCodeGettingHandler(VerifySmsVerifyCodeDialog dialog) {
            super(dialog);
        }

        protected void showGettingState() {
            VerifySmsVerifyCodeDialog dialog = (VerifySmsVerifyCodeDialog) wInstance.get();
            if (dialog == null) {
                return;
            }
            applyGettingState(dialog);
        }

        protected void applyGettingState(VerifySmsVerifyCodeDialog dialog) {
            dialog.getCodeButton.setText(ResourceHelper.getStringId(dialog.getContext(),
                    "bdp_account_bind_phone_verifycode_getting"));
            dialog.getCodeButton.setEnabled(false);
        }

        protected void applyIdleState(VerifySmsVerifyCodeDialog dialog) {
            dialog.countdown = 0;
            dialog.getCodeButton.setText(ResourceHelper.getStringId(dialog.context,
                    "bdp_account_bind_phone_verifycode_get"));
            dialog.getCodeButton.setEnabled(true);
            // Clearing the field makes later resume or pause calls do nothing until a new request
            // creates another handler.
            dialog.codeTimer = null;
        }

        @Override
        protected void onStart(Object object) {
            applyGettingState((VerifySmsVerifyCodeDialog) object);
        }

        @Override
        protected void onStop(Object object) {

            applyIdleState((VerifySmsVerifyCodeDialog) object);
        }

        @Override
        protected void onProcess(Object object, int total) {

            updateCountdown((VerifySmsVerifyCodeDialog) object, total);
        }

        protected void updateCountdown(VerifySmsVerifyCodeDialog dialog, int total) {
            dialog.countdown = total;
            // With a count of 15 the button reads 45 seconds; reaching 60, or the dialog no longer
            // showing, stops the timer instead of updating the text.
            if (total < 60 && dialog.isShowing()) {
                dialog.getCodeButton.setText(dialog.context
                        .getString(ResourceHelper.getStringId(dialog.context,
                                "bdp_account_bind_phone_verifycode_reget"), 60 - total));
            } else {
                stop();
            }
        }
    }

    public void resumeTimer(PayChannelResult request) {
        // The request is compared by identity, so a result for an older request object cannot
        // restart the current timer.
        if (codeTimer != null && request == this.request) {
            codeTimer.start();
        }
    }

    public void pauseTimer(PayChannelResult request) {
        if (codeTimer != null && request == this.request) {
            codeTimer.stop();
        }
    }
}

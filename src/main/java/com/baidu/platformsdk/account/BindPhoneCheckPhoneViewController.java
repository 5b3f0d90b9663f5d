/*
 * Walks the user through confirming the phone already bound to the account before a new one can be
 * bound. Requesting a code disables the request button; on success the bound number replaces the
 * description and a countdown handler relabels the button until it lets the user request again.
 * Typing a code enables the next button, which sends the code for verification and shows a loading
 * state. A successful verify forwards phoneNo and phoneCode in the bundle to
 * BindPhoneViewController. Those two fields are written by the callbacks and read only when that
 * bundle is built.
 */
package com.baidu.platformsdk.account;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.account.coder.SecurityInfo;
import com.baidu.platformsdk.account.util.CountdownHandler;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.analytics.BiRecorder;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.utils.ActionStatistics;
import com.baidu.platformsdk.utils.ToastUtils;

import java.util.Hashtable;

public class BindPhoneCheckPhoneViewController extends ViewController {

    private ImageView       imgClose;
    private TextView        txtDes;
    private LinearLayout    linBindedPhone;
    private TextView        txtBindedPhone;
    private Button          btnGetVerifycode;
    private EditText        edtVerifycode;
    private ImageView       imgVerifycodeDel;
    private Button          btnNext;

    /**
     * Set only when a successful code request returns non-null SecurityInfo; otherwise it stays
     * null and is forwarded as null.
     */
    private String          phoneNo;
    /**
     * Captured from the input when next is pressed, before the asynchronous verify, so the
     * callback forwards the code that was actually checked.
     */
    private String          phoneCode;

    public BindPhoneCheckPhoneViewController(ViewControllerManager controllerManager) {
        super(controllerManager);
    }

    @Override
    protected View onCreateView(final Activity context) {
        // The layout and every view below are resolved by resource name at runtime, so these
        // strings must match the names in the layout resource.
        final View view = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId(getContext(), "bdp_view_controller_account_bind_phone_check_phone"), null);

        imgClose = (ImageView)view.findViewById(ResourceHelper.getId(getContext(), "imgClose"));
        txtDes = (TextView)view.findViewById(ResourceHelper.getId(getContext(), "txtDes"));
        linBindedPhone = (LinearLayout)view.findViewById(ResourceHelper.getId(getContext(), "linBindedPhone"));
        txtBindedPhone = (TextView)view.findViewById(ResourceHelper.getId(getContext(), "txtBindedPhone"));
        btnGetVerifycode = (Button)view.findViewById(ResourceHelper.getId(getContext(), "btnGetVerifycode"));
        edtVerifycode = (EditText)view.findViewById(ResourceHelper.getId(getContext(), "edtVerifycode"));
        imgVerifycodeDel = (ImageView)view.findViewById(ResourceHelper.getId(getContext(), "imgVerifycodeDel"));
        btnNext = (Button)view.findViewById(ResourceHelper.getId(getContext(), "btnNext"));

        return view;
    }

    @Override
    protected void onInitView(Activity context, View view) {
        //添加日志
        Hashtable<String,String> params = new Hashtable<String,String>();
        // Each user action records the same "sdkvdetail" event with its own actionname and also
        // counts it in ActionStatistics; this pair marks the screen being shown.
        params.put("actionname", "bind_validation");
        BiRecorder.record("sdkvdetail", params);
        ActionStatistics.getInstance(getActivity()).onAction("bind_validation");

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //添加日志
                Hashtable<String,String> params = new Hashtable<String,String>();
                params.put("actionname", "bind_validation_off");
                BiRecorder.record("sdkvdetail", params);
                ActionStatistics.getInstance(getActivity()).onAction("bind_validation_off");

                // Finishes the host activity, not just this controller, after logging the close.
                finishActivityFromController();
            }
        });

        // 获取验证码
        btnGetVerifycode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //添加日志
                Hashtable<String,String> params = new Hashtable<String,String>();
                params.put("actionname", "bind_validation_send");
                BiRecorder.record("sdkvdetail", params);
                ActionStatistics.getInstance(getActivity()).onAction("bind_validation_send");

                doGetVerifycode();
            }
        });

        // 验证码输入
        edtVerifycode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The delete icon is visible only while the field is focused and non-empty; the
                // focus listener below applies the same rule, so change both together.
                if(edtVerifycode.isFocused() && s.length() > 0){
                    imgVerifycodeDel.setVisibility(View.VISIBLE);
                }else{
                    imgVerifycodeDel.setVisibility(View.INVISIBLE);
                }

                checkInput();
            }
        });
        edtVerifycode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus && edtVerifycode.getText().length() > 0){
                    imgVerifycodeDel.setVisibility(View.VISIBLE);
                }else{
                    imgVerifycodeDel.setVisibility(View.INVISIBLE);
                }
            }
        });

        // 删除验证码
        imgVerifycodeDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, which hides this icon and disables
                // the next button.
                edtVerifycode.setText("");
            }
        });

        // 下一步
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //添加日志
                Hashtable<String,String> params = new Hashtable<String,String>();
                params.put("actionname", "bind_validation_click");
                BiRecorder.record("sdkvdetail", params);
                ActionStatistics.getInstance(getActivity()).onAction("bind_validation_click");
                
                phoneCode = edtVerifycode.getText().toString();
                // Empty input shows a toast and returns focus to the field without calling the
                // server.
                if(TextUtils.isEmpty(phoneCode)){
                    ToastUtils.showToast(getContext(), ResourceHelper.getStringId(getContext(), "bdp_error_empty_verifycode"));
                    edtVerifycode.requestFocus();
                    return;
                }

                // The returned flag tells whether the verify was started; the loading state is
                // shown only then and is hidden in handleVerifyPhoneCallback. If it is false,
                // nothing is shown here.
                boolean result = AccountActions.checkBoundPhoneVerifyCode(getContext(), phoneCode, new ICallback<Void>() {
                    @Override
                    public void onCallback(int resultCode, String message, Void data) {
                        handleVerifyPhoneCallback(resultCode, message);
                    }
                });

                if (result) {
                    loadStatusShow(ResourceHelper.getStringId(getContext(), "bdp_dialog_loading_verify"));
                }
            }
        });

        // Sets the initial state, so next starts disabled while the field is empty.
        checkInput();

        super.onInitView(context,view);
    }

    /**
     * When the action cannot be started (false), only the token-invalid toast appears and the
     * button stays usable. Otherwise the button is disabled with the "getting" label. A failed
     * callback restores it and shows the server message, while a successful one hands the button
     * to the countdown handler.
     */
    private void doGetVerifycode() {
        boolean result = AccountActions.requestBoundPhoneVerifyCode(getContext(), new ICallback<SecurityInfo>() {
            @Override
            public void onCallback(int resultCode, String message, SecurityInfo data) {
                if(resultCode == 0){
                    // 成功发送后，提示用户，并设置60秒重新发送
                    ToastUtils.showToast(getContext(), ResourceHelper.getStringId(getContext(), "bdp_account_bind_phone_check_phone_sent_tip"));
                    // The handler holds this controller and drives btnGetVerifycode until it
                    // stops.
                    new ResetPhoneVerifyCodeGettingHandler(BindPhoneCheckPhoneViewController.this).start();

                    // With null data the countdown still runs, but the description stays visible
                    // and phoneNo keeps its earlier value.
                    if(data != null){
                        phoneNo = data.getPhoneNo();
                        
                        txtBindedPhone.setText(phoneNo);
                        linBindedPhone.setVisibility(View.VISIBLE);
                        txtDes.setVisibility(View.GONE);
                    }
                }else{
                    btnGetVerifycode.setEnabled(true);
                    btnGetVerifycode.setText(ResourceHelper.getStringId(getContext(), "bdp_account_bind_phone_check_phone_verifycode_get"));
                    ToastUtils.showToast(getContext(), message);
                }
            }
        });

        if(result){
            btnGetVerifycode.setEnabled(false);
            btnGetVerifycode.setText(ResourceHelper.getStringId(getContext(), "bdp_account_bind_phone_check_phone_verifycode_getting"));
        }else{
            ToastUtils.showToast(getContext(), ResourceHelper.getStringId(getContext(), "bdp_error_token_invalid"));
        }

    }

    /**
     * Next is enabled exactly when the field has text; no length or format check is made here.
     */
    private void checkInput() {
        String verifycode = edtVerifycode.getText().toString();
        if(TextUtils.isEmpty(verifycode)){
            btnNext.setEnabled(false);
        }else{
            btnNext.setEnabled(true);
        }
    }

    private void handleVerifyPhoneCallback(int resultCode, String message){
        // Hidden first in every case, since the loading state was shown whenever the verify
        // started.
        loadStatusHide();

        if(resultCode == 0){
            // 成功，跳到下一页
            Bundle bundle = getBundle();
            // Reuses the incoming bundle when there is one, so its extras pass on to the next
            // controller along with the keys added below.
            if(bundle == null){
                bundle = new Bundle();
            }
            bundle.putInt(BindPhoneViewController.BUNDLE_KEY_BINDING_TYPE, BindPhoneViewController.BINDING_TYPE_BY_PHONE);
            bundle.putString(BindPhoneViewController.BUNDLE_KEY_OLD_PHONE_NO, phoneNo);
            bundle.putString(BindPhoneViewController.BUNDLE_KEY_OLD_PHONE_CODE, phoneCode);
            
            showNextFromController(new BindPhoneViewController(getViewControllerManager()), bundle);
        }else{
            ToastUtils.showToast(getContext(), message);
        }
    }
    
    
    /**
     * Counts toward 60 and labels the button with 60 - progress. For example, progress 15 formats
     * the "reget" string with 45. At progress 60 or later, or once the activity is finishing, it
     * calls stop().
     */
    private static class ResetPhoneVerifyCodeGettingHandler extends CountdownHandler<BindPhoneCheckPhoneViewController> {

        public ResetPhoneVerifyCodeGettingHandler(BindPhoneCheckPhoneViewController controller) {
            super(controller);
        }

        /**
         * Nothing to do here, because doGetVerifycode already disabled the button before the
         * countdown starts.
         */
        @Override
        protected void onStart(BindPhoneCheckPhoneViewController controller) {

        }

        @Override
        protected void onProcess(BindPhoneCheckPhoneViewController controller, int progress) {
            if(progress < 60 && !controller.getActivity().isFinishing()){
                controller.btnGetVerifycode.setText(controller.getContext().getString(ResourceHelper.getStringId(controller.getContext(),
                        "bdp_account_bind_phone_check_phone_verifycode_reget"), 60 - progress));
            }else{
                stop();
            }
        }

        @Override
        protected void onStop(BindPhoneCheckPhoneViewController controller) {
            // Restores the "get" label and re-enables the button so the user can request a new
            // code.
            controller.btnGetVerifycode.setText(ResourceHelper.getStringId(controller.getContext(), "bdp_account_bind_phone_check_phone_verifycode_get"));
            controller.btnGetVerifycode.setEnabled(true);
        }
    }
}

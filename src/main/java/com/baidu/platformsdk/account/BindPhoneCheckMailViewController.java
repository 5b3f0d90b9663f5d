/*
 * A step of the phone-binding flow that verifies the user by a code sent to the bound email, then
 * opens BindPhoneViewController with that code. onCreateView inflates the layout and binds the
 * widgets, and onInitView wires their listeners. Requesting a code disables the button until the
 * reply comes. On success a countdown relabels the button each tick and re-enables it when it
 * stops, and the masked bound address replaces the description. Next is enabled only while the
 * code field is non-empty.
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
import com.baidu.platformsdk.WebActivity;
import com.baidu.platformsdk.account.coder.SecurityInfo;
import com.baidu.platformsdk.account.util.CountdownHandler;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.utils.EmailAddressUtils;
import com.baidu.platformsdk.utils.ToastUtils;

/**
 * 绑定手机：邮箱绑定，验证画面控制器
 *
 */
public class BindPhoneCheckMailViewController extends ViewController {
	private ImageView imgClose;
	private TextView txtDes;
	private LinearLayout linBindedMail;
	private TextView txtBindedMail;
	private TextView txtLoginMail;
	private Button btnGetVerifycode;
	private TextView txtSentTip;
	private EditText edtVerifycode;
	private ImageView imgVerifycodeDel;
	private Button btnNext;

	/**
	 * Set from SecurityInfo after a successful code request; until then it is null and the login
	 * link falls back to the default page.
	 */
	private String mailAddress;
	/**
	 * Captured when Next is clicked and forwarded to the next controller once verification
	 * succeeds.
	 */
	private String emailCode;
	
	public BindPhoneCheckMailViewController(ViewControllerManager viewControllerManager) {
		super(viewControllerManager);
	}
	
	@Override
	protected View onCreateView(Activity activity) {
		View rootView=LayoutInflater.from(activity).inflate(ResourceHelper.getLayoutId(getContext(), "bdp_view_controller_account_bind_phone_check_mail"), null);
		
		imgClose=(ImageView)rootView.findViewById(ResourceHelper.getId(getContext(), "imgClose"));
		
		txtDes=(TextView)rootView.findViewById(ResourceHelper.getId(getContext(), "txtDes"));
		linBindedMail=(LinearLayout)rootView.findViewById(ResourceHelper.getId(getContext(), "linBindedMail"));
		txtBindedMail=(TextView)rootView.findViewById(ResourceHelper.getId(getContext(), "txtBindedMail"));
		txtLoginMail=(TextView)rootView.findViewById(ResourceHelper.getId(getContext(), "txtLoginMail"));
		btnGetVerifycode=(Button)rootView.findViewById(ResourceHelper.getId(getContext(), "btnGetVerifycode"));
		txtSentTip=(TextView)rootView.findViewById(ResourceHelper.getId(getContext(), "txtSentTip"));
		edtVerifycode=(EditText)rootView.findViewById(ResourceHelper.getId(getContext(), "edtVerifycode"));
		imgVerifycodeDel=(ImageView)rootView.findViewById(ResourceHelper.getId(getContext(), "imgVerifycodeDel"));
		btnNext=(Button)rootView.findViewById(ResourceHelper.getId(getContext(), "btnNext"));
		
		return rootView;
	}

	@Override
	protected void onInitView(Activity activity, View rootView) {
		imgClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finishActivityFromController();
			}
		});
		
		txtLoginMail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url=EmailAddressUtils.getMailLoginUrl(mailAddress);
				if(TextUtils.isEmpty(url)){
					url="http://www.baidu.com/";
				}
				WebActivity.show(getContext(), getContext().getString(ResourceHelper.getStringId(getContext(), "bdp_account_bind_phone_check_mail_login")), url);
			}
		});
		
		btnGetVerifycode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doGetVerifycode();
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
				// The delete icon shows only while the field has focus and text; checkInput keeps
				// Next in step with the content.
				if(edtVerifycode.isFocused()&&s.length()>0){
					imgVerifycodeDel.setVisibility(View.VISIBLE);
				}
				else{
					imgVerifycodeDel.setVisibility(View.INVISIBLE);
				}
				checkInput();
			}
		});
		
		edtVerifycode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus&&edtVerifycode.getText().length()>0){
					imgVerifycodeDel.setVisibility(View.VISIBLE);
				}
				else{
					imgVerifycodeDel.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		imgVerifycodeDel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				edtVerifycode.setText("");
			}
		});
		
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				emailCode=edtVerifycode.getText().toString();
				// 验证输入
				if(TextUtils.isEmpty(emailCode)){
					ToastUtils.showToast(getContext(), ResourceHelper.getStringId(getContext(), "bdp_error_empty_verifycode"));
					edtVerifycode.requestFocus();
					return;
				}
				
				// The loading indicator is shown only when the verification request actually
				// started; handleVerifyEmailCallback hides it.
				if(AccountActions.verifyEmailCode(getContext(),emailCode, new ICallback<Void>() {
					
					@Override
					public void onCallback(int resultCode, String message, Void params) {
						handleVerifyEmailCallback(resultCode, message);
					}
				})){
					loadStatusShow(ResourceHelper.getStringId(getContext(), "bdp_dialog_loading_verify"));
				}
			}
		});
		
		// Initial call so that Next starts disabled for the empty field.
		checkInput();
		
		super.onInitView(activity, rootView);
	}

	private void doGetVerifycode() {
		// A false return means the request was not started; the button is left as is and the
		// token-invalid message is shown.
		if(AccountActions.sendEmailVerifyCode(getContext(), new ICallback<SecurityInfo>() {

			@Override
			public void onCallback(int resultCode, String message,SecurityInfo params) {
				// On success the button stays disabled; the countdown handler re-enables it when
				// it stops.
				if(resultCode==0){
					// 刷新重新取得时间
					new ResetMailVerifyCodeGettingHandler(BindPhoneCheckMailViewController.this).start();
					// 开始取得时显示提示
					txtSentTip.setVisibility(View.VISIBLE);
					// 显示绑定的邮箱
					if(params!=null){
						mailAddress=params.getEmail();
						txtBindedMail.setText(buildDisplayAddress(mailAddress));
						linBindedMail.setVisibility(View.VISIBLE);
						txtDes.setVisibility(View.GONE);
					}
				}
				else{
					// 重置重新获取按钮
					btnGetVerifycode.setEnabled(true);
					btnGetVerifycode.setText(ResourceHelper.getStringId(getContext(), "bdp_account_bind_phone_check_mail_verifycode_get"));
					
					ToastUtils.showToast(getContext(), message);
				}
			}
		})){
			btnGetVerifycode.setEnabled(false);
			btnGetVerifycode.setText(ResourceHelper.getStringId(getContext(), "bdp_account_bind_phone_check_mail_verifycode_getting"));
		}
		else{
			ToastUtils.showToast(getContext(), ResourceHelper.getStringId(getContext(), "bdp_error_token_invalid"));
		}
	}
	
	/**
	 * 根据邮箱地址生成显示用的地址
	 * @param address
	 * @return
	 */
	private String buildDisplayAddress(String address){
		// Masks long local parts: "abcdefghij@host" becomes "abcdef...@host", while "abc@host" or
		// text without "@" is kept whole, and null or empty gives "".
		StringBuffer sb=new StringBuffer();
		if(!TextUtils.isEmpty(address)){
			// A limit of 2 splits only at the first '@', so everything after it stays in
			// fields[1].
			String[] fields=address.split("@", 2);
			if(fields!=null&&fields.length==2&&fields[0].length()>6){
				sb.append(address.subSequence(0, 6));
				sb.append("...");
				sb.append("@");
				sb.append(fields[1]);
			}
			else{
				sb.append(address);
			}
		}
		return sb.toString();
	}
	
	/**
	 * 验证输入
	 */
	private void checkInput(){
		if(TextUtils.isEmpty(edtVerifycode.getText().toString())){
			btnNext.setEnabled(false);
		}
		else{
			btnNext.setEnabled(true);
		}
	}
	
	/**
	 * 邮箱验证完，验证码验证的回调
	 * @param resultCode
	 * @param message
	 */
	private void handleVerifyEmailCallback(int resultCode, String message) {
		loadStatusHide();
		
		if(resultCode==0){
			// Reusing the bundle this controller received carries its data forward together with
			// the binding type and code.
			Bundle bundle=getBundle();
			if(bundle==null){
				bundle=new Bundle();
			}
			bundle.putInt(BindPhoneViewController.BUNDLE_KEY_BINDING_TYPE, BindPhoneViewController.BINDING_TYPE_BY_EMAIL);
			bundle.putString(BindPhoneViewController.BUNDLE_KEY_EMAIL_CODE, emailCode);
			showNextFromController(new BindPhoneViewController(getViewControllerManager()), bundle);
		}
		else{
			ToastUtils.showToast(getContext(), message);
		}
	}

	/**
	 * 切换发送按钮的状态
	 *
	 */
	private static class ResetMailVerifyCodeGettingHandler extends CountdownHandler<BindPhoneCheckMailViewController>{
		public ResetMailVerifyCodeGettingHandler(BindPhoneCheckMailViewController model) {
			super(model);
		}
		
		@Override
		protected void onProcess(BindPhoneCheckMailViewController model, int timeCount) {
    		// timeCount counts elapsed ticks; the label shows 60 minus it, e.g. 15 gives 45. At
    		// 60, or once the activity is finishing, the countdown is stopped.
    		if(timeCount<60&&!model.getActivity().isFinishing()){
    			model.btnGetVerifycode.setText(model.getContext().getString(ResourceHelper.getStringId(model.getContext(),"bdp_account_bind_phone_check_mail_verifycode_reget"),60-timeCount));
    		}
    		else{
    			stop();
    		}
		}

		@Override
		protected void onStart(BindPhoneCheckMailViewController model) {
		}

		@Override
		protected void onStop(BindPhoneCheckMailViewController model) {
			// Puts the button back in its initial state and hides the sent tip, ready for a new
			// request.
			model.btnGetVerifycode.setText(ResourceHelper.getStringId(model.getContext(),"bdp_account_bind_phone_check_mail_verifycode_get"));
			model.btnGetVerifycode.setEnabled(true);
			
			model.txtSentTip.setVisibility(View.INVISIBLE);
		}
	}
}

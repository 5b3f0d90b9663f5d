/*
 * Lets a guest upgrade their account by entering a phone number, requesting an SMS verification
 * code (with an image captcha row that callers can show or hide) and then submitting the phone and
 * code. initView inflates the layout and wires the fields, and onClick routes button presses to
 * getValidVerifycode, through the internal ActionListener, or to doUpgrade. Both requests show a
 * loading status on the host ViewController and hide it in their callback. A successful code
 * request starts ResetVerifyCodeGettingHandler, which disables the get-code button and relabels it
 * on each tick until 60. Upgrade results are passed to upgradeCallback, except code 95, which goes
 * to AccountForbiddenProcessor.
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
import com.baidu.platformsdk.analytics.BiRecorder;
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

import java.util.Hashtable;

public class UpgradeByBridetraPhoneViewController implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Root of the inflated layout; getView inflates it again if it is null.
	 */
	private View v;

	private Button btnGetVerifycode;
	private Button btnReg;

	private LinearLayout linCaptcha;

	private ImageView imgCaptcha;
	private EditText edtCaptcha;
	private ImageView imgCaptchaDel;
	private ImageView imgCaptchaLoading;
	private ImageView imgChangeCaptcha;

	private EditText edtPhone;
	private ImageView imgPhoneDel;
	private EditText edtVerifycode;
	private ImageView imgVerifycodeDel;

	/**
	 * Host controller that supplies the context and activity and shows or hides the loading status
	 * for both requests.
	 */
	private ViewController vc;
	private boolean isBaiduChannel;
	/**
	 * Gets the upgrade outcome for success and for every failure code other than 95; it may be
	 * null, so each use checks it.
	 */
	private UpgradeResultListener upgradeCallback;

	/**
	 * Only actionVerifycode has a body in the listener built in initView; the other two methods do
	 * nothing there.
	 */
	public interface ActionListener {
		public void actionVerifycode(String phone, String captcha);

		public void actionClose();

		public void actionValid(String phone, String verifycode);
	}

	private ActionListener actionListener;
	/**
	 * Countdown that drives the get-code button label; it is created once in initView and
	 * restarted by startCountdown.
	 */
	private ResetVerifyCodeGettingHandler handler;

	private Context mContext;

	public UpgradeByBridetraPhoneViewController(ViewController vc, boolean isBaiduChannel, UpgradeResultListener upgradeCallback) {
		this.vc = vc;
		this.isBaiduChannel = isBaiduChannel;
		this.upgradeCallback = upgradeCallback;
		initView();
	}

	protected void initView() {
		mContext = vc.getContext();
		// Layout and view ids are looked up through ResourceHelper from string names rather than
		// generated constants, and the view is inflated without a parent.
		v = LayoutInflater.from(mContext).inflate(ResourceHelper.getLayoutId(mContext, "bdp_view_controller_account_visitor_bind_dk_phonelogin"), null);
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
		// Must run after every findViewById above, because initContent attaches listeners to these
		// fields and would fail on any field still null.
		initContent();

		handler = new ResetVerifyCodeGettingHandler(vc);
		actionListener = new ActionListener() {
			@Override
			public void actionVerifycode(String phone, String captcha) {
				getValidVerifycode(phone, captcha);
			}

			@Override
			public void actionClose() {
			}

			@Override
			public void actionValid(String phone, String verifycode) {
			}
		};
	}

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
				// The delete icon is shown only while the field has focus and holds text; clearing
				// the field or losing focus hides it.
				if (edtPhone.isFocused() && s.length() > 0) {
					if (imgPhoneDel.getVisibility() == View.INVISIBLE) {
						// Records the tag only when the icon goes from INVISIBLE to VISIBLE. For
						// example, typing "1" into an empty focused field records once, and typing
						// "2" next records nothing because the icon is already visible.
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
				if (edtVerifycode.isFocused() && s.length() > 0) {
					imgVerifycodeDel.setVisibility(View.VISIBLE);
				} else {
					// Uses GONE, so the icon takes no layout space, while the phone icon uses
					// INVISIBLE, which the tag check above compares against.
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
		// Every clickable child reports back to this object, and onClick tells them apart by view
		// identity.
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

	/**
	 * Enables the submit button whatever the fields hold; empty phone or code is caught in
	 * doUpgrade instead.
	 */
	private void checkInput() {
		btnReg.setEnabled(true);
	}

	@Override
	public void onClick(View v) {
		// Branches are tested in order, so the first get-code branch, which also needs the captcha
		// row hidden or filled in, takes precedence over the later get-code branch.
		if (v == imgPhoneDel) {
			edtPhone.setText("");
		} else if (v == imgVerifycodeDel) {
			edtVerifycode.setText("");
		} else if (v == btnGetVerifycode
				&& (linCaptcha.getVisibility() != View.VISIBLE || !TextUtils.isEmpty(edtCaptcha.getEditableText()))) {
			// send sms
			actionListener.actionVerifycode(edtPhone.getEditableText().toString(), edtCaptcha.getEditableText().toString());
		} else if (v == btnReg) {
			// upgrade with phone and verify code
			Hashtable<String, String> map = new Hashtable<String, String>();
			// The click is recorded before validation, so it counts even when doUpgrade rejects
			// empty input.
			map.put("actionname", "guest_up_duokuphone_click");
			BiRecorder.record("sdkvdetail", map);
			ActionStatistics.getInstance(vc.getActivity()).onAction("guest_up_duokuphone_click");
			doUpgrade(edtPhone.getEditableText().toString(), edtVerifycode.getEditableText().toString());
		} else if (v == imgVerifycodeDel) {
			edtVerifycode.setText("");
		} else if (v == btnGetVerifycode) {
			// Reached only when the captcha row is visible and empty, because every other case was
			// taken by the first get-code branch.
			if (linCaptcha.getVisibility() == View.VISIBLE && TextUtils.isEmpty(edtCaptcha.getEditableText())) {
				ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext, "bdp_account_phonereg_valid_empty_captcha"));
			}
		} else if (v == imgCaptchaDel) {
			edtCaptcha.setText("");
		} else if (v == imgChangeCaptcha) {
			// Requests a new captcha image; the current image stays if no captcha key is present.
			loadCaptchaImage();
		}
	}

	/**
	 * An empty phone shows a toast and returns before the loading status appears, so no request is
	 * made and nothing needs hiding.
	 */
	private void getValidVerifycode(String phone, String captcha) {
		if (TextUtils.isEmpty(phone)) {
			ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext, "bdp_error_empty_phone_no"));
			return;
		}
		// Shown here and hidden as the first step of the callback, whatever result code comes
		// back.
		vc.loadStatusShow(ResourceHelper.getStringId(mContext, "bdp_amazing_loading"));
		Hashtable<String, String> map = new Hashtable<String, String>();
		map.put("actionname", "guest_up_duokuphone_send");
		BiRecorder.record("sdkvdetail", map);
		ActionStatistics.getInstance(vc.getActivity()).onAction("guest_up_duokuphone_send");
		// The literal "4" is passed to the request unchanged.
		AccountActions.requestPhoneVerifyCode(vc.getActivity(), phone, "4", new ICallback<Void>() {
			@Override
			public void onCallback(int resultCode, String resultDesc, Void data) {
				vc.loadStatusHide();
				// On code 0 the countdown starts with no message.
				if (resultCode == 0) {
					startCountdown();
				} else if (resultCode == 113) {
					// Code 113 also starts the countdown and shows the returned message; any other
					// code only shows the message, leaving the get-code button enabled.
					startCountdown();
					ToastUtils.showToast(vc.getContext(), resultDesc);
				} else {
					ToastUtils.showToast(vc.getContext(), resultDesc);
				}
			}
		});
	}

	/**
	 * Checks the phone first, then the code; the first empty value shows its toast and returns
	 * with no request. For example, a filled phone with an empty code shows only the
	 * empty-verifycode toast.
	 */
	private void doUpgrade(String phone, String code) {
		if (TextUtils.isEmpty(phone)) {
			ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext, "bdp_error_empty_phone_no"));
			return;
		}
		if (TextUtils.isEmpty(code)) {
			ToastUtils.showToast(mContext, ResourceHelper.getStringId(mContext, "bdp_error_empty_verifycode"));
			return;
		}
		vc.loadStatusShow(ResourceHelper.getStringId(vc.getContext(), "bdp_dialog_loading_login"));
		AccountActions.upgradeGuestByPhone(vc.getContext(), phone, code, new ICallback<Object>() {
			@Override
			public void onCallback(int resultCode, String resultDesc, Object data) {
				vc.loadStatusHide();
				// On success the analytics are recorded before the result is forwarded to
				// upgradeCallback.
				if (resultCode == 0) {

					Hashtable<String, String> map = new Hashtable<String, String>();
					map.put("actionname", "guest_up_duokuphone_success");
					BiRecorder.record("sdkvdetail", map);
					ActionStatistics.getInstance(vc.getActivity()).onAction("guest_up_duokuphone_success");

					if (upgradeCallback != null) {
						upgradeCallback.onCallback(resultCode, resultDesc, data);
					}
				} else if (resultCode == 95) {
					// Code 95 goes only to the forbidden processor, with an empty callback, so
					// upgradeCallback is not told about this result.
					AccountForbiddenProcessor.process(vc.getActivity(), resultDesc, new ForbiddenCallback() {
						@Override
						public void onCallback() {
						}
					});
				} else {
					if (upgradeCallback != null) {
						upgradeCallback.onCallback(resultCode, resultDesc, data);
					}
				}
			}
		});
	}

	/**
	 * Stops a running countdown first, so a repeated request begins a fresh countdown instead of
	 * calling start on a running handler.
	 */
	public void startCountdown() {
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

	/**
	 * Clearing the text means the field is empty the next time the row is shown.
	 */
	public void hideCaptcha() {
		linCaptcha.setVisibility(View.GONE);
		edtCaptcha.setText("");
	}

	/**
	 * Shows the row, moves focus to the captcha field and fetches a new image.
	 */
	public void requireCaptcha() {
		linCaptcha.setVisibility(View.VISIBLE);
		edtCaptcha.requestFocus();
		loadCaptchaImage();
	}

	private void loadCaptchaImage() {
		// Fetches only when the account service has a captcha key; otherwise nothing changes.
		if (!TextUtils.isEmpty(SapiAccountManager.getInstance().getAccountService().getCaptchaKey())) {
			SapiAccountManager.getInstance().getAccountService().getCaptcha(new SapiCallback<GetCaptchaResult>() {
				@Override
				public void onSuccess(GetCaptchaResult getCaptchaResult) {
					LogUtils.log("BaiduPlatformSDK", "pass getCaptcha success");
					// The returned bytes are decoded into the image view; a failure is only logged
					// and the old image stays.
					Bitmap bitmap = BitmapFactory.decodeByteArray(getCaptchaResult.captchaImage, 0, getCaptchaResult.captchaImage.length);
					imgCaptcha.setImageBitmap(bitmap);
				}

				@Override
				public void onFailure(GetCaptchaResult getCaptchaResult) {
					LogUtils.log("BaiduPlatformSDK", "pass getCaptcha fail");
				}

				@Override
				public void onStart() {
					// Clears the old answer before the spinner shows, so an answer to the previous
					// image is not kept.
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
	 * Swaps the captcha image with the loading spinner; the spinner's background must be an
	 * AnimationDrawable for the casts below.
	 */
	private void setVerifyCodeLoading(final boolean show) {
		if (show) {
			imgCaptcha.setVisibility(View.INVISIBLE);
			imgCaptchaLoading.setVisibility(View.VISIBLE);
			((AnimationDrawable) imgCaptchaLoading.getBackground()).start();
		} else {
			imgCaptcha.setVisibility(View.VISIBLE);
			imgCaptchaLoading.setVisibility(View.INVISIBLE);
			((AnimationDrawable) imgCaptchaLoading.getBackground()).stop();
		}
	}

	private void finishWithSuccess() {
		// Sets the manager's finish result to code 0, with the login string as its message and no
		// data.
		Context context = vc.getViewControllerManager().getActivity();
		vc.getViewControllerManager().setFinishActivityCallbackResult(0, context.getString(ResourceHelper.getStringId(context, "bdp_passport_login")), null);
	}

	/**
	 * Inflates again only if v is null; otherwise it returns the view built in the constructor.
	 */
	public View getView() {
		if (v == null) {
			initView();
		}
		return v;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch event unconsumed, so other handlers still receive it.
		return false;
	}

	/**
	 * Runs the 60-step wait between code requests and keeps the get-code button disabled until it
	 * stops.
	 */
	private class ResetVerifyCodeGettingHandler extends CountdownHandler<ViewController> {
		public ResetVerifyCodeGettingHandler(ViewController viewController) {
			super(viewController);
		}

		@Override
		protected void onStart(ViewController caller) {
			// The label starts at 60 and the button is disabled, so no second request can be sent
			// during the countdown.
			btnGetVerifycode.setText(caller.getContext().getString(ResourceHelper.getStringId(caller.getContext(), "bdp_account_phonereg_verifycode_getting"), 60));
			btnGetVerifycode.setEnabled(false);
		}

		@Override
		protected void onProcess(ViewController caller, int progress) {
			// Stops when progress reaches 60 or the activity is finishing; otherwise the label
			// shows the remaining count, for example progress 15 gives 45.
			if (progress >= 60 || caller.getActivity().isFinishing()) {
				stop();
			} else {
				btnGetVerifycode.setText(caller.getContext().getString(ResourceHelper.getStringId(caller.getContext(), "bdp_account_phonereg_verifycode_getting"), 60 - progress));
			}
		}

		@Override
		protected void onStop(ViewController caller) {
			// Restores the re-get label and enables the button again, whether the countdown ran to
			// 60 or was stopped early.
			btnGetVerifycode.setText(ResourceHelper.getStringId(caller.getContext(), "bdp_account_phonereg_verifycode_reget"));
			btnGetVerifycode.setEnabled(true);
		}
	}
}

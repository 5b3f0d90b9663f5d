/*
 * Builds a view that lets a guest user take on a phone-based account. The user gets an SMS code or
 * logs in through a web page, and the result then upgrades the guest. The constructor inflates the
 * layout and wires every listener, and onClick dispatches each tap. A code request first asks for
 * a registration code. If the server reports the phone as already registered,
 * phoneAlreadyRegistered is set and the controller switches to login codes, showing a captcha row
 * when the service demands one. A countdown handler keeps the request button disabled while the
 * code is pending. The register button opens a web login whose result arrives in onCallback, which
 * leads to doUpgrade and then to upgradeCallback.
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
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.utils.LogUtils;
import com.baidu.platformsdk.utils.ActionStatistics;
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

/**
 * ClassName: UpgradeByRegBaiduPhoneController <br>
 * Function: 通过百度手机账号注册或登录后绑定访客 <br>
 */
public class UpgradeByRegBaiduPhoneController implements View.OnClickListener, SapiLoginResultListener {

	/**
	 * Taken from vc in initView and used for every resource lookup, string format and most toasts.
	 */
	private Context mContext;

	/**
	 * Root of the inflated layout; getView inflates it again if it is null.
	 */
	private View v;

	private ImageView imgClose;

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

	private Button btnSubmit;

	/**
	 * Host controller that supplies the context, the activity, the loading dialog and the manager
	 * used to finish the activity.
	 */
	private ViewController vc;

	private boolean isDKChannel;

	/** upgradeCallback表示注册成功后账号绑定访客的回调结果 */
	private UpgradeResultListener upgradeCallback;

	/**
	 * Created in the constructor after initView, because its callbacks touch btnGetVerifycode,
	 * which must already be found.
	 */
	private ResetVerifyCodeGettingHandler handler;

	/**
	 * Adapts the countdown base class to the code-request button: onStart locks the button,
	 * onProcess rewrites its label each tick, and onStop restores it.
	 */
	private static class ResetVerifyCodeGettingHandler extends
			CountdownHandler<UpgradeByRegBaiduPhoneController> {

		public ResetVerifyCodeGettingHandler(
				UpgradeByRegBaiduPhoneController controller) {
			super(controller);
		}

		@Override
		protected void onStart(UpgradeByRegBaiduPhoneController controller) {
			// The label starts at 60 remaining seconds. Disabling the button stops a second code
			// request from being sent while one is counting down.
			controller.btnGetVerifycode.setText(controller.mContext.getString(
					ResourceHelper.getStringId(controller.mContext, "bdp_account_phonereg_verifycode_getting"),
					60));
			controller.btnGetVerifycode.setEnabled(false);
		}

		@Override
		protected void onProcess(UpgradeByRegBaiduPhoneController controller,
				int second) {
			// The second value counts upward, and the label shows what remains. For example,
			// second 15 shows 45. At 60, or once the activity is finishing, the countdown is
			// stopped instead of updating a closing screen.
			if (second < 60 && !controller.vc.getActivity().isFinishing()) {
				controller.btnGetVerifycode.setText(controller.mContext
						.getString(ResourceHelper.getStringId(controller.mContext, "bdp_account_phonereg_verifycode_getting"),
								60 - second));
			} else {
				stop();
			}
		}

		@Override
		protected void onStop(UpgradeByRegBaiduPhoneController controller) {
			// Passes a string resource id, so Button loads the re-request text itself. The button
			// is re-enabled so the user can ask for a new code.
			controller.btnGetVerifycode.setText(ResourceHelper.getStringId(
					controller.mContext, "bdp_account_phonereg_verifycode_reget"));
			controller.btnGetVerifycode.setEnabled(true);
		}
	}

	/** phoneAlreadyRegistered为true表示手机号已被注册，改为获取登录验证码 */
	private boolean phoneAlreadyRegistered = false;

	private String phoneNumber;

	/**
	 * Fields are assigned before initView because initView reads vc for the context.
	 */
	public UpgradeByRegBaiduPhoneController(ViewController vc,
			boolean isDKChannel, UpgradeResultListener upgradeCallback) {
		this.vc = vc;
		this.isDKChannel = isDKChannel;
		this.upgradeCallback = upgradeCallback;

		initView();

		handler = new ResetVerifyCodeGettingHandler(this);
	}

	private void initView() {
		// Must be set first; every findViewById below resolves its id through mContext.
		mContext = vc.getContext();

		// Inflated with no parent; the caller attaches it through getView.
		v = LayoutInflater.from(mContext).inflate(
				ResourceHelper.getLayoutId(mContext, "bdp_view_controller_account_visitor_bind_bd_regphone"),
				null);

		imgClose = (ImageView) v.findViewById(ResourceHelper.getId(mContext, "imgClose"));

		edtPhone = (EditText) v.findViewById(ResourceHelper.getId(
				mContext, "edtPhone"));
		imgPhoneDel = (ImageView) v.findViewById(ResourceHelper.getId(
				mContext, "imgPhoneDel"));
		edtVerifycode = (EditText) v.findViewById(ResourceHelper.getId(
				mContext, "edtVerifycode"));
		imgVerifycodeDel = (ImageView) v.findViewById(ResourceHelper.getId(
				mContext, "imgVerifycodeDel"));
		btnGetVerifycode = (Button) v.findViewById(ResourceHelper.getId(
				mContext, "btnGetVerifycode"));
		btnReg = (Button) v.findViewById(ResourceHelper.getId(mContext, "btnReg"));

		linCaptcha = (LinearLayout) v.findViewById(ResourceHelper.getId(
				mContext, "linCaptcha"));
		edtCaptcha = (EditText) v.findViewById(ResourceHelper.getId(
				mContext, "edtCaptcha"));
		imgCaptchaDel = (ImageView) v.findViewById(ResourceHelper.getId(
				mContext, "imgCaptchaDel"));
		imgCaptcha = (ImageView) v.findViewById(ResourceHelper.getId(
				mContext, "imgCaptcha"));
		imgCaptchaLoading = (ImageView) v.findViewById(ResourceHelper.getId(
				mContext, "imgCaptchaLoading"));
		imgChangeCaptcha = (ImageView) v.findViewById(ResourceHelper.getId(
				mContext, "imgChangeCaptcha"));
		btnSubmit = (Button) v.findViewById(ResourceHelper.getId(mContext, "btnSubmit"));

		// Runs after all views are found, since the listeners it installs reference them.
		initContent();
	}

	private void initContent() {

		// The phone clear icon shows only while the field is focused and non-empty. The tag 77
		// event fires only on the change from hidden to shown, so typing further characters does
		// not record it again.
		edtPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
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
			public void beforeTextChanged(CharSequence charSequence, int i,
					int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1,
					int i2) {

			}
		});
		// Mirrors the text-watcher rule on focus changes, so the icon disappears when focus leaves
		// the field and returns when it comes back with text.
		edtPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focus) {
				if (focus && edtPhone.getText().length() > 0) {
					imgPhoneDel.setVisibility(View.VISIBLE);
				} else {
					imgPhoneDel.setVisibility(View.INVISIBLE);
				}
			}
		});

		// Same show-or-hide rule as the phone field, but the icon uses GONE, so it gives up its
		// layout space when hidden.
		edtVerifycode.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				if (edtVerifycode.isFocused() && editable.length() > 0) {
					imgVerifycodeDel.setVisibility(View.VISIBLE);
				} else {
					imgVerifycodeDel.setVisibility(View.GONE);
				}

				checkInput();
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i,
					int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1,
					int i2) {

			}
		});
		edtVerifycode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focus) {
				if (focus && edtVerifycode.getText().length() > 0) {
					imgVerifycodeDel.setVisibility(View.VISIBLE);
				} else {
					imgVerifycodeDel.setVisibility(View.GONE);
				}
			}
		});

		// Same rule for the captcha clear icon.
		edtCaptcha.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				if (edtCaptcha.isFocused() && editable.length() > 0) {
					imgCaptchaDel.setVisibility(View.VISIBLE);
				} else {
					imgCaptchaDel.setVisibility(View.GONE);
				}

				checkInput();
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i,
					int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1,
					int i2) {

			}
		});
		edtCaptcha.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focus) {
				if (focus && edtCaptcha.getText().length() > 0) {
					imgCaptchaDel.setVisibility(View.VISIBLE);
				} else {
					imgCaptchaDel.setVisibility(View.GONE);
				}
			}
		});
		// Each of these views routes its taps to onClick, which tells them apart by identity.
		imgPhoneDel.setOnClickListener(this);
		imgVerifycodeDel.setOnClickListener(this);
		btnGetVerifycode.setOnClickListener(this);
		btnReg.setOnClickListener(this);
		imgClose.setOnClickListener(this);
		imgCaptchaDel.setOnClickListener(this);
		imgChangeCaptcha.setOnClickListener(this);
	}

	/**
	 * Any text change in the three watched fields enables the register button, whatever the fields
	 * contain.
	 */
	private void checkInput() {
		btnReg.setEnabled(true);
	}

	/**
	 * Clearing the text matters because, once the phone is known to be registered, each code
	 * request sends edtCaptcha's text. Stale input would otherwise go along with it.
	 */
	public void hideCaptcha() {
		linCaptcha.setVisibility(View.GONE);
		edtCaptcha.setText("");
	}

	/**
	 * Shows the captcha row, moves focus to its input and fetches a fresh image.
	 */
	public void requireCaptcha() {
		linCaptcha.setVisibility(View.VISIBLE);
		edtCaptcha.requestFocus();
		loadCaptchaImage();
	}

	/**
	 * Lazily inflates when no view exists yet; the constructor normally has already built it.
	 */
	public View getView() {
		if (v == null) {
			initView();
		}

		return v;
	}

	@Override
	public void onClick(View view) {
		// Clear icons empty their own field; the remaining branches start network or navigation
		// actions.
		if (view == imgPhoneDel) {
			edtPhone.setText("");
		} else if (view == imgVerifycodeDel) {
			edtVerifycode.setText("");
		} else if (view == btnGetVerifycode) {
			// Once the server reports that the phone is already registered, the flag stays true
			// for the life of this controller. Every later tap then requests a login code and
			// sends the captcha text along with it.
			if (phoneAlreadyRegistered) {
				getValidVerifycode(edtPhone.getEditableText().toString(),
						edtCaptcha.getEditableText().toString());
			} else {
				getVerifycode(edtPhone.getEditableText().toString());
			}
		} else if (view == btnReg) {
			// Opens the web login with mode 5 and this controller as the listener. The outcome
			// comes back through onCallback.
			ActionStatistics.getInstance(vc.getActivity())
					.onAction("guest_reg_baiduphone_click");
			SapiWebActivityNew.show(vc.getActivity(), 5, this);
		} else if (view == imgClose) {
			// Records the close tag, then asks the manager to finish the hosting activity.
			TagRecorder.onTag(mContext, TagIds.getTag(102));
			vc.getViewControllerManager().finishActivity();
		} else if (view == imgCaptchaDel) {
			edtCaptcha.setText("");
		} else if (view == imgChangeCaptcha) {
			loadCaptchaImage();
		}
	}

	/***
	 * 发送注册验证码，手机号已被注册时改为发送登录验证码
	 */
	private void getVerifycode(final String phoneNumber) {
		// An empty phone field only shows a toast; no statistics event or request is sent.
		if (TextUtils.isEmpty(phoneNumber)) {
			ToastUtils.showToast(vc.getActivity(),
					ResourceHelper.getStringId(vc.getActivity(), "bdp_error_empty_phone_no"));
			return;
		}

		ActionStatistics.getInstance(vc.getActivity())
				.onAction("guest_reg_baiduphone_send");
		// onStart starts the countdown before any result arrives, and onFailure stops it so the
		// user can retry at once.
		SapiAccountManager.getInstance().getAccountService()
				.getRegCode(new GetRegCodeCallback() {

					@Override
					public void onSuccess(GetRegCodeResult result) {
						ToastUtils
								.showToast(vc.getActivity(),
										ResourceHelper.getStringId(vc.getActivity(),
														"bdp_account_phonereg_sent_verifycode"));
					}

					@Override
					public void onStart() {
						startCountdown();
					}

					@Override
					public void onFinish() {

					}

					@Override
					public void onFailure(GetRegCodeResult result) {
						LogUtils.logDebug("BaiduPlatformSDK",
								"pass send verifycode failed. result: "
										+ result.getResultCode() + ", "
										+ result.getResultMsg());

						ToastUtils.showToast(vc.getActivity(),
								result.getResultMsg());

						stopCountdown();
					}

					@Override
					public void onPhoneNumberExist(GetRegCodeResult result) {
						ToastUtils
								.showToast(vc.getActivity(),
										ResourceHelper.getStringId(vc.getActivity(),
														"bdp_account_phonereg_phone_exist_toast"));

						// Setting the flag before chaining sends later taps to the login-code
						// path. The chained call passes a null captcha, so the login code is
						// requested without a second tap.
						phoneAlreadyRegistered = true;

						getValidVerifycode(phoneNumber, null);
					}
				}, phoneNumber);
	}

	/***
	 * 发送登录验证码（手机号已被注册的情况）
	 */
	private void getValidVerifycode(final String phoneNumber,
			final String captcha) {
		// Same empty-phone guard as getVerifycode, because this is also reached directly from
		// onClick.
		if (TextUtils.isEmpty(phoneNumber)) {
			ToastUtils.showToast(vc.getActivity(),
					ResourceHelper.getStringId(vc.getActivity(), "bdp_error_empty_phone_no"));
			return;
		}

		ActionStatistics.getInstance(vc.getActivity())
				.onAction("guest_up_baiduphone_send");

		// The captcha argument is null on the first chained request and the captcha field's text
		// on later taps.
		SapiAccountManager
				.getInstance()
				.getAccountService()
				.getDynamicPwd(new GetDynamicPwdCallback() {
					@Override
					public void onSuccess(GetDynamicPwdResult result) {
						ToastUtils
								.showToast(vc.getActivity(),
										ResourceHelper
												.getStringId(vc.getActivity(), "bdp_account_phonereg_sent_verifycode"));
						// After a successful send, the captcha row is hidden and cleared until the
						// service asks for one again.
						hideCaptcha();
					}

					@Override
					public void onStart() {
						startCountdown();
					}

					@Override
					public void onFinish() {

					}

					@Override
					public void onFailure(GetDynamicPwdResult result) {
						// A failure with result code 6 shows the captcha row the same way
						// onCaptchaRequired does. Other failures only log and show a toast.
						if (result != null
								&& result.getResultCode() == 6) {
							requireCaptcha();
						}

						// Guards against a null result before logging. The countdown is stopped in
						// every failure case.
						if (result != null) {
							LogUtils.logDebug("BaiduPlatformSDK",
									"pass send valid verifycode failed. result: "
											+ result.getResultCode()
											+ ", "
											+ result.getResultMsg());
							ToastUtils.showToast(mContext,
									result.getResultMsg());
						}

						stopCountdown();
					}

					@Override
					public void onCaptchaRequired(GetDynamicPwdResult result) {
						// Stopping the countdown re-enables the button, so the user can request
						// the code again after typing the captcha.
						requireCaptcha();
						stopCountdown();
					}
				}, phoneNumber, captcha);
	}

	/**
	 * Both inputs must be non-empty before the login request is sent. On success the guest upgrade
	 * runs, and the loading dialog follows the request's start and finish.
	 */
	private void doValid(final String phoneNumber, final String verifycode) {
		if (TextUtils.isEmpty(phoneNumber)) {
			ToastUtils.showToast(vc.getActivity(),
					ResourceHelper.getStringId(vc.getActivity(), "bdp_error_empty_phone_no"));
			return;
		}

		if (TextUtils.isEmpty(verifycode)) {
			ToastUtils.showToast(vc.getActivity(),
					ResourceHelper.getStringId(vc.getActivity(), "bdp_error_empty_verifycode"));
			return;
		}

		DynamicPwdLoginCallback callback = new DynamicPwdLoginCallback() {
			@Override
			public void onSuccess(DynamicPwdLoginResult result) {
				doUpgrade(phoneNumber);
			}

			@Override
			public void onStart() {
				vc.loadStatusShow(null);
			}

			@Override
			public void onFinish() {
				vc.loadStatusHide();
			}

			@Override
			public void onFailure(DynamicPwdLoginResult result) {
				LogUtils.logDebug("BaiduPlatformSDK", "pass sms login failed. "
						+ "result: " + result.getResultCode() + ", "
						+ result.getResultMsg());
				ToastUtils.showToast(mContext, result.getResultMsg());
			}
		};

		SapiAccountManager.getInstance().getAccountService()
				.dynamicPwdLogin(callback, phoneNumber, verifycode);
	}

	/**
	 * Registers the phone with the received code, then upgrades the guest on success. Empty phone
	 * or code stops early with a toast.
	 */
	private void doReg(final String phoneNumber, final String verifycode) {
		if (TextUtils.isEmpty(phoneNumber)) {
			ToastUtils.showToast(vc.getActivity(),
					ResourceHelper.getStringId(vc.getActivity(), "bdp_error_empty_phone_no"));
			return;
		}

		if (TextUtils.isEmpty(verifycode)) {
			ToastUtils.showToast(vc.getActivity(),
					ResourceHelper.getStringId(vc.getActivity(), "bdp_error_empty_verifycode"));
			return;
		}

		PhoneRegDTO dto = new PhoneRegDTO();
		// noPwd lets the account be created from the phone and code alone.
		dto.noPwd = true; // 绑定访客，不需填写密码
		dto.phoneNumber = phoneNumber;
		dto.regCode = verifycode;

		// onStart shows an account-creation loading message, and onFinish hides it whether the
		// request succeeds or fails.
		SapiCallback<PhoneRegResult> callback = new SapiCallback<PhoneRegResult>() {
			@Override
			public void onSuccess(PhoneRegResult result) {
				LogUtils.log("BaiduPlatformSDK", "pass login success");

				TagRecorder.onTag(vc.getActivity(),
						TagIds.getTag(78));

				doUpgrade(phoneNumber);
			}

			@Override
			public void onStart() {
				vc.loadStatusShow(ResourceHelper.getStringId(
						mContext, "bdp_dialog_loading_account_create"));
			}

			@Override
			public void onFinish() {
				vc.loadStatusHide();
			}

			@Override
			public void onFailure(PhoneRegResult result) {
				LogUtils.logDebug("BaiduPlatformSDK", "pass phone reg failed. "
						+ "result: " + result.getResultCode() + ", "
						+ result.getResultMsg());
				ToastUtils.showToast(mContext, result.getResultMsg());
			}
		};

		SapiAccountManager.getInstance().getAccountService()
				.phoneReg(callback, dto);
	}

	/***
	 * 账号绑定访客操作
	 */
	private void doUpgrade(String phoneNumber) {
		// The loading dialog stays up until the upgrade callback below hides it.
		vc.loadStatusShow(ResourceHelper.getStringId(
				mContext, "bdp_dialog_loading_account_created_login"));
		// Credentials come from the current session that the preceding login or registration set
		// up. This must therefore run only after one of those has succeeded.
		SapiAccount sapiAccount = SapiAccountManager.getInstance().getSession();
		String bduss = sapiAccount.bduss;
		String displayName = sapiAccount.username;
		AccountActions.upgradeGuest(mContext, displayName, bduss,
				new ICallback<Object>() {

					@Override
					public void onCallback(int resultCode, String resultDesc,
							Object data) {
						vc.loadStatusHide();
						// Code 0 is logged as a success statistic and forwarded. Code 95 goes to
						// the forbidden-account processor and is not forwarded to upgradeCallback.
						// Any other code is forwarded as is.
						if (resultCode == 0) {
							ActionStatistics.getInstance(vc.getActivity())
									.onAction("guest_reg_baiduphone_success");
							if (upgradeCallback != null) {
								upgradeCallback.onCallback(resultCode, resultDesc,
										data);
							}
						} else if (resultCode == 95) {
							AccountForbiddenProcessor.process(vc.getActivity(),
									resultDesc, new ForbiddenCallback() {

										@Override
										public void onCallback() {

										}
									});
						} else if (upgradeCallback != null) {
							upgradeCallback.onCallback(resultCode, resultDesc, data);
						}
					}
				});
	}

	/**
	 * Only records a result of 0 with the login string on the manager. Finishing the activity is
	 * left to whoever calls finishActivity.
	 */
	private void finishWithSuccess() {
		vc.getViewControllerManager()
				.setFinishActivityCallbackResult(
						0,
						mContext.getString(ResourceHelper.getStringId(mContext, "bdp_passport_login")),
						null);
	}

	/**
	 * Fetches an image only when the account service holds a non-empty captcha key. Otherwise
	 * nothing changes and the current image stays.
	 */
	private void loadCaptchaImage() {
		if (!TextUtils.isEmpty(SapiAccountManager.getInstance()
				.getAccountService().getCaptchaKey())) {
			SapiAccountManager.getInstance().getAccountService()
					.getCaptcha(new SapiCallback<GetCaptchaResult>() {
						@Override
						public void onSuccess(GetCaptchaResult result) {
							LogUtils.log("BaiduPlatformSDK",
									"pass getCaptcha success");
							// Decodes the whole returned byte array into a bitmap for the captcha
							// view.
							Bitmap bitmap = BitmapFactory.decodeByteArray(
									result.captchaImage, 0,
									result.captchaImage.length);
							imgCaptcha.setImageBitmap(bitmap);
						}

						@Override
						public void onFailure(GetCaptchaResult result) {
							LogUtils.log("BaiduPlatformSDK",
									"pass getCaptcha fail");

						}

						@Override
						public void onStart() {
							// Clears the old answer so it is never paired with the new image, then
							// shows the loading animation.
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
	 * Swaps the captcha image for the loading spinner and back. The spinner's background must be
	 * an AnimationDrawable for the cast to succeed.
	 */
	private void setVerifyCodeLoading(boolean refreshing) {
		if (refreshing) {
			imgCaptcha.setVisibility(View.INVISIBLE);
			imgCaptchaLoading.setVisibility(View.VISIBLE);
			((AnimationDrawable) imgCaptchaLoading.getBackground()).start();
		} else {
			imgCaptcha.setVisibility(View.VISIBLE);
			imgCaptchaLoading.setVisibility(View.INVISIBLE);
			((AnimationDrawable) imgCaptchaLoading.getBackground()).stop();

		}
	}

	/***
	 * startCountdown:开始倒计时
	 */
	public void startCountdown() {
		// A running countdown is stopped first, so each new request restarts the label at the full
		// 60 seconds.
		if (handler.isRunning()) {
			handler.stop();
		}
		handler.start();
	}

	/***
	 * stopCountdown:停止倒计时.
	 */
	public void stopCountdown() {
		// Stopping is skipped when nothing is running.
		if (handler.isRunning()) {
			handler.stop();
		}
	}

	@Override
	public void onCallback(int resultCode, String resultDesc, Object data) {
		if (resultCode == 0) {
			doUpgrade("");
		} else {
			LogUtils.log("BaiduPlatformSDK", "pass login fail");
			String msg = resultDesc;
			if (msg == null) {
				msg = vc.getActivity().getString(ResourceHelper.getStringId(vc.getActivity(), "bdp_error_fail_login"));
			}
			ToastUtils.showToast(vc.getContext(), msg);
		}
	}
}

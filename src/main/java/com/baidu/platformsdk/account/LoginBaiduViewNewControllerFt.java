/*
 * Runs a login screen that shows one login page at a time inside a single container (linView) and
 * starts account logins through several providers. Each switchTo method clears the container, adds
 * one sub-controller's view, and sets the title, the back and close buttons, current_login_type
 * and isCanBack; onBackPressed and the two button handlers read these last two fields later to
 * choose the page to return to and the analytics event to record. Successful provider logins go to
 * AccountActions, and the result then either finishes the activity or starts
 * NotBaiduAccountConvert2BaiduFlow. A package-added receiver is registered in onCreateView and
 * unregistered in onDestroy, so the page can react when the Wk app is installed.
 */
package com.baidu.platformsdk.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.SapiWebActivityNew;
import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.account.controller.BridetraLoginController;
import com.baidu.platformsdk.account.controller.LoginDKPhoneNewController;
import com.baidu.platformsdk.account.controller.LoginWanKeDownloadController;
import com.baidu.platformsdk.account.controller.ThirdpartyLoginItemController;
import com.baidu.platformsdk.account.download.LoginDownloadManager;
import com.baidu.platformsdk.account.util.AccountForbiddenProcessor;
import com.baidu.platformsdk.account.util.AccountPackageUtils;
import com.baidu.platformsdk.account.util.ForbiddenCallback;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.analytics.BiRecorder;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.kkauth.KkAuthCallback;
import com.baidu.platformsdk.kkauth.KkAuthClient;
import com.baidu.platformsdk.protocol.ConstantSetting;
import com.baidu.platformsdk.utils.ActionStatistics;
import com.baidu.platformsdk.utils.ScreenUtils;
import com.baidu.platformsdk.utils.LogUtils;
import com.baidu.platformsdk.utils.ToastUtils;
import com.baidu.platformsdk.widget.ConfirmDialog;
import com.baidu.platformsdk.widget.HintDialog;
import com.baidu.platformsdk.wxpay.BDPWXPaySDK;
import com.baidu.platformsdk.wxpay.IAuthCallback;
import com.baidu.platformsdk.wxpay.IPayCallback;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.bridetra.platform.kwdownload.utils.FileUtil;
import com.bridetra.platform.kwdownload.utils.PackageUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * Implements SapiLoginResultListener so that SapiWebActivityNew, opened in switchToBaiduLogin,
 * reports its outcome to onCallback(int, String, Object) below.
 */
public class LoginBaiduViewNewControllerFt extends ViewController implements
		SapiLoginResultListener {

	private ImageView imgClose;
	private FrameLayout flBack;
	private TextView txtTitle;
	private LinearLayout linView;
	private LinearLayout ll_other_login;
	/**
	 * Kept in a field so that a repeat call to show91HintDialog dismisses the earlier dialog
	 * first, and so its own button listener can dismiss it.
	 */
	private HintDialog hint91Dialog;
	/**
	 * Plugin install or update dialog; showPluginDownloadDialog replaces it on each call, and both
	 * button listeners read it through this field.
	 */
	private ConfirmDialog dialog;

	/**
	 * The sub-controllers are created once in onInitView and reused; each switchTo method adds the
	 * matching controller's view to linView again.
	 */
	private ThirdpartyLoginItemController loginThirdpartyItemController;
	private LoginDKPhoneNewController loginDKPhoneNewController;
	private RegisterBridetraByUsernameViewController dkRegByUserNameController;
	private BridetraLoginController dkLoginController;

	private LoginWanKeDownloadController loginWanKeDownloadController;

	/**
	 * Replaced by a new instance on every startPluginDownload call.
	 */
	private LoginDownloadManager downloadManager;
	/**
	 * Full page height of 205dp; mSmallLayoutParams (146dp) is used only by
	 * switchToThirdpartyLogin when no extra login types are configured.
	 */
	private LinearLayout.LayoutParams mLayoutParams;
	private LinearLayout.LayoutParams mSmallLayoutParams;

	/**
	 * Compared with ConstantSetting's default login page in onInitView; "0" opens phone login and
	 * "1" opens the third-party list.
	 */
	private final String PHONE_LOGIN_PAGE_TAG = "0";

	private final String THIRD_PARTY_LOGIN_PAGE_TAG = "1";

	private String Login_list;
	private boolean login_type_flag_visible = false;

	/**
	 * 返回键是否回到上一页
	 */
	private boolean isCanBack;
	/**
	 * 0:默认页 1:多酷账号登录 2:多酷账号注册 4:手机账号登录 6:玩刻下载 -1:第三方登录
	 */
	private int current_login_type = 0;

	public LoginBaiduViewNewControllerFt(ViewControllerManager manager) {
		super(manager);
	}

	private boolean regist_flag = true;
	/**
	 * Created lazily on first registration, and the same instance is unregistered in onDestroy.
	 */
	private MyInstalledReceiver installedReceiver;

	/**
	 * Inflates the layout and finds child views by resource name through ResourceHelper instead of
	 * generated ids.
	 */
	@Override
	protected View onCreateView(Activity activity) {
		View view = LayoutInflater.from(activity).inflate(
				ResourceHelper.getLayoutId(
						activity,
						"bdp_view_controller_account_login_baidu_new_ft"),
				null);

		flBack = (FrameLayout) view.findViewById(ResourceHelper.getId(activity,
				"fl_back"));
		txtTitle = (TextView) view.findViewById(ResourceHelper.getId(activity,
				"txtTitle"));
		imgClose = (ImageView) view.findViewById(ResourceHelper.getId(activity,
				"imgClose"));
		linView = (LinearLayout) view.findViewById(ResourceHelper.getId(activity,
				"linView"));
		ll_other_login = (LinearLayout) view.findViewById(ResourceHelper.getId(
				activity, "ll_other_login"));
		// Registering here pairs with unregisterInstallReceiver in onDestroy; the call does
		// nothing when no activity is attached yet.
		this.registerInstallReceiver();
		return view;
	}

	/**
	 * Only the first entry triggers the inherited orientation handling; later resumes do nothing
	 * here.
	 */
	@Override
	protected void onResume(boolean isFirstIn, Bundle arguments) {
		if (isFirstIn) {
			onScreenOrientationChanged();
		}
	}

	/**
	 * Records the page-entry event, builds both layout params, creates the sub-controllers, then
	 * opens the configured default page. If the setting is empty or is neither "0" nor "1",
	 * linView is left empty after removeAllViews.
	 */
	@Override
	protected void onInitView(Activity activity, View view) {
		Hashtable< String, String> ht1 = new Hashtable();
		ht1.put("actionname", "variety_login");
		ht1.put("msg", ConstantSetting.getInstance().getLoginMsg());
		BiRecorder.record("sdkvdetail", ht1);
		ActionStatistics.getInstance(this.getActivity()).onAction("variety_login");
		// dp2px scales with screen density, so on a density of 2.0 the 205dp height becomes 410
		// pixels and 146dp becomes 292 pixels.
		mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				ScreenUtils.dp2px(getContext(), 205));
		mSmallLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				ScreenUtils.dp2px(getContext(), 146));
		// The controllers must exist before any switchTo call below, because those methods add the
		// controllers' views to linView.
		loginThirdpartyItemController = new ThirdpartyLoginItemController(this);
		loginDKPhoneNewController = new LoginDKPhoneNewController(this, false);
		loginWanKeDownloadController = new LoginWanKeDownloadController(this,
				false);
		dkRegByUserNameController = new RegisterBridetraByUsernameViewController(
				this, false);
		dkLoginController = new BridetraLoginController(this, false);

		linView.removeAllViews();
		String defaultPage = ConstantSetting.getInstance().getDefaultLoginPage();
		if (!TextUtils.isEmpty(defaultPage)) {
			if (TextUtils.equals(defaultPage, PHONE_LOGIN_PAGE_TAG)) {
				switchToBridetraPhoneLogin();
			} else if (TextUtils.equals(defaultPage, THIRD_PARTY_LOGIN_PAGE_TAG)) {
				switchToThirdpartyLogin();
			}
		}

		// The back button is made visible only by the registration page (type 2) and the Wk
		// download page (type 6), so those are the two cases that record an event before the
		// shared onBackPressed path runs.
		flBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (current_login_type == 2) {
					Hashtable<String, String> ht = new Hashtable();
					ht.put("actionname", "register_bridetra_back");
					BiRecorder.record("sdkvdetail", ht);
					ActionStatistics.getInstance(getActivity()).onAction("register_bridetra_back");
				} else if (current_login_type == 6) {
					Hashtable<String, String> ht = new Hashtable();
					ht.put("actionname", "login_kk_install_back");
					BiRecorder.record("sdkvdetail", ht);
					ActionStatistics.getInstance(getActivity()).onAction("login_kk_install_back");
				}
				onBackPressed();
			}

		});

		// Records a close event only for the phone (4) and Bridetra (1) pages, then finishes the
		// activity; no callback result is set here.
		imgClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (current_login_type == 4) {
					Hashtable<String, String> ht = new Hashtable();
					ht.put("actionname", "login_duokuphone_off");
					BiRecorder.record("sdkvdetail", ht);
					ActionStatistics.getInstance(getActivity()).onAction("login_duokuphone_off");
				} else if (1 == current_login_type) {
					Hashtable<String, String> ht = new Hashtable();
					ht.put("actionname", "login_bridetra_off");
					BiRecorder.record("sdkvdetail", ht);
					ActionStatistics.getInstance(getActivity()).onAction("login_bridetra_off");
				}
				finishActivityFromController();
			}
		});

	}

	/**
	 * Public entry point for sub-controllers; it tags the choice before opening the Bridetra login
	 * page.
	 */
	public void selectBridetraLogin() {
		TagRecorder.onTag(getActivity(), TagIds.getTag(5));
		switchToBridetraLogin();
	}

	public void selectQqLogin() {
		startQqLogin();
	}

	public void selectWxLogin() {
		startWxLogin();
	}

	/**
	 * 玩刻登录
	 */
	public void selectWkLogin() {
		// Requests a Kk auth code. errorCode 0 passes the returned json to
		// AccountActions.loginByKk, errorCode 1 checks whether the Kk app is installed and recent
		// enough, and any other code is ignored.
		Hashtable<String, String> ht = new Hashtable();
		ht.put("actionname", "login_kk_click");
		BiRecorder.record("sdkvdetail", ht);
		ActionStatistics.getInstance(getActivity()).onAction("login_kk_click");
		KkAuthClient.authLogin(getActivity(), "YOUR_KK_APP_ID", "super", "code",
				new KkAuthCallback() {
					@Override
					public void onCallback(int errorCode, String json) {
						if (errorCode == 0) {
							if (LoginBaiduViewNewControllerFt.this != null) {
								if (LoginBaiduViewNewControllerFt.this
										.getActivity() == null) {
									return;
								}
								Log.i("majia", "onCallback");
								AccountActions.loginByKk(getContext(), json,
										new ICallback<Object>() {

											@Override
											public void onCallback(int status,
													String desc, Object object) {

												LogUtils.logDebug("result",
														"resultCode===" + desc);
												LogUtils.logDebug("result",
														"resultDesc===" + desc);
												if (LoginBaiduViewNewControllerFt.this == null) {
													return;
												}
												// Any loader is hidden before the outcome is
												// handled, so every branch below runs with the
												// loader gone.
												loadStatusHide();
												if (status == 0) {
													Hashtable<String, String> ht = new Hashtable();
													ht.put("actionname",
															"login_kk_success");
													BiRecorder.record("sdkvdetail",
															ht);
													Hashtable<String, String> ht1 = new Hashtable();
													ht1.put("actionname",
															"login_success");
													BiRecorder.record("sdkvdetail",
															ht1);
													ActionStatistics
															.getInstance(getActivity())
															.onAction("login_kk_success");
													ActionStatistics.getInstance(
															getActivity()).onAction(
															"login_success");
													// On success the returned object is cast to
													// LoginUser and passed to the conversion flow
													// instead of finishing the activity directly.
													NotBaiduAccountConvert2BaiduFlow notBaiduAccountConvert2BaiduFlow = new NotBaiduAccountConvert2BaiduFlow(
															getViewControllerManager(),
															(LoginUser) object);
													notBaiduAccountConvert2BaiduFlow
															.convert2Baidu();
												} else if (status == 95) {
													// Status 95 is handed to the forbidden-account
													// processor; its callback is empty, so the page
													// stays as it is afterwards.
													AccountForbiddenProcessor
															.process(getContext(),
																	desc,
																	new ForbiddenCallback() {
																		@Override
																		public void onCallback() {
																		}
																	});
												} else {
													ToastUtils.showToast(getContext(),
															desc);
												}

											}
										});
							}

						} else if (errorCode == 1) {
							if (LoginBaiduViewNewControllerFt.this != null) {
								// Example: installed with versionCode 3 shows json as a long
								// toast; versionCode 1 shows the too-old message and opens the
								// download page; not installed opens the download page directly.
								if (PackageUtil.isAppInstall(getContext(),
										"com.kk.bridetra")) {// 已安装玩刻
									int versionCode = PackageUtil
											.getAppVersionCode(getContext(), "com.kk.bridetra");
									if (versionCode > 1) {
										ToastUtils.showLongToast(getContext(), json);
									} else {// 版本过低，下载玩刻
										ToastUtils.showLongToast(getContext(),
												"\u73a9\u523b\u7248\u672c\u8fc7\u4f4e");
										selectWankeDownload();
									}
								} else {// 未安装玩刻，下载玩刻
									selectWankeDownload();
								}
							}
						}
					}
				});
	}

	/**
	 * Records the click, then opens the web login with this controller as listener. The outcome
	 * arrives later through onCallback.
	 */
	private void switchToBaiduLogin() {
		Hashtable<String, String> ht1 = new Hashtable();
		ht1.put("actionname", "login_baidu_click");
		BiRecorder.record("sdkvdetail", ht1);
		ActionStatistics.getInstance(getActivity()).onAction("login_baidu_click");
		SapiWebActivityNew.show(getActivity(), 6, this);
	}

	public void selectToBaiduLogin() {
		switchToBaiduLogin();
	}

	/**
	 * Returns false when isCanBack is false, which leaves the back press to the caller. Otherwise
	 * it restores the other-login strip and close icon that the registration page hid, then
	 * re-opens a page based on current_login_type. Because every switch target resets isCanBack to
	 * false, a second back press is not handled here. For example, on the registration page (2)
	 * back goes to phone login (4), and the next back returns false.
	 */
	@Override
	public boolean onBackPressed() {
		boolean handled = false;
		if (isCanBack) {
			if (ll_other_login != null) {
				ll_other_login.setVisibility(View.VISIBLE);
				imgClose.setVisibility(View.VISIBLE);
			}

			handled = true;

			switch (current_login_type) {
			case 0:
				handled = true;
				break;
			case 1:
				switchToBridetraLogin();
				break;
			case 2:
				switchToBridetraPhoneLogin();
				break;
			case 3:
				break;
			case 4:
				switchToBridetraPhoneLogin();
				break;
			case 5:
				break;
			case 6:
                // Stops the running download before leaving page 6, so it does not continue after
                // the third-party list is shown.
                if (loginWanKeDownloadController != null) {
                    loginWanKeDownloadController.cancelDownload();
                }
				switchToThirdpartyLogin();
				break;

			}
		}
		return handled;
	}

	public void selectWankeDownload() {
		switchToWankeDownload();
	}

	/**
	 * 切换到玩刻下载页面
	 */
	private void switchToWankeDownload() {

		// The download page sets isCanBack to true and hides the close icon, so the only ways out
		// are the back button and back key, both of which reach case 6 of onBackPressed.
		if (linView != null) {
			linView.setLayoutParams(mLayoutParams);
		}
		getViewControllerManager().hideSoftInput();
		isCanBack = true;
		txtTitle.setVisibility(View.VISIBLE);
		txtTitle.setText(ResourceHelper.getStringId(getContext(),
				"bdp_account_login"));
		flBack.setVisibility(View.VISIBLE);
		imgClose.setVisibility(View.INVISIBLE);
		linView.removeAllViews();
		current_login_type = 6;
		// Checks whether the APK is already at the download save path; the controller's createView
		// receives this flag to build its view accordingly.
		Boolean isExists=isApkExists(LoginDownloadManager.getWkSavePath());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linView.addView(loginWanKeDownloadController.createView(isExists), layoutParams);
		Hashtable<String, String> ht = new Hashtable();
		ht.put("actionname", "login_kk_install");
		BiRecorder.record("sdkvdetail", ht);
		ActionStatistics.getInstance(this.getActivity()).onAction("login_kk_install");
	}

	/**
	 * Opens the Bridetra account login page with isCanBack false, so back from here falls through
	 * to the caller.
	 */
	private void switchToBridetraLogin() {
		if (linView != null) {
			linView.setLayoutParams(mLayoutParams);
		}
		getViewControllerManager().hideSoftInput();
		isCanBack = false;
		txtTitle.setText(ResourceHelper.getStringId(getContext(),
				"bdp_account_user_login"));
		txtTitle.setVisibility(View.VISIBLE);
		flBack.setVisibility(View.INVISIBLE);
		imgClose.setVisibility(View.VISIBLE);
		// Clearing first detaches the previous page's view, so linView holds only the newly added
		// controller view.
		linView.removeAllViews();
		linView.addView(dkLoginController.getView());

		current_login_type = 1;
		Hashtable<String, String> ht = new Hashtable();
		ht.put("actionname", "login_bridetra");
		BiRecorder.record("sdkvdetail", ht);
		ActionStatistics.getInstance(this.getActivity()).onAction("login_bridetra");

	}

	/**
	 * Records the entry event before changing the UI and records a second phone-login event after
	 * the page is shown.
	 */
	private void switchToBridetraPhoneLogin() {

		Hashtable<String, String> ht = new Hashtable();
		ht.put("actionname", "variety_login_duokuphone");
		BiRecorder.record("sdkvdetail", ht);
		ActionStatistics.getInstance(this.getActivity()).onAction("variety_login_duokuphone");

		if (linView != null) {
			linView.setLayoutParams(mLayoutParams);
		}
		getViewControllerManager().hideSoftInput();
		isCanBack = false;
		txtTitle.setVisibility(View.VISIBLE);
		txtTitle.setText(ResourceHelper.getStringId(getContext(),
				"bdp_account_login_by_phone"));
		flBack.setVisibility(View.INVISIBLE);
		imgClose.setVisibility(View.VISIBLE);
		linView.removeAllViews();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linView.addView(loginDKPhoneNewController.getView(), layoutParams);
		current_login_type = 4;
		Hashtable<String, String> ht1 = new Hashtable();
		ht1.put("actionname", "login_duokuphone");
		BiRecorder.record("sdkvdetail", ht1);
		ActionStatistics.getInstance(getActivity()).onAction("login_duokuphone");

	}

	/**
	 * Chooses the small height when each of the two config values is empty or "0", in any
	 * combination; any other value chooses the full height. Example: other type "0" with login
	 * type null gives the small height, while other type "1" gives the full height. Both the back
	 * button and the close icon are hidden on this page.
	 */
	private void switchToThirdpartyLogin() {
		String ll_login_type = ConstantSetting.getInstance().getOtherLoginType();
		String login_type = ConstantSetting.getInstance().getLoginType();

		if (TextUtils.isEmpty(ll_login_type) && TextUtils.isEmpty(login_type)) {
			linView.setLayoutParams(mSmallLayoutParams);
		} else if (TextUtils.equals(ll_login_type, "0") && TextUtils.isEmpty(login_type)) {
			linView.setLayoutParams(mSmallLayoutParams);
		} else if (TextUtils.equals(login_type, "0") && TextUtils.isEmpty(ll_login_type)) {
			linView.setLayoutParams(mSmallLayoutParams);
		} else if (TextUtils.equals(ll_login_type, "0") && TextUtils.equals(login_type, "0")) {
			linView.setLayoutParams(mSmallLayoutParams);
		} else {
			linView.setLayoutParams(mLayoutParams);
		}
		getViewControllerManager().hideSoftInput();
		isCanBack = false;
		txtTitle.setVisibility(View.VISIBLE);
		txtTitle.setText(ResourceHelper.getStringId(getContext(),
				"bdp_account_login"));
		flBack.setVisibility(View.INVISIBLE);
		imgClose.setVisibility(View.INVISIBLE);
		linView.removeAllViews();
		linView.addView(loginThirdpartyItemController.getView());
		current_login_type = -1;
	}

	public void selectToThirdpartyLogin() {
		switchToThirdpartyLogin();
	}

	public void selectToPhoneLogin() {
		switchToBridetraPhoneLogin();
	}

	/**
	 * 切换到多酷用户名注册
	 */
	private void switchToRegBridetraByUsername() {
		// The registration page hides ll_other_login below, and onBackPressed shows it again when
		// leaving.
		if (linView != null) {
			linView.setLayoutParams(mLayoutParams);
		}
		getViewControllerManager().hideSoftInput();
		isCanBack = true;
		txtTitle.setText(ResourceHelper.getStringId(getContext(),
				"bdp_account_register"));
		txtTitle.setVisibility(View.VISIBLE);
		flBack.setVisibility(View.VISIBLE);
		imgClose.setVisibility(View.INVISIBLE);
		linView.removeAllViews();
		linView.addView(dkRegByUserNameController.getView());
		current_login_type = 2;

		ll_other_login.setVisibility(View.INVISIBLE);
		Hashtable<String, String> ht1 = new Hashtable();
		ht1.put("actionname", "register_bridetra ");
		BiRecorder.record("sdkvdetail", ht1);
		ActionStatistics.getInstance(getActivity()).onAction("register_bridetra ");
	}

	public void selectToRegBridetraByUsername() {
		switchToRegBridetraByUsername();
	}

	/**
	 * Public entry point that shows a hint dialog with the given text and button label.
	 */
	public void selectTo91(String content, String confirm) {
		show91HintDialog(content, confirm);
	}

	/**
	 * 游客登入
	 */
	public void selectToTouristLogin() {

		// Shows a loader, then logs in as a guest. Status 0 finishes the activity with result 0
		// and the login message; any other status shows desc as a toast.
		Hashtable<String, String> ht1 = new Hashtable();
		ht1.put("actionname", "start_login_guest");
		BiRecorder.record("sdkvdetail", ht1);
		ActionStatistics.getInstance(getActivity()).onAction("start_login_guest");
		loadStatusShow(ResourceHelper.getStringId(getContext(),
				"bdp_dialog_loading_login"));
		AccountActions.loginAsGuest(getContext(), new ICallback<Object>() {

			@Override
			public void onCallback(int status, String desc, Object object) {
				loadStatusHide();
				Context context = getContext();
				if (status == 0) {
					Hashtable<String, String> ht1 = new Hashtable();
					ht1.put("actionname", "guest_set");
					BiRecorder.record("sdkvdetail", ht1);
					ActionStatistics.getInstance(getActivity()).onAction("guest_set");

					setFinishActivityCallbackResult(
							0,
							context.getString(ResourceHelper.getStringId(context,
									"bdp_passport_login")), null);
				} else {
					ToastUtils.showToast(getContext(), desc);
				}
			}
		});
	}

	/**
	 * Replaces this page with LoginSelectViewController without putting this page on the back
	 * stack.
	 */
	private void switchToTouristLogin() {
		LoginSelectViewController selectController = new LoginSelectViewController(
				manager);
		manager.showNextWithoutStack(selectController, null);
	}

	/**
	 * An empty URL stops here with a toast. Otherwise a new LoginDownloadManager reports to a
	 * DownloadCallback that holds this controller only weakly.
	 */
	private void startPluginDownload() {
		String url = ConstantSetting.getInstance().getPluginDownloadUrl();
		if (TextUtils.isEmpty(url)) {
			ToastUtils.showLongToast(getActivity(), "\u63d2\u4ef6\u4e0b\u8f7d\u5730\u5740\u4e0d\u5408\u6cd5!");
			return;
		}

		downloadManager = new LoginDownloadManager(getContext(), null);
		downloadManager.startPlugDownload(url, new DownloadCallback(this,
				DownloadCallback.PLUGINTYPE));
	}

	/**
	 * Does nothing while the activity is finishing. Button A only dismisses the dialog; button B
	 * dismisses it, starts the plugin download, and records the begin and install-success events
	 * when tapped.
	 */
	private void showPluginDownloadDialog(String submitMsg, String submitText) {
		final Activity activity = getActivity();
		if (!activity.isFinishing()) {
			if (dialog != null) {
				dialog.dismiss();
			}
			dialog = new ConfirmDialog(activity);
			dialog.setContent(submitMsg);
			dialog.setButtonA(activity.getString(ResourceHelper.getStringId(activity,
					"bdp_paycenter_alipay_cancel")), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Hashtable<String, String> ht = new Hashtable();
					ht.put("actionname", "login_install_cancel");
					BiRecorder.record("sdkvdetail", ht);
					ActionStatistics.getInstance(getActivity()).onAction("login_install_cancel");
				}
			});
			dialog.setButtonB(submitText, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					startPluginDownload();
					Hashtable<String, String> ht = new Hashtable();
					ht.put("actionname", "login_install_begin");
					BiRecorder.record("sdkvdetail", ht);
					ActionStatistics.getInstance(getActivity())
							.onAction("login_install_begin");
					Hashtable<String, String> ht1 = new Hashtable();
					ht1.put("actionname", "login_install_success");
					BiRecorder.record("sdkvdetail", ht1);
					ActionStatistics.getInstance(getActivity()).onAction("login_install_success");
				}
			});
			dialog.show();
		}
	}

	/**
	 * Records the click before checking the activity state, and records the notice event only when
	 * the dialog is actually shown.
	 */
	private void show91HintDialog(String content, String confirm) {
		Hashtable<String, String> ht = new Hashtable();
		ht.put("actionname", "login_91_click");
		BiRecorder.record("sdkvdetail", ht);
		ActionStatistics.getInstance(this.getActivity()).onAction("login_91_click");
		final Activity activity = getActivity();
		if (!activity.isFinishing()) {
			if (hint91Dialog != null) {
				hint91Dialog.dismiss();
			}

			hint91Dialog = new HintDialog(activity);
			hint91Dialog.setContent(content);
			hint91Dialog.setButtonA(confirm, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hint91Dialog.dismiss();

					Hashtable<String, String> ht = new Hashtable();
					ht.put("actionname", "login_91_off");
					BiRecorder.record("sdkvdetail", ht);
					ActionStatistics.getInstance(getActivity()).onAction("login_91_off");
				}
			});
			hint91Dialog.show();

			Hashtable<String, String> ht_1 = new Hashtable();
			ht_1.put("actionname", "login_91_notice");
			BiRecorder.record("sdkvdetail", ht_1);
			ActionStatistics.getInstance(this.getActivity()).onAction("login_91_notice");
		}
	}

	/**
	 * Returns true, and shows the install or update dialog as a side effect, when the plugin
	 * package is missing or the remote version code is higher than the local one. Example: local 3
	 * with remote "5" returns true; remote "abc" throws NumberFormatException, which is caught and
	 * shown as an error toast, and the method returns false. An empty remote value also returns
	 * false, so the login attempt goes ahead.
	 */
	private boolean isNeedInstallPlugin() {
		boolean needInstall = false;
		if (PackageUtil.isAppInstall(getActivity(),
				"com.baidu.platformsdk.wxpay")) {
			int versionLoc = PackageUtil.getAppVersionCode(getActivity(),
					"com.baidu.platformsdk.wxpay");
			String remoteVersionCode = ConstantSetting.getInstance().getPluginVersionCode();
			if (!TextUtils.isEmpty(remoteVersionCode)) {
				try {
					int remote = Integer.parseInt(remoteVersionCode);
					if (remote > versionLoc) {
						showPluginDownloadDialog(getActivity().getString(
								ResourceHelper.getStringId(getActivity(),
										"bdp_game_need_update_bdhelp")),
								getActivity().getString(
										ResourceHelper.getStringId(getActivity(),
												"bdp_paycenter_weixin_app_update")));
						Hashtable<String, String> ht = new Hashtable();
						ht.put("actionname", "login_update");
						BiRecorder.record("sdkvdetail", ht);
						ActionStatistics.getInstance(getActivity()).onAction("login_update");
						needInstall = true;

					}
				} catch (Exception e) {
					ToastUtils.showToast(getActivity(), getActivity().getString(
							ResourceHelper.getStringId(getActivity(),
									"bdp_request_data_error")));
				}
			} else {
				ToastUtils.showToast(getActivity(), getActivity().getString(
						ResourceHelper.getStringId(getActivity(),
								"bdp_request_data_error")));
			}
		} else {
			needInstall = true;
			showPluginDownloadDialog(getActivity().getString(
					ResourceHelper.getStringId(getActivity(),
							"bdp_game_need_install_bdhelp")),
					getActivity().getString(
							ResourceHelper.getStringId(getActivity(),
									"bdp_paycenter_weixin_app_install")));
			Hashtable<String, String> ht = new Hashtable();
			ht.put("actionname", "login_install");
			BiRecorder.record("sdkvdetail", ht);
			ActionStatistics.getInstance(getActivity()).onAction("login_install");
		}
		return needInstall;
	}

	/**
	 * Result of the web login. Code 0 records the success events and continues with doBaiduLogin;
	 * any other code shows resultDesc, or the generic failure text when that is null.
	 */
	@Override
	public void onCallback(int resultCode, String resultDesc, Object object) {
		if (resultCode == 0) {
			Hashtable<String, String> ht1 = new Hashtable();
			ht1.put("actionname", "login_baidu_success");
			BiRecorder.record("sdkvdetail", ht1);
			Hashtable<String, String> ht1_1 = new Hashtable();
			ht1_1.put("actionname", "login_success");
			BiRecorder.record("sdkvdetail", ht1_1);
			ActionStatistics.getInstance(getActivity()).onAction("login_baidu_success");
			ActionStatistics.getInstance(getActivity()).onAction("login_success");
			doBaiduLogin();
		} else {
			LogUtils.logToFile("BaiduPlatformSDK", "pass login fail");
			String errorText = resultDesc;
			if (errorText == null) {
				errorText = getActivity().getString(ResourceHelper.getStringId(
						getActivity(), "bdp_error_fail_login"));
			}
			ToastUtils.showToast(getContext(), errorText);
			refreshController();
		}
	}

	/**
	 * Reads bduss and username from the current SAPI session without a null check, so it must only
	 * run after a successful web login. It then exchanges them through
	 * AccountActions.loginByBduss.
	 */
	private void doBaiduLogin() {
		loadStatusShow(ResourceHelper.getStringId(getContext(),
				"bdp_dialog_loading_login"));
		SapiAccount session = SapiAccountManager.getInstance().getSession();
		String bduss = session.bduss;
		String uid = session.username;
		AccountActions.loginByBduss(getContext(), uid, bduss, new ICallback<Object>() {
			@Override
			public void onCallback(int status, String desc, Object object) {
				// Tags the outcome with status 0 counted as success, before any other handling.
				TagRecorder.onTag(
						getContext(),
						TagIds.getTag(204).withResult(status == 0));
				loadStatusHide();
				if (status == 0) {
					Context context = getContext();
					setFinishActivityCallbackResult(
							0,
							context.getString(ResourceHelper.getStringId(context,
									"bdp_passport_login")), null);
				} else if (status == 95) {
					// Status 95 goes to the forbidden-account processor, which calls back into
					// refreshController when done.
					AccountForbiddenProcessor.process(getActivity(), desc,
							new ForbiddenCallback() {
								@Override
								public void onCallback() {
									refreshController();
								}
							});
				} else {
					ToastUtils.showToast(getContext(), desc);
					refreshController();
				}
			}
		});
	}

	private void refreshController() {
	}

	/**
	 * Returns true only when a file or directory exists at savePath.
	 */
	private Boolean isApkExists(String savePath) {
		File loadFile = new File(savePath);
		if (loadFile.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Runs three checks in order: the WX app must be installed, then the plugin must need no
	 * install or update, and only then is auth requested. Each failed check returns early after
	 * showing a toast or dialog.
	 */
	private void startWxLogin() {
		Hashtable<String, String> ht1 = new Hashtable();
		ht1.put("actionname", "login_weixin_click");
		BiRecorder.record("sdkvdetail", ht1);
		ActionStatistics.getInstance(getActivity()).onAction("login_weixin_click");
		if (!AccountPackageUtils.isWeixinInstalled(getActivity())) {
			Hashtable<String, String> ht2 = new Hashtable();
			ht2.put("actionname", "weixin_not_installed");
			BiRecorder.record("sdkvdetail", ht2);
			ActionStatistics.getInstance(getActivity()).onAction("weixin_not_installed");
			ToastUtils.showLongToast(getActivity(), getActivity().getString(
					ResourceHelper.getStringId(getContext(), "bdp_game_need_install_wx")));
			return;
		}
		if (isNeedInstallPlugin()) {
			return;
		}

		BDPWXPaySDK.auth(getActivity(), "wx", new IAuthCallback() {

			@Override
			public void onCallback(int resultCode, String resultDes,
					String authCode, String token) {
				// The loader is shown for every resultCode. Code 0 keeps it up until loginByWeixin
				// reports back, codes 1 and 2 hide it and re-run the plugin check, and code 3
				// hides it only.
				loadStatusShow(ResourceHelper.getStringId(getActivity(),
						"bdp_amazing_loading"));
				LogUtils.logDebug("result", "resultCode===" + resultCode);
				LogUtils.logDebug("result", "resultDes===" + resultDes);
				// Only whether an auth code is present is logged; the value itself is masked.
				LogUtils.logDebug("result", "authCode===" + (authCode == null ? null : "***"));
				switch (resultCode) {
				case 0:
					AccountActions.loginByWeixin(getActivity(), authCode,
							new ICallback<Object>() {
								@Override
								public void onCallback(int status, String desc,
										Object object) {
									LogUtils.logDebug("result", "resultCode==="
											+ desc);
									LogUtils.logDebug("result", "resultDesc==="
											+ desc);
									loadStatusHide();
									if (status == 0) {
										Hashtable<String, String> ht1 = new Hashtable();
										ht1.put("actionname",
												"login_weixin_success");
										BiRecorder.record("sdkvdetail", ht1);
										Hashtable<String, String> ht2 = new Hashtable();
										ht2.put("actionname", "login_success");
										BiRecorder.record("sdkvdetail", ht2);
										ActionStatistics
												.getInstance(getActivity())
												.onAction("login_weixin_success");
										ActionStatistics.getInstance(getActivity()).onAction(
												"login_success");
										NotBaiduAccountConvert2BaiduFlow notBaiduAccountConvert2BaiduFlow = new NotBaiduAccountConvert2BaiduFlow(
												getViewControllerManager(),
												(LoginUser) object);
										notBaiduAccountConvert2BaiduFlow
												.convert2Baidu();
									} else if (status == 95) {
										AccountForbiddenProcessor.process(
												getActivity(), desc,
												new ForbiddenCallback() {
													@Override
													public void onCallback() {
													}
												});
									} else {
										ToastUtils.showToast(getContext(), desc);
									}
								}
							});
					break;
				case 1:
					loadStatusHide();
					isNeedInstallPlugin();
					break;
				case 2:
					loadStatusHide();
					isNeedInstallPlugin();
					break;
				case 3:
					loadStatusHide();
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Same flow as startWxLogin, using the QQ install check and qqAuth; the token from auth is
	 * also passed to loginByQq.
	 */
	private void startQqLogin() {
		Hashtable<String, String> ht1 = new Hashtable();
		ht1.put("actionname", "login_qq_click");
		BiRecorder.record("sdkvdetail", ht1);
		ActionStatistics.getInstance(getActivity()).onAction("login_qq_click");
		if (!AccountPackageUtils.isQqInstalled(getActivity())) {
			Hashtable<String, String> ht2 = new Hashtable();
			ht2.put("actionname", "qq_not_installed");
			BiRecorder.record("sdkvdetail", ht2);
			ActionStatistics.getInstance(getActivity()).onAction("qq_not_installed");
			ToastUtils.showLongToast(getActivity(), getActivity().getString(
					ResourceHelper.getStringId(getContext(), "bdp_game_need_install_qq")));
			return;
		}
		if (isNeedInstallPlugin()) {
			return;
		}
		BDPWXPaySDK.qqAuth(getActivity(), "qq", new IAuthCallback() {
			@Override
			public void onCallback(int resultCode, String resultDes,
					String authCode, String token) {
				loadStatusShow(ResourceHelper.getStringId(getActivity(),
						"bdp_amazing_loading"));
				LogUtils.logDebug("result", "resultCode===" + resultCode);
				LogUtils.logDebug("result", "resultDes===" + resultDes);
				LogUtils.logDebug("result", "authCode===" + (authCode == null ? null : "***"));
				LogUtils.logDebug("result", "token===" + (token == null ? null : "***"));
				switch (resultCode) {
				case 0:
					AccountActions.loginByQq(getActivity(), authCode, token,
							new ICallback<Object>() {
								@Override
								public void onCallback(int status, String desc,
										Object object) {
									LogUtils.logDebug("result", "resultCode==="
											+ status);
									LogUtils.logDebug("result", "resultDesc==="
											+ desc);
									loadStatusHide();
									if (status == 0) {
										Hashtable<String, String> ht1 = new Hashtable();
										ht1.put("actionname",
												"login_qq_success");
										BiRecorder.record("sdkvdetail", ht1);
										Hashtable<String, String> ht1_1 = new Hashtable();
										ht1_1.put("actionname", "login_success");
										BiRecorder.record("sdkvdetail", ht1_1);
										ActionStatistics
												.getInstance(getActivity())
												.onAction("login_qq_success");
										ActionStatistics.getInstance(getActivity()).onAction(
												"login_success");
										NotBaiduAccountConvert2BaiduFlow notBaiduAccountConvert2BaiduFlow = new NotBaiduAccountConvert2BaiduFlow(
												getViewControllerManager(),
												(LoginUser) object);
										notBaiduAccountConvert2BaiduFlow
												.convert2Baidu();
									} else if (status == 95) {
										AccountForbiddenProcessor.process(
												getActivity(), desc,
												new ForbiddenCallback() {
													@Override
													public void onCallback() {
													}
												});
									} else {
										ToastUtils.showToast(getContext(), desc);
									}
								}
							});
					break;
				case 1:
					loadStatusHide();
					isNeedInstallPlugin();
					break;
				case 2:
					loadStatusHide();

					isNeedInstallPlugin();
					break;
				case 3:
					loadStatusHide();

					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Package broadcasts carry a "package:" data URI, so the filter needs the "package" scheme as
	 * well as the action to match them.
	 */
	private void registerInstallReceiver() {
		if (getActivity() == null) {
			return;
		}
		if (installedReceiver == null) {
			installedReceiver = new MyInstalledReceiver(this);
		}
		// 实例化过滤器；
		IntentFilter intentFilter = new IntentFilter();
		// 添加动作，监听软件安装；
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addDataScheme("package");
		getActivity().registerReceiver(installedReceiver, intentFilter);
	}

	/**
	 * Acts only while the Wk download page is showing. It goes back to the third-party list
	 * through onBackPressed, which also cancels the download, then deletes the downloaded APK and
	 * ignores any error from the deletion.
	 */
	private void installWkSucceed() {
		if (current_login_type == 6) {
			onBackPressed();
            try{
            	FileUtil.deleteFileSafely(new File(LoginDownloadManager.getWkSavePath()));
            }catch (Exception e){

			}
		}
	}

	/**
	 * Skips the call when no receiver was created or no activity is attached.
	 */
	private void unregisterInstallReceiver() {
		if (installedReceiver != null && getActivity() != null)
			getActivity().unregisterReceiver(installedReceiver);
	}

	/**
	 * Static and holding the controller through a WeakReference, so the registered receiver does
	 * not keep the controller alive on its own.
	 */
	public static class MyInstalledReceiver extends BroadcastReceiver {
		private final WeakReference<LoginBaiduViewNewControllerFt>
				weakReference;

		public MyInstalledReceiver(
				LoginBaiduViewNewControllerFt loginBaiduViewController) {
			this.weakReference = new WeakReference<>(loginBaiduViewController);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (weakReference == null) {
				return;
			}
			if (weakReference.get() == null) {
				return;
			}
			String action = intent.getAction();
			// 当应用安装成功
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {

				// The data string has the form "package:<name>", so the check uses contains rather
				// than equals.
				String packageName = intent.getDataString();
				if (TextUtils.isEmpty(packageName))
					return;
				if (packageName.contains("com.kk.bridetra")) {
					weakReference.get().installWkSucceed();

					Hashtable<String, String> ht = new Hashtable();
					ht.put("actionname", "login_kk_install_success");
					BiRecorder.record("sdkvdetail", ht);
					ActionStatistics.getInstance(context).onAction("login_kk_install_success");

				}
			}
		}
	}

	/**
	 * Unregisters the receiver that onCreateView registered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterInstallReceiver();
	}

	/**
	 * Download result listener that holds the controller weakly and does nothing if it has been
	 * collected. A non-zero status shows desc as a long toast; status 0 takes no action for either
	 * type.
	 */
	private static class DownloadCallback implements IPayCallback {
		/**
		 * Type tags passed to the constructor; startPluginDownload passes PLUGINTYPE.
		 */
		public static final int WKTYPE = 0;
		public static final int PLUGINTYPE = 1;
		private final WeakReference<LoginBaiduViewNewControllerFt>
				weakReference;
		private final int type;

		public DownloadCallback(
				LoginBaiduViewNewControllerFt loginBaiduViewController,
				int apkType) {
			this.weakReference = new WeakReference<>(loginBaiduViewController);
			this.type = apkType;
		}

		@Override
		public void onCallback(int status, String desc) {
			if (weakReference == null) {
				return;
			}
			if (weakReference.get() == null) {
				return;
			}

			LoginBaiduViewNewControllerFt controller = weakReference.get();
			if (status == 0) {
				if (type == WKTYPE) {

				}
			} else {
				switch (type) {
				case WKTYPE:
					break;
				case PLUGINTYPE:
					break;
				default:
					break;
				}
				ToastUtils.showLongToast(controller.getContext(), desc);

			}
		}
	}
}

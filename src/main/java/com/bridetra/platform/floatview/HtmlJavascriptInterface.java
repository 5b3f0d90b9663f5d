/*
 * Bridges a web page in a WebView to the host app: the page calls the @JavascriptInterface methods
 * to query and start game downloads, launch or install apps, show toasts and progress dialogs, and
 * run account actions through the game SDK. Download and package-change messages are pushed back
 * the other way: registerCallback subscribes this object, each message goes through
 * onReceiveMessage into updateDownloadState, and that method calls the page's
 * checkProgress(packageName, progress, status) function via loadUrl. The state codes given to the
 * page come from the same mapping in getAppState and updateDownloadState. One instance serves one
 * page and must be unsubscribed with unregisterCallback.
 */
package com.bridetra.platform.floatview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.gamesdk.impl.BDPHelper;
import com.baidu.operationsdk.BDGameSDK;
import com.baidu.platformsdk.BDPlatformSDK;
import com.baidu.platformsdk.BDPlatformUser;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.baidu.platformsdk.account.util.AccountPackageUtils;
import com.baidu.platformsdk.analytics.BiRecorder;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.LogUtils;
import com.baidu.platformsdk.utils.ToastUtils;
import com.bridetra.platform.DKPlatformInternal;
import com.bridetra.platform.DKProCallbackListener;
import com.bridetra.platform.download.DownloadService;
import com.bridetra.platform.json.JSONManager;
import com.bridetra.platform.kwdownload.DownloadRecord;
import com.bridetra.platform.kwdownload.DownloadServiceManager;
import com.bridetra.platform.kwdownload.message.Message;
import com.bridetra.platform.kwdownload.message.MessageCallback;
import com.bridetra.platform.kwdownload.message.MessageHelper;
import com.bridetra.platform.kwdownload.message.MessageType;
import com.bridetra.platform.kwdownload.utils.PackageUtil;
import com.bridetra.platform.ui.AntiAddictionDialogActivity;
import com.bridetra.platform.ui.DKContainerActivity;
import com.bridetra.platform.ui.util.DKDialogUtil;
import com.bridetra.platform.ui.util.DKDownloadHintCallBack;
import com.bridetra.platform.util.Constants;
import com.bridetra.platform.util.DownAndInstall;
import com.bridetra.platform.util.PermissionUtil;
import com.bridetra.platform.util.SharedPreferenceUtil;
import com.bridetra.platform.util.Utils;
import com.bridetra.platform.view.DialogView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the MessageCallback for its own MessageHelper, so it receives only the message types
 * attached in registerCallback.
 */
public class HtmlJavascriptInterface implements MessageCallback {


	/**
	 * Created on the first showProgressView call and reused after that, always holding the
	 * mProgressSmall view.
	 */
	private DialogView mProgressDialog = null;
	private View mProgressSmall = null;
	private TextView mProgressSmallTitle = null;

	private Activity mActivity;
	private WebView mWebView;
	/**
	 * When non-null, getPublicParameter returns this string unchanged instead of building the
	 * parameters.
	 */
	private String mPostData ;
	private DownloadService mDownloadService;
	private MessageHelper messageHelper;
	/**
	 * Created on the first non-empty showToast call and reused, so a new message replaces the text
	 * on the same toast.
	 */
	private Toast mToast;
	private LayoutInflater mLayoutInflater;
	private View toastView;
	private TextView tv_toast;
	/**
	 * May be null; setTitle and guestToFullMember check it before use.
	 */
	private JsBridgeListener mJsBridgeListener;
	
	public HtmlJavascriptInterface(Activity activity, WebView webView,String postData, JsBridgeListener jsBridgeListener) {
		mActivity = activity;
		mWebView = webView;
		mPostData = postData;
		mJsBridgeListener = jsBridgeListener;
		// The download service is fetched once here and shared by every record lookup in this
		// class.
		mDownloadService = DownloadServiceManager.getInstance().getDownloadService();
		// Subscribing in the constructor means messages can arrive before the page has loaded its
		// checkProgress function.
		registerCallback();

		mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and kept for the object's lifetime, so the dialog and toast
		// reuse the same views on every call.
		mProgressSmall = mLayoutInflater.inflate(ResourceHelper.getLayoutId(mActivity, "dk_common_progress_small"), null);
		mProgressSmallTitle = (TextView) mProgressSmall.findViewById(ResourceHelper.getId(mActivity, "tv_progress_small_title"));

		toastView = mLayoutInflater.inflate(ResourceHelper.getLayoutId(mActivity, "dk_floatview_custom_toast"), null);
		tv_toast = (TextView) toastView.findViewById(ResourceHelper.getId(mActivity, "textView"));
	}
	
	private void registerCallback() {
		messageHelper = new MessageHelper();
		messageHelper.setMessageCallback(this);
		// Eight types are attached before registerMessages, and updateDownloadState has a case for
		// each of them.
		messageHelper.attachMessage(MessageType.DOWNLOAD_PAREPARE);
		messageHelper.attachMessage(MessageType.DOWNLOAD_CANCEL);
		messageHelper.attachMessage(MessageType.DOWNLOAD_DOWNLOADING);
		messageHelper.attachMessage(MessageType.DOWNLOAD_PAUSE);
		messageHelper.attachMessage(MessageType.DOWNLOAD_ERROR);
		messageHelper.attachMessage(MessageType.DOWNLOAD_COMPLETE);
		messageHelper.attachMessage(MessageType.PACKAGE_INSTALL);
		messageHelper.attachMessage(MessageType.PACKAGE_UNINSTALL);
		messageHelper.registerMessages();
	}

	/** Stops the download messages once the page's view is destroyed. */
	public void unregisterCallback() {
		messageHelper.unregisterMessages();
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public void copy(String str) {
		ClipboardManager clipboardManager = (ClipboardManager) mActivity
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// Replaces the primary clip with str as plain text labelled "text".
		ClipData clipData = ClipData.newPlainText("text", str);
		clipboardManager.setPrimaryClip(clipData);
	}

	/**
	 * 根据下载记录或本地安装情况返回H5页面使用的状态码
	 */
	@JavascriptInterface
	public int getAppState(String packageName, long versionCode,
			String gameName, String downloadUrl) {
		// 0 is returned for an empty downloadUrl, for an unknown record status, and for a package
		// that has no record and is not installed.
		int state = 0;
		if (!TextUtils.isEmpty(downloadUrl)) {
			DownloadRecord downloadRecord = mDownloadService
					.getDownloadRecordByDownloadUrl(downloadUrl);
			if (downloadRecord != null) {
				// Stores the page's versionCode on the record; the DOWNLOAD_CANCEL case in
				// updateDownloadState reads it back.
				downloadRecord.setVersionCode(versionCode);
				// Record status maps to a page state as 0→1, 1→2, 2→5, and 3→the result of
				// checkInstalledForH5; any other status leaves 0.
				switch (downloadRecord.getStatus()) {
				case 0:
					state = 1;
					break;
				case 1:
					state = 2;
					break;
				case 2:
					state = 5;
					break;
				case 3:
					state = PackageUtil.checkInstalledForH5(mActivity,
							downloadRecord.getPackageName(), versionCode);
					break;
				}
			} else {
				// Without a download record, only an installed package gets a state from
				// checkInstalledForH5.
				if (PackageUtil.isAppInstall(mActivity, packageName)) {
					state = PackageUtil.checkInstalledForH5(mActivity,
							packageName, versionCode);
				}
			}
		}

		return state;
	}

	@JavascriptInterface
	public void startDownload(String packageName, String gameName,
			long versionCode, String iconUrl, String downloadUrl, String fileMd5) {
		// The numeric versionCode is passed on as the versionName string, with the fixed source id
		// "1000".
		downloadGame(packageName, gameName, String.valueOf(versionCode),
				iconUrl, downloadUrl, fileMd5, "1000");
	}
	
	@JavascriptInterface
	public synchronized void downloadGame(final String packageName, final String gameName,final String versionName,
							 final String iconUrl, final String downloadUrl,final String fileMd5, final String sourceId)
	{
		// applyPermission returns true when it has started a permission request; the listener then
		// starts the download after all permissions are granted.
		if (!PermissionUtil.applyPermission(mActivity,new PermissionUtil.OnApplyPermissionListener() {
			@Override
			public void onAfterApplyAllPermission() {
					download(packageName, gameName, versionName,
							iconUrl,  downloadUrl, fileMd5, sourceId);
			}
		})) {
			// nothing is missing, so no prompt calls back: download now
			download(packageName, gameName, versionName,
					iconUrl,  downloadUrl, fileMd5, sourceId);
		}
		
	}

	private synchronized void download(final String packageName, final String gameName,final String versionName,
								 final String iconUrl, final String downloadUrl,final String fileMd5, final String sourceId)
	{

		// The flag selects the SDK's own downloader, which gets every argument, or the
		// DownloadManager route, which uses only downloadUrl.
		if(Constants.isDownloadNative){
			// Off Wi-Fi the user must confirm first; the dialog is shown on
			// DKContainerActivity.dkContainerContext, not on mActivity.
			if(!Utils.isWifi(mActivity))
			{
				DKDialogUtil.getInstance().showHintDownloadDialog(DKContainerActivity.dkContainerContext, new DKDownloadHintCallBack() {
					
					@Override
					public void callBack(boolean isYesOrNo) {
						// A "no" answer drops the request, and nothing is reported to the page.
						if(isYesOrNo)
						{
							com.baidu.gamesdk.BDGameSDK.downLoad(packageName, gameName, versionName,
									iconUrl,  downloadUrl, fileMd5,sourceId);
						}
					}
				});
			}else
			{
				com.baidu.gamesdk.BDGameSDK.downLoad(packageName, gameName, versionName,
						iconUrl,  downloadUrl, fileMd5,sourceId);
			}
		}else{
			// Same confirmation rule as the native branch, but here only downloadUrl is used.
			if(!Utils.isWifi(mActivity))
			{
				DKDialogUtil.getInstance().showHintDownloadDialog(DKContainerActivity.dkContainerContext, new DKDownloadHintCallBack() {
					
					@Override
					public void callBack(boolean isYesOrNo) {
						if(isYesOrNo)
						{
							DownAndInstall.startDownloadByDownLoadManager(mActivity, downloadUrl);
						}
					}
				});
			}else
			{
				DownAndInstall.startDownloadByDownLoadManager(mActivity, downloadUrl);
			}
		}
	}


	@JavascriptInterface
	public synchronized void enterDownLoadManager() {
		DKPlatformInternal.getInstance().getDownloadTasks().startDownloadManagerActivity(mActivity);
	}

	@JavascriptInterface
	public void h5GuideInstall() {

	}

	@JavascriptInterface
	public void launchApp(String packageName) {
		// An empty package name shows an error toast instead of trying to start anything.
		if (!TextUtils.isEmpty(packageName)) {
			PackageUtil.startApp(mActivity, packageName);
		} else {
			ToastUtils.showToast(mActivity, "包名错误，请重试");
		}

	}

	@JavascriptInterface
	public synchronized void startH5Game(String url) {
		// An empty url is ignored; otherwise the ACTION_VIEW intent goes to whatever app handles
		// that URI.
		if (!TextUtils.isEmpty(url)) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			mActivity.startActivity(intent);
		}
	}

	@JavascriptInterface
	public void dial(String phone) {

	}
	
	/**
	 * 获取下载进度（百分比）
	 */
	@JavascriptInterface
	public int checkInitProgress(String packageName, String url) {
		int progress = 0;
		// Returns 0 when there is no url, no service, no record, or a file length of 0.
		if (!TextUtils.isEmpty(url) && mDownloadService != null) {
			DownloadRecord downloadRecord = mDownloadService.getDownloadRecordByDownloadUrl(url);
			if(downloadRecord != null){
				long fileLength = downloadRecord.getFileLength();
				long downloadedLength = downloadRecord.getDownloadedLength();
				if(fileLength != 0){
					// Integer division truncates: 1500 of 2048 bytes gives 150000 / 2048 = 73.
					progress = (int) (downloadedLength * 100 / fileLength);
				}
			}
		}
		return progress;
	}

	@JavascriptInterface
	public synchronized void uploadImage(final String picUrl, final String url,
			final String formParamName) {

	}
	
	@JavascriptInterface
	public synchronized boolean isInstall(String packagename) {
		PackageInfo packageInfo = null;
		try {
			// Any exception from the package lookup, such as an unknown package, leaves
			// packageInfo null, so the method returns false.
			packageInfo = mActivity.getPackageManager().getPackageInfo(
					packagename, 0);
		} catch (Exception e) {

		}
		return packageInfo != null;

	}

	@JavascriptInterface
	public void startApp(String packagename) {

		Intent intent = mActivity.getPackageManager()
				.getLaunchIntentForPackage(packagename);
		// Packages with no launcher entry return a null intent and are ignored.
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(intent);
		}
	}
	
	@JavascriptInterface
	public void installApk(String downloadUrl) {
		if(TextUtils.isEmpty(downloadUrl))
			return;
		// A url with no download record installs nothing.
		DownloadRecord downloadRecord = mDownloadService.getDownloadRecordByDownloadUrl(downloadUrl);
		if(downloadRecord != null)
			PackageUtil.installApk(mActivity, downloadRecord.getFileDestPath(), downloadRecord);
	}

	@Override
	public void onReceiveMessage(Message msg) {
		// All subscribed message types go through the same handler.
		updateDownloadState(msg);
	}
	
	public synchronized void updateDownloadState(Message msg) {
		// With these defaults, a message that matches no record reports progress 0 and status 0
		// for an empty package name.
		long gameId = 0;
		DownloadRecord downloadRecord = null;
		String packageName = "";
		int downloadStatus = 0;
		int progress = 0;

		// The type of mData depends on the message: a Long game id for prepare, pause and error; a
		// DownloadRecord for downloading, complete and cancel; a package name String for install
		// and uninstall.
		switch (msg.mType) {
		case DOWNLOAD_PAREPARE:
			gameId = (Long) msg.mData;
			downloadStatus = 1;
			break;
		case DOWNLOAD_DOWNLOADING:
			downloadRecord = (DownloadRecord) msg.mData;
			gameId = downloadRecord.getGameId();
			downloadStatus = 2;
			break;
		case DOWNLOAD_COMPLETE:
			downloadRecord = (DownloadRecord) msg.mData;
			gameId = downloadRecord.getGameId();
			// versionCode 0 is passed here, while DOWNLOAD_CANCEL passes the version stored on the
			// record.
			downloadStatus = PackageUtil.checkInstalledForH5(mActivity, downloadRecord.getPackageName(), 0);
			break;
		case DOWNLOAD_PAUSE:
		case DOWNLOAD_ERROR:
			gameId = (Long) msg.mData;
			downloadStatus = 5;
			break;
		case DOWNLOAD_CANCEL:
			downloadRecord = (DownloadRecord) msg.mData;
			gameId = downloadRecord.getGameId();
			packageName = downloadRecord.getPackageName();
			// A cancelled download of an installed app reports its installed state; otherwise it
			// reports 7.
			if (PackageUtil.isAppInstall(mActivity, downloadRecord.getPackageName())) {
				downloadStatus = PackageUtil.checkInstalledForH5(mActivity, downloadRecord.getPackageName(), downloadRecord.getVersionCode());
			} else {
				downloadStatus = 7;
			}
			break;
		case PACKAGE_INSTALL:
			packageName = (String) msg.mData;
			if (PackageUtil.isAppInstall(mActivity, packageName)) {
				downloadStatus = PackageUtil.checkInstalledForH5(mActivity, packageName, 0);
			}
			break;
		case PACKAGE_UNINSTALL:
			// The record is looked up by package so that the page still receives the record's
			// progress after an uninstall.
			downloadStatus = 0;
			packageName = (String) msg.mData;
			downloadRecord = mDownloadService.getDownloadRecordByPkg(packageName);
			break;
		default:
			break;
		}

		// Falls back to a lookup by game id first and by package name second, only when the switch
		// found no record.
		if (mDownloadService != null && downloadRecord == null) {
			if (gameId != 0) {
				downloadRecord = mDownloadService.getDownloadRecordById(gameId);
			} else if (!TextUtils.isEmpty(packageName)) {
				downloadRecord = mDownloadService.getDownloadRecordByPkg(packageName);
			}
		}

		if (null != mWebView) {
			if (downloadRecord != null) {
				// The record's package name replaces the one from the message, so the page always
				// gets the record's own package.
				packageName = downloadRecord.getPackageName();
				long fileLength = downloadRecord.getFileLength();
				if (fileLength != 0) {
					progress = (int) (downloadRecord.getDownloadedLength() * 100 / downloadRecord.getFileLength());
				} else {
					// A record with no known length reports state 1 and progress 0 instead of
					// dividing by zero. Example: 300 of 1200 bytes while downloading gives
					// checkProgress('pkg',25,2).
					downloadStatus = 1;
				}
				LogUtils.logWithClass(HtmlJavascriptInterface.class, "downloadRecord != null ====== javascript:checkProgress(" + jsStringLiteral(packageName) + ","+progress+","+downloadStatus+")");
				// The package name goes through jsStringLiteral so that quotes or other symbols in
				// it cannot end the script string.
				mWebView.loadUrl("javascript:checkProgress(" + jsStringLiteral(packageName) + ","+progress+","+downloadStatus+")");
			} else {
				LogUtils.logWithClass(HtmlJavascriptInterface.class, "downloadRecord == null ====== javascript:checkProgress(" + jsStringLiteral(packageName) + ",0,"+downloadStatus+")");
				mWebView.loadUrl("javascript:checkProgress(" + jsStringLiteral(packageName) + ",0,"+downloadStatus+")");
			}
		}
	}

	private static String jsStringLiteral(String value) {
		// String.valueOf makes a null argument into the text null, so the result is 'null'.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_') {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u").append("0000".substring(hex.length())).append(hex);
			}
		}
		return sb.append('\'').toString();
	}

	// 由H5页面调用显示吐司信息
	@JavascriptInterface
	public void toast(String message) {
		ToastUtils.showToast(mActivity, message);
	}
	
	//由H5页面调用显示吐司信息
	@JavascriptInterface
	public void showToast(String message) {
		if(TextUtils.isEmpty(message)) {
			return;
		}
		// The toast gets its custom view only once; later calls change only the shared TextView.
		if(mToast == null){
			mToast = new Toast(mActivity);
			tv_toast.setText(message);
			mToast.setView(toastView);
		} else {
			tv_toast.setText(message);
		}
		// Duration and centring are set again on every call, before show.
		mToast.setDuration(Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}

	//实名认证回调
	@JavascriptInterface
	public void onRealNameAuthResult(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// Data is stored only when ResultCode is the string "0"; getString throws
			// JSONException for a missing key, and the catch then skips storing.
			if(jsonObject.getString("ResultCode").equals("0")){
				String identityId = jsonObject.getString("BaiduOauthID");
				// The stored JSON has the current authentication version added to it, keyed under
				// the id read above.
				jsonObject.put("realNameAuthVer", SharedPreferenceUtil.getAuthenticateVersion(mActivity));
				SharedPreferenceUtil.setAuthenticateInfo(mActivity, identityId, jsonObject.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//切换账号（登出）
	@JavascriptInterface
	public void changeAccount(){
		// In a cloud-phone environment the switch is refused with a hint toast, and nothing is
		// recorded.
		if(BDGameSDK.getInstance(this.mActivity).isCloudPhoneEnvironment()) {
			ToastUtils.showToast(mActivity, ResourceHelper.getString(mActivity, "dk_cloud_game_change_account_hint"));
			return;
		}

		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("actionname", Constants.personal_center_switch);
		// The analytics event is recorded before the UI closes.
		BiRecorder.record("sdkvdetail", hashMap);
		BDPHelper.mtaRecord(mActivity, Constants.personal_center_switch);

		DKPlatformInternal.getInstance().getControllerManager().getUIController().finish();
		// The UI controller finishes before the change-user callback fires with a response built
		// from code 2005.
		DKProCallbackListener.onSuspendWindowChangeUser(
				JSONManager.getJsonBuilder().buildDKLoginResponse(2005,null,null,null));
	}
	
	//修改密码
	@JavascriptInterface
	public void modifyPassword(){
		com.baidu.gamesdk.BDGameSDK.modifyPassword(DKPlatformInternal.getInstance().getSDKContext());
	}
	
	//是否绑定了手机号码
	@JavascriptInterface
	public boolean hasBindPhoneNum(){
		try {
			// Any exception from the SDK check is reported as not bound.
			return com.baidu.gamesdk.BDGameSDK.hasBindPhoneNum(DKPlatformInternal.getInstance().getSDKContext());
		} catch (Exception e){

		}
		return false;
	}
	
	//绑定手机号码
	@JavascriptInterface
	public void bindPhoneNumber(){

		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("actionname", Constants.personal_center_bind);
		BiRecorder.record("sdkvdetail", hashMap);
		BDPHelper.mtaRecord(mActivity, Constants.personal_center_bind);

		// An account that already has a phone number goes to the change flow; otherwise it goes to
		// the bind flow.
		if(com.baidu.gamesdk.BDGameSDK.hasBindPhoneNum(DKPlatformInternal.getInstance().getSDKContext())) {
			com.baidu.gamesdk.BDGameSDK.changeBindPhoneNum(DKPlatformInternal.getInstance().getSDKContext());
			return;
		}
		com.baidu.gamesdk.BDGameSDK.bindPhoneNum(DKPlatformInternal.getInstance().getSDKContext());
	}
	
	//关闭界面
	@JavascriptInterface
	public void closeFloatView(){
		DKPlatformInternal.getInstance().getControllerManager().getUIController().finish();
	}
	
	//显示加载提示对话框（小）
	@JavascriptInterface
	public void showProgressView(String title) {
		// The dialog is created lazily with the shared small progress view.
		if (null == mProgressDialog) {
			mProgressDialog = new DialogView(mActivity);
			mProgressDialog.setContentView(mProgressSmall);
		}
		// An empty title keeps the title from the previous call.
		if (null != mProgressSmallTitle && !TextUtils.isEmpty(title)) {
			mProgressSmallTitle.setText(title);
		}
		mProgressDialog.show();
	}
	
	//关闭加载提示对话框（小）
	@JavascriptInterface
	public void closeProgressView() {
		// Nothing is dismissed once the activity is finishing; an exception from dismiss is
		// ignored.
		if (mActivity == null || mActivity.isFinishing()) {
			return;
		}
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			try{
				mProgressDialog.dismiss();
			} catch (Exception e){
				
			}
		}
	}
	
	//获取H5数据的公共参数
	@JavascriptInterface
	public String getPublicParameter(){
		// Without post data, the parameters are built fresh on each call.
		if (mPostData != null) {
			return mPostData;
		}
		return JSONManager.getJsonBuilder().buildH5Data();
	}
	
	@JavascriptInterface
	public void sessionFailedCallBack(){
		// The dialog utility must be pointed at the UI controller before the restart dialog is
		// shown.
		DKDialogUtil.getInstance().setActivity(DKPlatformInternal.getInstance().getControllerManager().getUIController());
		DKDialogUtil.getInstance().showRestartDialog();
	}
	
	@JavascriptInterface
	public void getRechargeHistory(){
		if (null != DKPlatformInternal.getInstance().getSDKContext()) {
			com.baidu.gamesdk.BDGameSDK.enterRechargeHistory(DKPlatformInternal.getInstance().getSDKContext());
		}
	}
	
	@JavascriptInterface
	public void setTitle(String title){
		if(!TextUtils.isEmpty(title) && mJsBridgeListener != null){
			mJsBridgeListener.setTitle(title);
		}
	}

	@JavascriptInterface
	public synchronized int getDownLoadNum() {
		return DownloadServiceManager.getInstance().getDownloadService().getDownloadSize();
	}

	@JavascriptInterface
	public boolean isHorizontalScreen(){
		return DKPlatformInternal.getInstance().isHorizontalScreen();
	}
	
	//游客升级为正式账号
	@JavascriptInterface
	public synchronized void guestToFullMember() {
		BDPlatformUser baiduUser = BDPlatformSDK.getInstance().getLoginUserInternal(mActivity);
		// Only a logged-in guest is upgraded; for anyone else the call does nothing.
		if (baiduUser != null
				&& baiduUser.isGuest()) {
			BDPlatformSDK.getInstance().guestToFullMember(
					DKPlatformInternal.getInstance().getSDKContext(), new ICallback<Void>() {
						@Override
						public void onCallback(int errorCode, String resultMessage, Void extraData) {
							// On success the user must log in again, and the host view is closed
							// if a listener exists.
							if (errorCode == 0) {
								// 成功，重新登录
								BDPlatformPassportContext.getInstance().notifyLoginAgain(mActivity, "bdp_account_login_again");
								if(mJsBridgeListener != null){
									mJsBridgeListener.closeView();
								}
							}
						}
					}, 0);
		}
	}
	
	//关闭时长控制弹框
	@JavascriptInterface
	public synchronized void closeTimeLimit() {
		// Sent through LocalBroadcastManager, so only receivers registered inside this app process
		// see the action.
		Intent intent = new Intent();
		// set the action of the intent
		intent.setAction(AntiAddictionDialogActivity.AuthenticationBroadcast.BROADCAST_ACTION_NAME_CHANGE);
		// send the broadcast
		LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
	}

	//按类型打开链接（0：QQ客户端，1：SDK内页面，2、3：外部浏览）
	@JavascriptInterface
	public synchronized void openUrl(String arg) {
		try {
			JSONObject jsonObject = new JSONObject(arg);
			// A missing or non-numeric type reads as 0, and a missing url reads as "". Example:
			// {"type":1,"url":"u"} opens the SDK page with u.
			int type = jsonObject.optInt("type");
			String url = jsonObject.optString("url");
			switch (type) {
			case 0:
				// The target app is started only if it is installed; otherwise a long toast asks
				// for it.
				if (AccountPackageUtils.isQqInstalled(mActivity)) {
					Intent launchIntentForPackage = mActivity.getPackageManager().getLaunchIntentForPackage("com.tencent.mobileqq");
					mActivity.startActivity(launchIntentForPackage);
				} else {
					Toast.makeText(mActivity, "请安装QQ客户端", Toast.LENGTH_LONG).show();
				}
				break;
			case 1:
				// Function code 10001 is always set; the url extra is added only when it is not
				// empty.
				Intent intent = new Intent(mActivity, DKContainerActivity.class);
				intent.putExtra("function_code", 10001);
				if(!TextUtils.isEmpty(url))
					intent.putExtra("dk_operate_url", url);
				DKPlatformInternal.getInstance().getControllerManager().invokeActivity(mActivity, intent, null);
				break;
			// Types 2 and 3 both send an ACTION_VIEW intent for the parsed url.
			case 2:
				intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				intent.setData(uri);
				mActivity.startActivity(intent);
				break;
			case 3:
				uri = Uri.parse(url);
				intent = new Intent(Intent.ACTION_VIEW, uri);
				mActivity.startActivity(intent);
				break;
			default:
				break;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Implemented by the page's host so the page can set its title and close its view.
	 */
	public interface JsBridgeListener {
		public void setTitle(String title);
		public void closeView();
	}
}

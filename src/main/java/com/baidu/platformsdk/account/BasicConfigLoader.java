/*
 * Resolves single string settings and announcement lists from a versioned basic configuration that
 * is cached in a local file and fetched again from the server when versions differ. Each public
 * getter builds a LoadConfigItemAction and starts it with ActionRunner. Its execute reads the
 * server config version from ProtocolContext and passes a LoadRunnable to the inherited sync. That
 * runnable compares the server version with the stored local one, then either loads the cached
 * JSON or requests a fresh BasicConfig and saves it. The value for the requested key is then
 * handed to the caller. Announcements take their own path: an interval, in minutes, read from the
 * config decides between the cached announcement file and a server request, and the cache is the
 * fallback when the request fails.
 */
package com.baidu.platformsdk.account;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.action.ActionRunner;
import com.baidu.platformsdk.action.BaseAction;
import com.baidu.platformsdk.pay.coder.ActivityItem;
import com.baidu.platformsdk.pay.coder.AnnouncementParser;
import com.baidu.platformsdk.pay.coder.RawJsonCoder;
import com.baidu.platformsdk.protocol.BasicConfig;
import com.baidu.platformsdk.protocol.BasicConfigRequest;
import com.baidu.platformsdk.protocol.DeviceInfoProvider;
import com.baidu.platformsdk.protocol.ProtocolClient;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.utils.AppUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * 基础配置文件加载器
 *
 */
public class BasicConfigLoader extends ConfigLoader {
	
	private static final String BASIC_CONFIG_FILE = "bdp_basic";
	private static final String ANNOUNCEMENT_FILE = "bdp_announcement";
	
	
	/**
	 * Any parse failure of the stored version, including null or non-numeric text, yields 0, so
	 * LoadRunnable.run compares the server version against "0".
	 */
	protected int readUpdateConfigVersion(Context context) {
		String version = AppUtils.getConfigVersion(context);
		
		try {
			return Integer.parseInt(version);
		} catch (Exception e) {
			return 0;
		}
	}
	
	protected void setUpdateConfigVersion(Context context, String newVersion) {
		AppUtils.saveConfigVersion(context, newVersion);
	}
	
    /**
     * 获取找回支付密码的url
     * @param context
     * @param callback 返回0表示成功，其它代表失败．可用于提示用户．
     */
	public void getRetrievePayPasswordUrl(Context context, int appAccountType, ICallback<String> callback){
		String configKey = null;
		// Only types 0 and 2 map to a key; any other type leaves configKey null, and the check
		// below throws synchronously before any action starts.
		if (appAccountType == 0) {
			configKey = "GetPassword_PayBaidu";
		} else if (appAccountType == 2) {
			configKey = "GetPassword_Pay91";
		}
		
		if (TextUtils.isEmpty(configKey)) {
			throw new IllegalArgumentException(String.format("AccountType %d invalid", appAccountType));
		}
		
		LoadConfigItemAction action = new LoadConfigItemAction(context, configKey, callback);
		new ActionRunner(context, action).start();
	}

    /**
     * 获取百度客服电话
     * @param context
     * @param callback 返回0表示成功，其它代表失败．可用于提示用户．
     */
	public void getBaiduServicePhone(Context context, ICallback<String> callback){
		LoadConfigItemAction action = new LoadConfigItemAction(context, "BaiduServicePhone", callback);
		new ActionRunner(context, action).start();
	}


    /**
     * 获取百度平台用户css文件路径
     * @param context
     * @param callback 返回0表示成功，其它代表失败．可用于提示用户．
     */
	public void getBaiduUserCssUrl(Context context, ICallback<String> callback) {
		LoadConfigItemAction action = new LoadConfigItemAction(context, "BaiduUserCssUrl", callback);
		new ActionRunner(context, action).start();
	}
	
	
    /**
     * 获取公告列表
     * @param context
     * @param callback 返回0表示成功，其它代表失败．可用于提示用户．
     */
	public void getAnnouncementList(final Context context, final ICallback<List<ActivityItem>> callback) {
		// Trace: an interval of 30 minutes arrives as 1,800,000 ms. If the last update was
		// 2,000,000 ms ago the server is asked; if it was 1,000,000 ms ago the cached file is
		// used.
		getAnnounceTimeInterval(context, new ICallback<Long>() {

			@Override
			public void onCallback(int resultCode, String message, Long params) {
				// A failed interval lookup arrives as null, so a config error falls back to the
				// cached file rather than the network.
				if (params == null || params <= 0) {
					applyUpdateAnnouncement(context, callback);
					return;
				}
				
				long updateTime = AppUtils.getAnnounceUpdateTime(context);
				// An updateTime of 0 means there was never a successful save, or
				// applyUpdateAnnouncement marked the cache unusable; either way the server is
				// asked regardless of the interval.
				if (updateTime == 0 || DeviceInfoProvider.getCurrentTime() - updateTime >= params) {
					requestServerAnnouncement(context, callback);
				} else {					
					applyUpdateAnnouncement(context, callback);
				}
			}
		});
	}

	/**
	 * When the cached JSON is missing or does not parse, the update time is reset to 0 so the next
	 * getAnnouncementList goes to the server. Activities are filtered against the current time.
	 */
	private static void applyUpdateAnnouncement(Context context, ICallback<List<ActivityItem>> callback) {
		JSONObject json = loadUpdateJSONFile(context, ANNOUNCEMENT_FILE);
		
		AnnouncementParser p = null;
		if (json != null) {
			p = AnnouncementParser.parse(json);
		}
		
		if (json == null || p == null) {
			AppUtils.saveAnnounceUpdateTime(context, 0);
		}
		
		if (p != null) {
			callback.onCallback(0, "", p.getActivities(DeviceInfoProvider.getCurrentTime()));
		} else {			
			callback.onCallback(ProtocolClient.RESULT_FORMAT_ERROR, ANNOUNCEMENT_FILE + ": " + "format error", null); 
		}
	}

	/**
	 * Success needs result 0, non-null JSON and a successful parse. The update time is stored only
	 * if the file was written, so a failed write keeps the old timestamp. Any failure falls back
	 * to the cached file.
	 */
	private static void requestServerAnnouncement(final Context context, final ICallback<List<ActivityItem>> callback) {
		RawJsonCoder request = RawJsonCoder.newRawJsonInstance(context);
		
		ProtocolClient.getInstance().send(request, new ICallback<JSONObject>() {

			@Override
			public void onCallback(int resultCode, String message, JSONObject json) {
				if (resultCode == 0 && json != null) {
					AnnouncementParser p = AnnouncementParser.parse(json);
					
					if (p != null) {
						if (ConfigLoader.saveUpdateJSONFile(context, json, ANNOUNCEMENT_FILE)) {
							AppUtils.saveAnnounceUpdateTime(context, DeviceInfoProvider.getCurrentTime());
						}
						
						callback.onCallback(0, "", p.getActivities(DeviceInfoProvider.getCurrentTime()));
						return;
					}
				}
				
				applyUpdateAnnouncement(context, callback);
			}
		});
	}
	
	
    /**
     * 获取找回账号密码的url
     * @param context
     * @param callback 返回0表示成功，其它代表失败．可用于提示用户．
     */
	public void getRetrieveAccountPasswordUrl(Context context, int appAccountType, ICallback<String> callback) {
		String key = null;
		// Types 0, 1 and 2 map to keys; any other value leaves key null and throws
		// IllegalArgumentException before the action starts.
		switch (appAccountType) {
		case 0:
			key = "GetPassword_UserBaidu";
			break;
		case 1:
			key = "GetPassword_UserBridetra";
			break;
		case 2:
			key = "GetPassword_User91";
			break;
		}
		
		if (TextUtils.isEmpty(key)) {
			throw new IllegalArgumentException(String.format("AccountType %d invalid", appAccountType));
		}
		
		LoadConfigItemAction action = new LoadConfigItemAction(context, key, callback);
		new ActionRunner(context, action).start();
	}
	
	public void getBaiduPhoneAssistant_SiteUrl(Context context, ICallback<String> callback) {
		LoadConfigItemAction action = new LoadConfigItemAction(context, "BaiduPhoneAssistant_SiteUrl", callback);
		new ActionRunner(context, action).start();		
	}

	public void getBaiduPassportReigster_Url(Context context, ICallback<String> callback) {
		LoadConfigItemAction action = new LoadConfigItemAction(context, "BaiduPassportReigster_Url", callback);
		new ActionRunner(context, action).start();				
	}

	public void getTaskIsOpen(final Context context, final ICallback<Boolean> callback) {
		// A nonzero account status short-circuits to false with code 0, and the config is not
		// loaded.
		if (AccountActions.getStatus(context) != 0) {
			if (callback != null) {
				callback.onCallback(0, null, false);
			}
			return;
		}
		
		LoadConfigItemAction action = new LoadConfigItemAction(context, "Task_IsOpen",  new ICallback<String>() {

			@Override
			public void onCallback(int resultCode, String message, String config) {
				if (callback == null) {
					return;
				}
				
				if (resultCode != 0) {
					callback.onCallback(resultCode, message, null);
				} else {
					// Only the exact string "1" means open; any other non-empty value reports
					// false with success, while a load failure passes its code with null.
					if ("1".equals(config)) {
						callback.onCallback(0, null, true);
					} else {
						callback.onCallback(0, null, false);
					}
				}
			}
		});
		new ActionRunner(context, action).start();		
	}
	
	//---------------------------------------------------------------------------------------
	// 内部使用的方法
	//---------------------------------------------------------------------------------------
	
	private void getAnnounceTimeInterval(Context context, ICallback<Long> callback){
		LoadConfigItemAction action = new LoadConfigItemAction(context, "AnnounceTimeInterval", new ICallback<String>() {

			@Override
			public void onCallback(int resultCode, String message, String result) {
				if (callback == null) {
					return;
				}
				
				applyInterval(result, callback);
			}
			
			private void applyInterval(String interval, ICallback<Long> callback) {
				if (!TextUtils.isEmpty(interval)) {
					try {
						// The config value is in minutes and is converted to milliseconds, e.g.
						// "15" gives 900,000. Empty or non-numeric text falls through to
						// RESULT_FORMAT_ERROR with null, which getAnnouncementList treats as "use
						// the cache".
						callback.onCallback(0, "", Long.parseLong(interval) * 60 * 1000l);
						return;
					} catch (Exception e) {
					}
				}
				
				callback.onCallback(ProtocolClient.RESULT_FORMAT_ERROR, "AnnounceTimeInterval" + ": " + "format error", null); 
			}
		});
		new ActionRunner(context, action).start();
	}
	
	private void loadBasicConfig(Context context, String version, ICallback<BasicConfig> callback){
		LoadRunnable r = new LoadRunnable(context, version, callback);

		// The decision between cache and server happens inside the runnable; this method only
		// hands it to the inherited sync.
		super.sync(r);
	}
	
	//---------------------------------------------------------------------------------------
	// 内部使用的类
	//---------------------------------------------------------------------------------------
	
	private class LoadConfigItemAction extends BaseAction {
		
		/**
		 * Key looked up in the loaded BasicConfig once it arrives.
		 */
		private String configItemKey;
		private ICallback<String> callback;

		public LoadConfigItemAction(Context context, String configItemKey, ICallback<String> callback) {
			super(context);
			
			this.configItemKey = configItemKey;
			this.callback = callback;
		}

		@Override
		protected void execute(final Context context) {
			String version = ProtocolContext.getInstance().getConfigVersion();
			
			// Without a server version there is nothing to compare the cache against, so the
			// action ends with RESULT_FORMAT_ERROR before any file or network access.
			if (TextUtils.isEmpty(version)) {
				if (callback != null) {
					callback.onCallback(ProtocolClient.RESULT_FORMAT_ERROR, "BasicConfigVer : format error", null);
				}
				return;
			}
			
			loadBasicConfig(context, version, new ICallback<BasicConfig>() {
				
				@Override
				public void onCallback(int resultCode, String message, BasicConfig config) {
					onLoadBasicConfig(resultCode, message, config);
				}
			});
		}

		private void onLoadBasicConfig(int resultCode, String message, BasicConfig config) {
			if (callback == null) {
				return;
			}
			
			if (config == null) {
				// A null config reported with code 0 is rewritten to Integer.MIN_VALUE, so callers
				// never see success together with a null value.
				if (resultCode == 0) {
					resultCode = Integer.MIN_VALUE;
				}
				
				callback.onCallback(resultCode, message, null);
			} else {
				String result = config.getValue(configItemKey);
				// A missing or empty value is reported as RESULT_FORMAT_ERROR with the message
				// "<key>: format error".
				if (TextUtils.isEmpty(result)) {
					callback.onCallback(ProtocolClient.RESULT_FORMAT_ERROR, configItemKey + ": " + "format error", null); 
				} else {
					callback.onCallback(0, "", result);
				}
			}
		}
		
		@Override
		public void cancel() {
		}

		@Override
		protected void onPreActionFail(Context context, int resultCode, String message) {
			if (callback != null) {
				callback.onCallback(resultCode, message, null);
			}
		}

		@Override
		protected void onPreActionSuccess(Context context) {
		}
	}
	
	private static boolean saveUpdateBasicConfigFile(Context context, JSONObject json) {
		return saveUpdateJSONFile(context, json, BASIC_CONFIG_FILE);
	}
	
	private static JSONObject loadUpdateBasicConfigFile(Context context) {
		return loadUpdateJSONFile(context, BASIC_CONFIG_FILE);
	}
	
	/**
	 * Holds the version read from the server and decides per call whether the cached file can
	 * serve the request. Both outcomes report through the same callback.
	 */
	private class LoadRunnable implements Runnable {
		private String serverVersion;
		private Context context;
		private ICallback<BasicConfig> callback;
		
		LoadRunnable(Context context, String serverVersion, ICallback<BasicConfig> callback) {
			super();
			
			this.serverVersion = serverVersion;
			this.context = context;
			this.callback = callback;
		}

		@Override
		public void run() {
			int localVersion = readUpdateConfigVersion(context);
			
			// Example: server "12" and local 12 use the cache; server "12" and local 11 fetch. A
			// missing cache file also falls through to the fetch.
			if (serverVersion.equals(String.valueOf(localVersion))) {
				if (tryApplyBasicConfig()) {
					return;
				}
			}
			
			requestServerBasicConfig();
		}
		
		private boolean tryApplyBasicConfig() {
			if (tryApplyUpdateBasicConfig()) {
				return true;
			}
			
			return false;
		}
		
		private void requestServerBasicConfig() {
			BasicConfigRequest request = BasicConfigRequest.create(context);
			
			ProtocolClient.getInstance().send(request, new ICallback<BasicConfig>() {

				@Override
				public void onCallback(int resultCode, String message, BasicConfig config) {
					// The new version is recorded only after the JSON file is saved. After a
					// failed save the versions still differ, so the next call fetches again, yet
					// the caller still gets this config.
					if (resultCode == 0 && config != null) {
						// 保存
						if (saveUpdateBasicConfigFile(context, config.getJson())) {
							// 记录新版本号
							setUpdateConfigVersion(context, serverVersion);
						}
						
						if (callback != null) {
							callback.onCallback(0, "", config);
						}
					} else {
						if (callback != null) {
							callback.onCallback(resultCode, message, null);
						}
					}
				}
			});
		}
		
		
		private boolean tryApplyUpdateBasicConfig() {
			JSONObject json = loadUpdateBasicConfigFile(context);
			
			if (json == null) {
				// 本地数据已经不可用，记录新版本号为0，下次需要从服务器获取。
				setUpdateConfigVersion(context, "0");
				// Returning false makes run() fall through to the server request.
				return false;
			}
			
			if (callback != null) {
				callback.onCallback(0, "", new BasicConfig(json));
			}
			
			return true;
		}

	}
    
}

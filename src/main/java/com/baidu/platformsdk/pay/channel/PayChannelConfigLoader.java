/*
 * Keeps the payment-channel config as a JSON file, picking the cloud or local file name from
 * ProtocolConfig.useCloudConfig, and fetches it from the server through PaymentChannelCoder when
 * needed. refreshConfig and loadConfig each hand a runnable to the inherited sync. The update path
 * stores the server's JSON and records the given version only when that write succeeds. The load
 * path reads the stored file and parses it into PayChannel objects for the callback; with no file
 * it resets the saved version to "0", then fetches, stores and parses the server response. Both
 * paths use the same file, so a refresh changes what later loads return.
 */
package com.baidu.platformsdk.pay.channel;

import android.content.Context;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.account.ConfigLoader;
import com.baidu.platformsdk.pay.coder.PaymentChannelCoder;
import com.baidu.platformsdk.protocol.ProtocolClient;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.utils.AppUtils;

import java.util.List;

import org.json.JSONObject;

public class PayChannelConfigLoader extends ConfigLoader {
    
    private static final String LOCAL_CONFIG_NAME = "bdp_pay";
    private static final String CLOUD_CONFIG_NAME = "bdp_pay_cloud";
    
    public void refreshConfig(Context context, String version) {
        sync(new UpdateRunnable(context, version));
    }
    
    public void loadConfig(Context context, ICallback<List<PayChannel>> callback) {
        sync(new LoadRunnable(context, callback));
    }
    
    private static boolean saveConfigJson(Context context, JSONObject json) {
        if (ProtocolConfig.useCloudConfig) {
            return saveUpdateJSONFile(context, json, CLOUD_CONFIG_NAME);
        } else {
            return saveUpdateJSONFile(context, json, LOCAL_CONFIG_NAME);
        }
    }
    
    private static JSONObject loadConfigJson(Context context) {
        if (ProtocolConfig.useCloudConfig) {
            return loadUpdateJSONFile(context, CLOUD_CONFIG_NAME);
        } else {
            return loadUpdateJSONFile(context, LOCAL_CONFIG_NAME);
        }
    }
    
    protected int getSavedVersion(Context context) {
        // A null or non-numeric version string is caught and treated as 0, so "abc" gives 0 and
        // "12" gives 12.
        String version = AppUtils.getVersionString(context);
        int  v = 0;
        try {
            v = Integer.parseInt(version);
        } catch (Exception e) {
            v = 0;
        }
        return v;
    }
    
    protected void saveVersion(Context context, String version) {
        AppUtils.saveVersionString(context, version);
    }
    
    private class UpdateRunnable implements Runnable {

        private String version;
        private Context context;
        
        UpdateRunnable(Context context, String version) {
            this.version = version;
            this.context = context;
        }

        @Override
        public void run() {
            requestUpdate();
        }
        
        private void requestUpdate() {
            PaymentChannelCoder coder = PaymentChannelCoder.newPaymentChannelInstance(context);
            ProtocolClient.getInstance().send(coder, new ICallback<JSONObject>() {

                @Override
                public void onCallback(int code, String message, JSONObject data) {
                    // A failed response is ignored here: nothing is written and nothing is
                    // reported.
                    if (code == 0 && data != null) {
                        // The version is recorded only after the file write succeeds, so a failed
                        // write leaves the earlier version in place.
                        if (saveConfigJson(context, data)) {
                            saveVersion(context, version);
                        }
                        
                    }
                }
                
            });
        }
    }
    
    private class LoadRunnable implements Runnable {

        private ICallback<List<PayChannel>> callback;
        private Context context;
        
        LoadRunnable(Context context, ICallback<List<PayChannel>> callback) {
            this.callback = callback;
            this.context = context;
        }
        
        @Override
        public void run() {
            JSONObject json = loadConfigJson(context);
            if (json == null) {
                // With no stored file, the saved version reads as 0 from now on, because the fetch
                // below stores the file but never a version.
                saveVersion(context, "0");
                requestConfig();
            } else {
                parseAndDeliver(json);
            }
        }
        
        private void requestConfig() {
            PaymentChannelCoder coder = PaymentChannelCoder.newPaymentChannelInstance(context);
            ProtocolClient.getInstance().send(coder, new ICallback<JSONObject>() {

                @Override
                public void onCallback(int code, String message, JSONObject data) {
                    if (code != 0 || data == null) {
                        // Every failure, including a non-zero server code, reaches the caller as
                        // Integer.MIN_VALUE with null data, and the server's message is not passed
                        // on.
                        callback.onCallback(Integer.MIN_VALUE, null, null);
                        return;
                    }
                    
                    // The result of the save is ignored, so channels are still delivered from the
                    // response even if writing the file failed.
                    saveConfigJson(context, data);
                    parseAndDeliver(data);
                }
                
            });
        }
        
        private void parseAndDeliver(JSONObject json) {
            List<PayChannel> channels = new PayChannelParser().parseChannels(context, json);
            // Code 0 reports success, with the list that PayChannelParser built from the JSON.
            callback.onCallback(0, null, channels);
        }
    }
    
}

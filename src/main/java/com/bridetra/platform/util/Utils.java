/*
 * Offers two static helpers with no shared state. One flattens a JSON object's top-level members
 * into a string map, and the other reports whether the active network is connected Wi-Fi.
 * UPLOAD_DIR is a path computed once when the class loads.
 */
package com.bridetra.platform.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers of the platform pages.
 */
public class Utils {
    /** Where pictures for upload are put. */
    public static String UPLOAD_DIR = Environment.getExternalStorageDirectory() + File.separator + "bdgame"
            + File.separator + "upload";

    /** The top-level members of a JSON object, each as text. */
    public static Map<String, String> jsonToMap(String json) throws JSONException {
        // Text that is not a JSON object makes this throw JSONException to the caller.
        JSONObject object = new JSONObject(json);
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns each value into text: nested objects and arrays become their JSON
            // text, so {"a":1} gives a mapped to "1".
            map.put(key, object.optString(key));
        }
        return map;
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When no connectivity service is available, the network counts as not Wi-Fi.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, a network that is not connected, or any non-Wi-Fi type all give
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}

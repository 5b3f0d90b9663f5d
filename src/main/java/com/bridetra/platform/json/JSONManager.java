package com.bridetra.platform.json;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.product.ProductInfo;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.bridetra.platform.DKPlatformInternal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON texts the platform pages hand to web pages and to the game.
 */
public class JSONManager {
    private static final String SDK_VERSION = "4.4.4";
    /**
     * Built once when the class loads, so every caller shares this one builder.
     */
    private static final JSONManager instance = new JSONManager();

    public static JSONManager getJsonBuilder() {
        return instance;
    }

    /** The public parameters of the SDK's web pages: the game, the logged-in user, the device and the SDK. */
    public String buildH5Data() {
        JSONObject data = new JSONObject();
        try {
            ProductInfo product = ProtocolContext.getInstance().getProductInfo();
            // Each source may be absent: no product, nobody logged in, or no SDK context. Its keys
            // are then left out rather than sent empty.
            if (product != null) {
                data.putOpt("AppID", product.getAppId());
            }
            LoginUser user = BDPlatformPassportContext.getInstance().getLoginUser();
            if (user != null) {
                // putOpt skips a null value, so a user without uid or token leaves out only that
                // key.
                data.putOpt("Uid", user.getUid());
                data.putOpt("AccessToken", user.getAccessToken());
                data.put("IsGuest", user.isGuest());
            }
            Context context = DKPlatformInternal.getInstance().getSDKContext();
            if (context != null) {
                data.put("PackageName", context.getPackageName());
                // A failed version lookup drops only AppVersion. PackageName and everything after
                // it are still sent.
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    data.put("AppVersion", info.versionName);
                } catch (Exception e) {
                    // version unknown: left out
                }
            }
            data.put("Horizontal", DKPlatformInternal.getInstance().isHorizontalScreen());
            data.put("SdkVersion", SDK_VERSION);
            data.put("OsVersion", Build.VERSION.RELEASE);
            data.put("Model", Build.MODEL);
            // Read at build time in milliseconds, so two calls never yield exactly the same text
            // unless they fall in the same millisecond.
            data.put("Timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            // keys are plain names and values are plain types: not thrown
        }
        return data.toString();
    }

    /** A login result for the game; null members are left out. */
    public String buildDKLoginResponse(int resultCode, String resultMsg, String uid, String accessToken) {
        JSONObject data = new JSONObject();
        try {
            // ResultCode is always present. The three others go through putOpt and vanish when
            // null.
            data.put("ResultCode", resultCode);
            data.putOpt("ResultMsg", resultMsg);
            data.putOpt("Uid", uid);
            data.putOpt("AccessToken", accessToken);
        } catch (JSONException e) {
            // keys are plain names and values are plain types: not thrown
        }
        return data.toString();
    }
}

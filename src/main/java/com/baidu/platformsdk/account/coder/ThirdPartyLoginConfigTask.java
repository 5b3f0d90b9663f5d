/*
 * Fetches the login and callback URLs for a third-party platform and returns them as a
 * ThirdPartyConfig tagged with the requested platform type. create stores the platform type and
 * OAuth version. buildRequestBody sends both, putting "2" in place of an empty version.
 * parseResponse requires LoginUrl and CallbackUrl in a status-0 reply, and getUrl reads
 * ProtocolConfig.accountUrl at call time.
 */
package com.baidu.platformsdk.account.coder;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolCoder;
import com.baidu.platformsdk.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方登录配置获取协议请求
 */
public class ThirdPartyLoginConfigTask extends ProtocolCoder<ThirdPartyConfig> {

    /**
     * Command id that create applies.
     */
    private final static short commandCode = 0x0007;

    private String thirdPlatformType;

    private String oauthVersion;

    private ThirdPartyLoginConfigTask(Context context, String url, ProtocolContext protocolContext) {
        super(context, url, protocolContext);
    }

    public static ThirdPartyLoginConfigTask create(Context context, String thirdPlatformType, String oauthVersion) {
        ThirdPartyLoginConfigTask task = new ThirdPartyLoginConfigTask(context, ProtocolConfig.accountUrl, ProtocolContext.getInstance());
        // Request type 0, whereas most of the sibling tasks use 4.
        task.setRequestType(0);
        task.setCommandId(commandCode);

        task.thirdPlatformType = thirdPlatformType;
        task.oauthVersion = oauthVersion;

        return task;
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ThirdPlatformType", thirdPlatformType);

        // Example: a null or empty version sends "2", and "1" sends "1".
        if (!TextUtils.isEmpty(oauthVersion)) {
             json.put("OAuthVersion", oauthVersion);
        } else {
            // 默认是2
            json.put("OAuthVersion", "2");
        }
        return json;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, ThirdPartyConfig> result, JSONObject rootJson) {
        super.parseResponse(context, status, result, rootJson);

        // Only a response with status 0 is parsed; other statuses return true without setting
        // a config.
        if (0 == status) {
            String loginUrl = JsonUtils.getString(rootJson, "LoginUrl");
            // LoginUrl is checked first, so a reply missing both fields reports LoginUrl and
            // returns false.
            if (TextUtils.isEmpty(loginUrl)) {
                result.first = missingFieldMessage("LoginUrl");
                return false;
            }

            String callbackUrl = JsonUtils.getString(rootJson, "CallbackUrl");
            if (TextUtils.isEmpty(callbackUrl)) {
                result.first = missingFieldMessage("CallbackUrl");
                return false;
            }

            ThirdPartyConfig config = new ThirdPartyConfig();
            // The platform type is echoed from the request, not read from the reply.
            config.setPlatformType( this.thirdPlatformType );
            config.setCallbackUrl( callbackUrl );
            config.setLoginUrl( loginUrl );

            result.first = "ok";
            result.second = config;
        }

        return true;
    }

    @Override
    protected String getUrl() {
        // A null or empty accountUrl defers to the base class.
        if (!TextUtils.isEmpty(ProtocolConfig.accountUrl)) {
            return ProtocolConfig.accountUrl;
        }
        return super.getUrl();
    }
}

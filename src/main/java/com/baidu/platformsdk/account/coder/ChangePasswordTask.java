/*
 * Sends a password change for the account behind an access token and reports only whether the
 * server accepted it. create stores the token and both passwords, and buildRequestBody copies all
 * three into the JSON body. parseResponse marks a status-0 reply with "ok" and carries no data,
 * and getUrl uses ProtocolConfig.accountUrl when it is set.
 */
package com.baidu.platformsdk.account.coder;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolCoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码协议请求
 */

public class ChangePasswordTask extends ProtocolCoder<Void> {

    /**
     * Command id that create applies.
     */
    private static final short commandCode = 0x000D;

    private String accessToken;

    private String oldPassword;

    private String newPassword;

    private ChangePasswordTask(Context context, String url, ProtocolContext protocolContext) {
        super(context, url, protocolContext);
    }

    /**
     * The passwords are stored as given, with no check for emptiness or for the old and new ones
     * being equal; a null argument leaves its key out of the body, because org.json drops null
     * values.
     */
    public static ChangePasswordTask create(Context context, String accessToken, String oldPassword, String newPassword) {
        ChangePasswordTask task = new ChangePasswordTask(context, ProtocolConfig.accountUrl, ProtocolContext.getInstance());
        task.setRequestType(4);
        task.setCommandId(commandCode);

        task.accessToken = accessToken;
        task.oldPassword = oldPassword;
        task.newPassword = newPassword;

        return task;
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("AccessToken", accessToken);
        json.put("OldPassword", oldPassword);
        json.put("NewPassword", newPassword);

        return json;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, Void> result, JSONObject dataRoot) {
        super.parseResponse(context, status, result, dataRoot);

        // Only status 0 sets "ok"; true is returned for any status, with no payload.
        if (0 == status) {
            result.first = "ok";
        }

        return true;
    }

    @Override
    protected void onFinish(int result, String url, Void data) {
        super.onFinish(result, url, data);
    }

    @Override
    protected String getUrl() {
        // Read at call time; a null or empty value defers to the base class.
        if (!TextUtils.isEmpty(ProtocolConfig.accountUrl)) {
            return ProtocolConfig.accountUrl;
        }
        return super.getUrl();
    }
}

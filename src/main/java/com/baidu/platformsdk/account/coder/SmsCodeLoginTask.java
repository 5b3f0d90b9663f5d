/*
 * Logs in with a mobile number and an SMS code. On a reply carrying AccountID and AutoLoginSign,
 * it stores a type-1 auto-login token on the LoginUser, with the number as the user name. create
 * stores the two inputs, and buildRequestBody sends them under mobileNo and code. parseLoginResult
 * calls LoginProtocol's version first and then returns its own response. With no getUrl override
 * here, the URL is left to the base classes.
 */
package com.baidu.platformsdk.account.coder;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信验证码登陆
 */
public class SmsCodeLoginTask extends LoginProtocol {

    /**
     * Command id that create applies.
     */
    private static final short commandCode = 0x0040;

    private String mobileNo;
    private String code;

    private SmsCodeLoginTask(Context context, String url, ProtocolContext protocolContext) {
        super(context, url, protocolContext);
    }

    public static SmsCodeLoginTask create(Context context, String mobileNo, String code) {
        SmsCodeLoginTask task = new SmsCodeLoginTask(context, ProtocolConfig.accountUrl, ProtocolContext.getInstance());
        task.setRequestType(4);
        task.setCommandId(commandCode);

        task.mobileNo = mobileNo;
        task.code = code;

        return task;
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext context) throws JSONException {
        JSONObject json = new JSONObject();
        // Neither value is checked; a null one leaves its key out of the body.
        json.put("mobileNo", mobileNo);
        json.put("code", code);

        return json;
    }

    @Override
    protected Pair<Boolean, String> parseLoginResult(LoginUser loginUser, JSONObject dataRoot) {
        super.parseLoginResult(loginUser, dataRoot);

        // 默认为不执行错误处理
        Pair<Boolean, String> response = new Pair<>(true, null);

        // A missing AccountID is reported first; AutoLoginSign is only read once AccountID is
        // present.
        String accountID = JsonUtils.getString(dataRoot, "AccountID"); // mandatory
        if( TextUtils.isEmpty(accountID) ) {
            response.first = false;
            response.second = missingFieldMessage("AccountID");
            return response;
        }

        String loginSign = JsonUtils.getString(dataRoot, "AutoLoginSign"); // mandatory
        if( TextUtils.isEmpty(loginSign) ) {
            response.first = false;
            response.second = missingFieldMessage("AutoLoginSign");
            return response;
        }

        AutoLoginToken autoLoginToken = new AutoLoginToken();
        // Type 1, the same type MobileCodeLoginTask uses.
        autoLoginToken.setAccountType(1);
        autoLoginToken.setAccountId(accountID);
        autoLoginToken.setLoginSign(loginSign);

        // The name is the number passed to create, not a value taken from the reply.
        loginUser.setUserName(mobileNo);
        loginUser.setAutoLoginToken(autoLoginToken);

        return response;
    }
}

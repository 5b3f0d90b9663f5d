/*
 * Logs in with a mobile number and a verification code. When the reply holds AccountID and
 * AutoLoginSign, it gives the LoginUser a type-1 auto-login token named after the number. The two
 * factories differ only in whether an AccessToken is stored, and buildRequestBody adds it only
 * when it is non-null. getUrl reads ProtocolConfig.accountUrl at call time.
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
 * 手机号验证码登录协议
 */
public class MobileCodeLoginTask extends LoginProtocol {

    /**
     * Command id that both factories apply.
     */
    private static final short commandCode = 0x0046;

    private String mobileNo;
    private String code;
    /** 不为空时随请求一起发送的AccessToken */
    private String accessToken;

    private MobileCodeLoginTask(Context context, String url, ProtocolContext protocolContext) {
        super(context, url, protocolContext);
    }

    /**
     * Same setup as create, plus an AccessToken; passing null here produces the same body as
     * create.
     */
    public static MobileCodeLoginTask createWithAccessToken(Context context, String mobileNo, String code,String accessToken) {
        MobileCodeLoginTask task = new MobileCodeLoginTask(context, ProtocolConfig.accountUrl, ProtocolContext.getInstance());
        task.setRequestType(4);
        task.setCommandId(commandCode);

        task.mobileNo = mobileNo;
        task.code = code;
        task.accessToken = accessToken;

        return task;
    }

    public static MobileCodeLoginTask create(Context context, String mobileNo, String code) {
        MobileCodeLoginTask task = new MobileCodeLoginTask(context, ProtocolConfig.accountUrl, ProtocolContext.getInstance());
        task.setRequestType(4);
        task.setCommandId(commandCode);

        task.mobileNo = mobileNo;
        task.code = code;

        return task;
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("mobileNo", mobileNo);
        json.put("code", code);
        // Only null is checked, so an empty token is still sent.
        if (accessToken != null){
            json.put("AccessToken",accessToken);
        }
        return json;
    }

    @Override
    protected Pair<Boolean, String> parseLoginResult(LoginUser loginUser, JSONObject dataRoot) {
        super.parseLoginResult(loginUser, dataRoot);

        // 默认为不执行错误处理
        Pair<Boolean, String> response = new Pair<>(true, null);

        String accountID = JsonUtils.getString(dataRoot, "AccountID"); // mandatory
        // A missing mandatory field returns false with its message before this method touches
        // LoginUser; AccountID is checked before AutoLoginSign.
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
        // Type 1 is the same type SmsCodeLoginTask gives its tokens.
        autoLoginToken.setAccountType(1);
        autoLoginToken.setAccountId(accountID);
        autoLoginToken.setLoginSign(loginSign);

        // The user name is the number passed to the factory, not a value from the reply.
        loginUser.setUserName(mobileNo);
        loginUser.setAutoLoginToken(autoLoginToken);

        return response;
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

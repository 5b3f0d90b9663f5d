/*
 * Logs in with a QQ openid and token and turns the reply into a type-4 auto-login token on the
 * LoginUser. The class is abstract and its constructor private, so newInstance builds an anonymous
 * subclass whose buildRequestJson captures the openid and token; buildRequestBody just delegates
 * to it. The constructor turns off updating the recent login user. handleStatus builds a
 * LoginContext from the reply's AccessToken and alert text for four statuses, and for two of them
 * it also records the account when userName is non-empty.
 */
package com.baidu.platformsdk.account.coder;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ登录协议请求
 */
public abstract class QqLoginTask extends LoginProtocol {

    /**
     * Read in parseLoginResult and handleStatus, and every use there is guarded by a non-empty
     * check.
     */
    private String userName;

    private QqLoginTask(Context context, String url, ProtocolContext protocolContext) {
        super(context, url, protocolContext);
        // Set in the constructor, so every instance skips the recent-login-user update whichever
        // factory built it.
        setUpdateNewLoginUser(false);
    }

    protected abstract JSONObject buildRequestJson(ProtocolContext context) throws JSONException;

    /**
     * Both parameters are captured by the anonymous subclass and sent as openid and qqToken each
     * time the body is built.
     */
    public static QqLoginTask newInstance(Context context, final String userName, final String qqToken) {
        QqLoginTask task = new QqLoginTask(context, ProtocolConfig.accountUrl, ProtocolContext.getInstance()) {

            @Override
            protected JSONObject buildRequestJson(ProtocolContext context) throws JSONException {
                JSONObject json = new JSONObject();
                json.put("openid", userName);
                json.put("qqToken", qqToken);

                return json;
            }
        };
        task.setRequestType(4);
        // The command id is given in decimal here rather than as a named constant.
        task.setCommandId((short) 78);

        return task;
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext context) throws JSONException {
        return buildRequestJson(context);
    }

    @Override
    protected Pair<Boolean, String> parseLoginResult(LoginUser loginUser, JSONObject dataRoot) {
        super.parseLoginResult(loginUser, dataRoot);

        // 默认为不执行错误处理
        Pair<Boolean, String> response = new Pair<>(true, null);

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
        // Type 4 matches the type used with recordAccount and on the LoginContext in handleStatus.
        autoLoginToken.setAccountType(4);
        autoLoginToken.setAccountId(accountID);
        autoLoginToken.setLoginSign(loginSign);

        if (!TextUtils.isEmpty(userName)) {
            loginUser.setUserName(userName);
        }
        loginUser.setAutoLoginToken(autoLoginToken);

        return response;
    }

    @Override
    protected boolean handleStatus(ProtocolContext context, int status, Pair<String, Object> result, JSONObject dataRoot) {

        // Example: status 41100 with a non-empty userName records the account as type 4 and then
        // also builds the LoginContext below, while 41101 builds only the LoginContext.
        if (( 41100 == status
                || 34100 == status )
                && !TextUtils.isEmpty(userName)) {

            AccountActions.recordAccount(getContext(), 4, userName);
        }

        if (  41100 == status
            || 34100 == status
            || 41101 == status
            || 34101 == status ) {

            LoginContext loginContext = new LoginContext();
            loginContext.setAccessToken( JsonUtils.getString(dataRoot, "AccessToken") );

            if (!TextUtils.isEmpty(userName)) {
                loginContext.setUserName(userName);
            }
            loginContext.setAccountType(4);

            LoginGuide loginGuide = new LoginGuide();
            loginGuide.setTitle( JsonUtils.getString(dataRoot, "AlertMessageTitle") );
            loginGuide.setBody( JsonUtils.getString(dataRoot, "AlertMessageBody") );
            loginContext.setLoginGuide(loginGuide);

            result.second = loginContext;
        }
        // All other statuses leave result untouched, and true is returned in every case.
        return true;
    }
}

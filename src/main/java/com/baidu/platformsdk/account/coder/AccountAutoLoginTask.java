/*
 * Logs a saved Baidu account in automatically and turns the reply into a fresh auto-login token on
 * the LoginUser. create stores the saved name and token. buildRequestBody starts from
 * LoginProtocol's body, adds the passport's BDUSS, fills in a missing userName from the passport,
 * and records whichever BDUSS ends up in the body. parseLoginResult then reads the userName and
 * bduss fields, so on the same instance it depends on buildRequestBody having run first.
 */
package com.baidu.platformsdk.account.coder;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.account.BDPlatformPassport;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百度账号自动登录协议请求
 */
public class AccountAutoLoginTask extends LoginProtocol {

    /**
     * Token of the saved account, used here only to look up its passport; the token written to
     * LoginUser is built fresh from the reply.
     */
    private AutoLoginToken autoLoginToken;

    /**
     * May start null and is then filled from the passport in buildRequestBody.
     */
    private String userName;

    /**
     * BDUSS taken from the final request body, whether it came from the passport or from
     * LoginProtocol's body, and passed to LoginUser after a successful parse.
     */
    private String bduss;

    private AccountAutoLoginTask(Context context, String url, ProtocolContext protocolContext) {
        super(context, url, protocolContext);
    }

    public static AccountAutoLoginTask create(Context context, String userName, AutoLoginToken autoLoginToken) {
        AccountAutoLoginTask task = new AccountAutoLoginTask(context, ProtocolConfig.accountUrl, ProtocolContext.getInstance());
        task.setRequestType(0);
        task.setCommandId((short) 0x003D);
        task.userName = userName;
        task.autoLoginToken = autoLoginToken;
        return task;
    }

    /**
     * The BDUSS the saved account keeps (a new process has no passport session), else the
     * session's; without a name the saved account's is kept.
     */
    @Override
    protected JSONObject buildRequestBody(ProtocolContext context) throws JSONException {
        JSONObject json = super.buildRequestBody(context);
        BDPlatformPassport passport = getAccountManager().getPassport(getContext(), autoLoginToken);
        if (passport != null && !TextUtils.isEmpty(passport.getBaiduBDUSS())) {
            json.put("BDUSS", passport.getBaiduBDUSS());
        }
        if (passport != null && userName == null) {
            userName = passport.getAccountName();
        }
        // With no BDUSS key in the body at all, bduss stays null rather than becoming an empty
        // string.
        bduss = json.optString("BDUSS", null);
        return json;
    }

    /**
     *
     * @param loginUser 保存一些信息，返回时会用到
     * @param dataRoot 返回的JSON数据根，服务端返回的数据均在其中
     * @return 成功解析JSON数据返回true给父类，其余情况给出一个错误信息并返回false。
     *
     */
    @Override
    protected Pair<Boolean, String> parseLoginResult(LoginUser loginUser, JSONObject dataRoot) {
        super.parseLoginResult(loginUser, dataRoot);
        // 默认为不执行错误处理
        Pair<Boolean, String> response = new Pair<>(true, null);

        // If either mandatory field is missing, the method returns false with that field's message
        // and leaves LoginUser without the token, name or BDUSS this method would set; AccountID
        // is checked first.
        String accountID = JsonUtils.getString(dataRoot, "AccountID"); // mandatory
        if (TextUtils.isEmpty(accountID)) {
            response.first = false;
            response.second = missingFieldMessage("AccountID");

            return response;
        }

        String loginSign = JsonUtils.getString(dataRoot, "AutoLoginSign"); // mandatory
        if (TextUtils.isEmpty(loginSign)) {
            response.first = false;
            response.second = missingFieldMessage("AutoLoginSign");
            return response;
        }

        AutoLoginToken autoLoginToken = new AutoLoginToken();
        // Account type 0 marks the token as a Baidu account.
        autoLoginToken.setAccountType(0);
        autoLoginToken.setAccountId(accountID);
        autoLoginToken.setLoginSign(loginSign);

        loginUser.setAutoLoginToken(autoLoginToken);
        // Example: if create got a null name and no passport was found, userName is still null
        // here, so the name falls back to loginUser.getDisplayName().
        loginUser.setUserName(TextUtils.isEmpty(userName) ? loginUser.getDisplayName() : userName);
        loginUser.setBduss(bduss);

        return response;
    }
}

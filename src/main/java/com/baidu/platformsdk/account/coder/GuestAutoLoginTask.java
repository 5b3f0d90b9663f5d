/*
 * Logs a saved account in again with its stored auto-login token and, on success, stores the
 * renewed token and the passport's BDUSS on the LoginUser. create takes the account type from the
 * old token and turns off updating the recent login user for non-zero types. buildRequestBody
 * sends the old token's type, id and sign. parseLoginResult builds the new token with the same
 * type. handleStatus reacts to two statuses: it either deletes the saved passport, or marks the
 * token invalid and returns a LoginContext holding the server's guide text.
 */
package com.baidu.platformsdk.account.coder;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.account.BDPlatformPassport;
import com.baidu.platformsdk.protocol.DeviceInfoProvider;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief 游客自动登录协议请求
 */
public class GuestAutoLoginTask extends LoginProtocol {

    private static final short commandCode = 0x003E;

    /**
     * Must not be null: create, buildRequestBody and handleStatus all dereference it.
     */
    private AutoLoginToken autoLoginToken;

    private String userName;

    private GuestAutoLoginTask(Context context, String url, ProtocolContext protocolContext) {
        super(context, url, protocolContext);
    }

    /**
     * autoLoginToken must be non-null here, because its type is read before create returns.
     */
    public static GuestAutoLoginTask create(Context context, String userName, AutoLoginToken autoLoginToken) {
        GuestAutoLoginTask task = new GuestAutoLoginTask(context, ProtocolConfig.accountUrl, ProtocolContext.getInstance());
        task.setRequestType(4);
        task.setCommandId(commandCode);

        task.userName = userName;
        task.autoLoginToken = autoLoginToken;

        // 账号类型不为0时不更新本地最近登录账号
        if (autoLoginToken.getAccountType() != 0) {
            task.setUpdateNewLoginUser(false);
        }

        return task;
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext context) throws JSONException {
        JSONObject json = new JSONObject();
        // The type is sent as a string; for example, type 0 goes out as "0".
        json.put("AccountIDType", String.valueOf(autoLoginToken.getAccountType()));
        json.put("AccountIDValue", autoLoginToken.getAccountId());
        json.put("AutoLoginSign", autoLoginToken.getLoginSign());

        return json;
    }

    /**
     * @param user 保存一些信息，返回时会用到
     * @param dataRoot 返回的JSON数据根，服务端返回的数据均在其中
     * @return 成功解析JSON数据返回true给父类，其余情况给出一个错误信息并返回false。
     */
    @Override
    protected Pair<Boolean, String> parseLoginResult(LoginUser user, JSONObject dataRoot) {
        super.parseLoginResult(user, dataRoot);
        // 默认为不执行错误处理
        Pair<Boolean, String> response = new Pair<Boolean, String>(true, null);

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

        AutoLoginToken currAutoLoginToken = new AutoLoginToken();
        // The type is copied from the request token, so the renewed token keeps the account's
        // original type, while its id and sign come from the reply.
        currAutoLoginToken.setAccountType(this.autoLoginToken.getAccountType());
        currAutoLoginToken.setAccountId(accountID);
        currAutoLoginToken.setLoginSign(loginSign);

        user.setUserName(this.userName);
        user.setAutoLoginToken(currAutoLoginToken);

        // 获取百度BDUSS
        BDPlatformPassport passport = getAccountManager().getPassport(getContext(), currAutoLoginToken);
        if (passport != null) {
            user.setBduss(passport.getBaiduBDUSS());
        }

        return response;
    }

    @Override
    protected boolean handleStatus(ProtocolContext context, int status, Pair<String, Object> result, JSONObject dataRoot) {

        // Status 36005 removes the stored passport for the old token and puts nothing into result.
        if (36005 == status) {
            getAccountManager().deletePassport(getContext(), autoLoginToken);

        } else if (36100 == status) {
            // Type 0 clears the second slot, so no LoginContext is returned. Other types mark the
            // token invalid with the current time and return a LoginContext built from the reply's
            // AccessToken and alert title and body.
            if (autoLoginToken.getAccountType() == 0) {
                result.second = null;
            } else {
                getAccountManager().setAutoLoginTokenInvalid(getContext(), autoLoginToken, DeviceInfoProvider.getCurrentTime());

                LoginContext loginContext = new LoginContext();
                loginContext.setAccessToken( JsonUtils.getString(dataRoot, "AccessToken") );
                loginContext.setUserName( this.userName );
                loginContext.setAccountType(autoLoginToken.getAccountType());

                LoginGuide loginGuide = new LoginGuide();
                loginGuide.setTitle( JsonUtils.getString(dataRoot, "AlertMessageTitle") );
                loginGuide.setBody( JsonUtils.getString(dataRoot, "AlertMessageBody") );
                loginContext.setLoginGuide(loginGuide);

                result.second = loginContext;
            }
        }

        // Statuses that neither branch matches leave result untouched and still return true.
        return true;
    }
}

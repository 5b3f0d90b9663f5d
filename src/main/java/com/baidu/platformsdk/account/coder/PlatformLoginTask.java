package com.baidu.platformsdk.account.coder;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The logins that give the platform's own account for something the server checks: a new guest,
 * a Baidu passport session (BDUSS), a WeChat or KK sign-in code, or a cloud host's access token.
 */
public class PlatformLoginTask extends LoginProtocol
{
    private static final short GUEST_LOGIN = 0x0050;
    private static final short BDUSS_LOGIN = 0x0051;
    private static final short WEIXIN_LOGIN = 0x0052;
    private static final short KK_LOGIN = 0x0053;
    private static final short CLOUD_GAME_LOGIN = 0x0054;

    private final Map<String, String> body = new LinkedHashMap<String, String>();

    /**
     * Account type of the token; -1 takes the one the server names (cloud login).
     */
    private int accountType;

    private String userName;

    private PlatformLoginTask(Context context, short commandId, int requestType, int accountType)
    {
        super(context, ProtocolConfig.accountUrl, ProtocolContext.getInstance());
        setCommandId(commandId);
        setRequestType(requestType);
        this.accountType = accountType;
    }

    public static PlatformLoginTask createGuest(Context context)
    {
        return new PlatformLoginTask(context, GUEST_LOGIN, 0, 0);
    }

    public static PlatformLoginTask createWithBduss(Context context, String userName, String bduss)
    {
        PlatformLoginTask task = new PlatformLoginTask(context, BDUSS_LOGIN, 4, 0);
        task.body.put("BDUSS", bduss);
        task.body.put("UserName", userName);
        task.userName = userName;
        return task;
    }

    /**
     * Like a QQ login, the user is handed back unsaved; the convert-to-Baidu flow saves it.
     */
    public static PlatformLoginTask createWeixin(Context context, String authCode)
    {
        PlatformLoginTask task = new PlatformLoginTask(context, WEIXIN_LOGIN, 4, 4);
        task.body.put("AuthCode", authCode);
        task.setUpdateNewLoginUser(false);
        return task;
    }

    public static PlatformLoginTask createKk(Context context, String authJson)
    {
        PlatformLoginTask task = new PlatformLoginTask(context, KK_LOGIN, 4, 4);
        task.body.put("AuthJson", authJson);
        task.setUpdateNewLoginUser(false);
        return task;
    }

    public static PlatformLoginTask createCloudGame(Context context, String accessToken)
    {
        PlatformLoginTask task = new PlatformLoginTask(context, CLOUD_GAME_LOGIN, 4, -1);
        task.body.put("AccessToken", accessToken);
        return task;
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext context) throws JSONException
    {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> field : body.entrySet())
        {
            json.put(field.getKey(), field.getValue());
        }
        return json;
    }

    @Override
    protected Pair<Boolean, String> parseLoginResult(LoginUser user, JSONObject dataRoot)
    {
        super.parseLoginResult(user, dataRoot);

        String accountID = JsonUtils.getString(dataRoot, "AccountID"); // mandatory
        if (TextUtils.isEmpty(accountID))
        {
            return new Pair<Boolean, String>(false, missingFieldMessage("AccountID"));
        }
        String loginSign = JsonUtils.getString(dataRoot, "AutoLoginSign"); // mandatory
        if (TextUtils.isEmpty(loginSign))
        {
            return new Pair<Boolean, String>(false, missingFieldMessage("AutoLoginSign"));
        }
        int type = accountType;
        if (type == -1)
        {
            Number number = JsonUtils.getNumber(dataRoot, "AccountType");
            if (number == null)
            {
                return new Pair<Boolean, String>(false, missingFieldMessage("AccountType"));
            }
            type = number.intValue();
        }

        AutoLoginToken token = new AutoLoginToken();
        token.setAccountType(type);
        token.setAccountId(accountID);
        token.setLoginSign(loginSign);
        user.setAutoLoginToken(token);
        user.setUserName(TextUtils.isEmpty(userName) ? user.getDisplayName() : userName);
        // kept with the saved Baidu account for its auto-login
        user.setBduss(body.get("BDUSS"));
        return new Pair<Boolean, String>(true, null);
    }
}

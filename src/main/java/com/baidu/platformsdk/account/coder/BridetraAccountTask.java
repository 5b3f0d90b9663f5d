package com.baidu.platformsdk.account.coder;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Bridetra account with a name and a password: its login, and the registration of a new one,
 * which logs the new account in.
 */
public class BridetraAccountTask extends LoginProtocol
{
    private static final short LOGIN = 0x0080;
    private static final short REGISTER = 0x0081;

    private String userName;
    private String password;

    private BridetraAccountTask(Context context, short commandId, String userName, String password)
    {
        super(context, ProtocolConfig.accountUrl, ProtocolContext.getInstance());
        setCommandId(commandId);
        setRequestType(4);
        this.userName = userName;
        this.password = password;
    }

    public static BridetraAccountTask createLogin(Context context, String userName, String password)
    {
        return new BridetraAccountTask(context, LOGIN, userName, password);
    }

    public static BridetraAccountTask createRegister(Context context, String userName, String password)
    {
        return new BridetraAccountTask(context, REGISTER, userName, password);
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext context) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("UserName", userName);
        json.put("Password", password);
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
        AutoLoginToken token = new AutoLoginToken();
        token.setAccountType(1);
        token.setAccountId(accountID);
        token.setLoginSign(loginSign);
        user.setAutoLoginToken(token);
        user.setUserName(userName);
        return new Pair<Boolean, String>(true, null);
    }
}

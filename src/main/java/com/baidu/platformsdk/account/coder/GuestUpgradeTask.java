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
 * Makes the logged-in guest a full member: bound to the Baidu account of a passport session, to a
 * Bridetra account (name and password), or with a new Bridetra name and password. The answer is a
 * login of the same account; 80011/80012: the Bridetra/Baidu account belongs to another account.
 */
public class GuestUpgradeTask extends LoginProtocol
{
    private static final short commandCode = 0x0060;
    private static final short accountCommandCode = 0x006A;

    private String accessToken;
    private String userName;
    private String bduss;
    private String password;
    private boolean register;

    private GuestUpgradeTask(Context context, String url, ProtocolContext protocolContext)
    {
        super(context, url, protocolContext);
    }

    public static GuestUpgradeTask create(Context context, String accessToken, String userName, String bduss)
    {
        GuestUpgradeTask task = new GuestUpgradeTask(context, ProtocolConfig.accountUrl, ProtocolContext.getInstance());
        task.setRequestType(4);
        task.setCommandId(commandCode);
        task.accessToken = accessToken;
        task.userName = userName;
        task.bduss = bduss;
        return task;
    }

    /**
     * @param register true: the name is new and becomes the guest's; false: the name is an existing
     *            Bridetra account's
     */
    public static GuestUpgradeTask createWithAccount(Context context, String accessToken, String userName,
            String password, boolean register)
    {
        GuestUpgradeTask task = new GuestUpgradeTask(context, ProtocolConfig.accountUrl, ProtocolContext.getInstance());
        task.setRequestType(4);
        task.setCommandId(accountCommandCode);
        task.accessToken = accessToken;
        task.userName = userName;
        task.password = password;
        task.register = register;
        return task;
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext context) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("AccessToken", accessToken);
        json.put("UserName", userName);
        if (getCommandId() == accountCommandCode)
        {
            json.put("Password", password);
            json.put("Register", register ? "1" : "0");
        }
        else
        {
            json.put("BDUSS", bduss);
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
        Number type = JsonUtils.getNumber(dataRoot, "AccountType"); // mandatory
        if (type == null)
        {
            return new Pair<Boolean, String>(false, missingFieldMessage("AccountType"));
        }

        AutoLoginToken token = new AutoLoginToken();
        token.setAccountType(type.intValue());
        token.setAccountId(accountID);
        token.setLoginSign(loginSign);
        user.setAutoLoginToken(token);
        user.setUserName(TextUtils.isEmpty(userName) ? user.getDisplayName() : userName);
        user.setBduss(bduss);
        return new Pair<Boolean, String>(true, null);
    }
}

package com.baidu.platformsdk.account.coder;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolCoder;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Links an account that is not a Baidu account to a Baidu account: a 91 or Bridetra account to the
 * Baidu account of a passport session, or a QQ/WeChat/KK account (known by its link token) to a
 * Baidu account named by phone or e-mail. The answer is a LoginContext whose guide, when present,
 * tells the user what changed.
 */
public class AccountLinkCoder extends ProtocolCoder<Object>
{
    private static final short BIND_LEGACY_ACCOUNT = 0x0061;
    private static final short LINK_ACCOUNT = 0x0063;

    /**
     * Fields are copied to the request as given. A null value, such as an absent code, drops out,
     * because JSONObject.put removes a key whose value is null.
     */
    private final Map<String, String> body = new LinkedHashMap<String, String>();

    private AccountLinkCoder(Context context, short commandId)
    {
        super(context, ProtocolConfig.accountUrl, ProtocolContext.getInstance());
        setRequestType(4);
        setCommandId(commandId);
    }

    /**
     * @param accountType 2 a 91 account, 1 a Bridetra account
     */
    public static AccountLinkCoder createBindLegacy(Context context, String accessToken, int accountType, String bduss)
    {
        // The access token names the 91 or Bridetra account, and the BDUSS names the Baidu account
        // it is linked to.
        AccountLinkCoder coder = new AccountLinkCoder(context, BIND_LEGACY_ACCOUNT);
        coder.body.put("AccessToken", accessToken);
        coder.body.put("AccountType", String.valueOf(accountType));
        coder.body.put("BDUSS", bduss);
        return coder;
    }

    /**
     * linkToken names the QQ, WeChat or KK account; account is the Baidu account's phone or
     * e-mail.
     */
    public static AccountLinkCoder createLink(Context context, String linkToken, String account, String password,
            String code)
    {
        AccountLinkCoder coder = new AccountLinkCoder(context, LINK_ACCOUNT);
        coder.body.put("LinkToken", linkToken);
        coder.body.put("Account", account);
        coder.body.put("Password", password);
        coder.body.put("Code", code);
        return coder;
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
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, Object> result, JSONObject dataRoot)
    {
        // A failed status is handed on unchanged with no result object. Only a success builds a
        // LoginContext.
        if (status != 0)
        {
            return true;
        }
        LoginContext loginContext = new LoginContext();
        String title = JsonUtils.getString(dataRoot, "AlertMessageTitle");
        String message = JsonUtils.getString(dataRoot, "AlertMessageBody");
        // The guide is added when either text is non-empty. If neither is, getLoginGuide stays
        // null and there is nothing to show.
        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(message))
        {
            LoginGuide guide = new LoginGuide();
            guide.setTitle(title);
            guide.setBody(message);
            loginContext.setLoginGuide(guide);
        }
        // No access token or user is set here; the context carries only the guide.
        result.second = loginContext;
        return true;
    }
}

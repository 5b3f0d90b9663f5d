package com.baidu.platformsdk.account.coder;

import android.content.Context;

import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.baidu.platformsdk.protocol.Pair;
import com.baidu.platformsdk.protocol.ProtocolCoder;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.utils.JsonUtils;
import com.baidu.sapi2.SapiAccountManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the login commands. Status 0 gives a LoginUser (filled by parseLoginResult), which
 * becomes the logged-in user unless the task says otherwise; any other status goes to
 * handleStatus.
 */
public abstract class LoginProtocol extends ProtocolCoder<Object>
{
    /**
     * Defaults to true, so a successful login replaces the logged-in user and is saved.
     */
    private boolean updateNewLoginUser = true;

    protected LoginProtocol(Context context, String url, ProtocolContext protocolContext)
    {
        super(context, url, protocolContext);
    }

    /**
     * False: the user is handed back but neither made the logged-in user nor saved; the caller's
     * flow does that.
     */
    protected void setUpdateNewLoginUser(boolean updateNewLoginUser)
    {
        this.updateNewLoginUser = updateNewLoginUser;
    }

    protected BDPlatformPassportContext getAccountManager()
    {
        return BDPlatformPassportContext.getInstance();
    }

    /**
     * A Baidu account logs in with the passport session's BDUSS.
     */
    @Override
    protected JSONObject buildRequestBody(ProtocolContext context) throws JSONException
    {
        JSONObject json = new JSONObject();
        // Subclasses that send their own fields replace this body entirely.
        json.put("BDUSS", SapiAccountManager.getInstance().getSession("bduss"));
        return json;
    }

    @Override
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, Object> result, JSONObject dataRoot)
    {
        // A non-zero status skips parsing, and no LoginUser is built.
        if (status != 0)
        {
            return handleStatus(context, status, result, dataRoot);
        }

        LoginUser user = new LoginUser();
        Pair<Boolean, String> parsed = parseLoginResult(user, dataRoot);
        // A missing required field turns a status-0 answer into a failure with that message; no
        // user is set or saved.
        if (!parsed.first)
        {
            result.first = parsed.second;
            return false;
        }

        // When this flag is set, both steps run, so the current user and the saved record always
        // agree.
        if (updateNewLoginUser)
        {
            getAccountManager().updateNewLoginUser(getContext(), user);
            getAccountManager().saveUserLoginRecord(getContext(), user);
        }
        result.second = user;
        return true;
    }

    /**
     * Reads what every login answer carries; the tasks read their own fields after it.
     */
    protected Pair<Boolean, String> parseLoginResult(LoginUser user, JSONObject dataRoot)
    {
        // Flags are true only for the text "1". A missing field, "0" or "true" all read as false.
        user.setAccessToken(JsonUtils.getString(dataRoot, "AccessToken"));
        user.setDisplayName(JsonUtils.getString(dataRoot, "DisplayName"));
        user.setGuest("1".equals(JsonUtils.getString(dataRoot, "IsGuest")));
        user.setHasPhoneNum("1".equals(JsonUtils.getString(dataRoot, "HasPhoneNum")));
        user.setBind91PasswordProtectEmail("1".equals(JsonUtils.getString(dataRoot, "HasProtectEmail")));
        user.setToken(JsonUtils.getString(dataRoot, "LinkToken"));
        // The base never fails; subclasses check their mandatory fields after calling it.
        return new Pair<Boolean, String>(true, null);
    }

    /**
     * A status other than 0; true keeps the status as the result.
     */
    protected boolean handleStatus(ProtocolContext context, int status, Pair<String, Object> result, JSONObject dataRoot)
    {
        // By default every status is kept as it is, with no result object.
        return true;
    }
}

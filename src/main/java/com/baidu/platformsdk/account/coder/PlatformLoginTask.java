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
 * a Baidu passport session (BDUSS), a WeChat or KK sign-in code, a cloud host's access token, a
 * Bridetra name and password (its login, or the registration that logs the new account in), and
 * the guest upgrade that makes the logged-in guest a full member (80011/80012: the Bridetra/Baidu
 * account belongs to another account).
 */
public class PlatformLoginTask extends LoginProtocol
{
    private static final short GUEST_LOGIN = 0x0050;
    private static final short BDUSS_LOGIN = 0x0051;
    private static final short WEIXIN_LOGIN = 0x0052;
    private static final short KK_LOGIN = 0x0053;
    private static final short CLOUD_GAME_LOGIN = 0x0054;
    private static final short GUEST_UPGRADE = 0x0060;
    private static final short GUEST_UPGRADE_BY_ACCOUNT = 0x006A;
    private static final short BRIDETRA_LOGIN = 0x0080;
    private static final short BRIDETRA_REGISTER = 0x0081;

    /**
     * The order in which the factories put fields is the order they go into the JSON. A null value
     * is dropped from the request.
     */
    private final Map<String, String> body = new LinkedHashMap<String, String>();

    /**
     * Account type of the token; -1 takes the one the server names (cloud login, guest upgrade).
     */
    private int accountType;

    /**
     * The name the caller gave. When none was given, the user's name falls back to the display
     * name.
     */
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
        // Empty body, so the request is {}. Only the command tells the server to make a guest.
        return new PlatformLoginTask(context, GUEST_LOGIN, 0, 0);
    }

    public static PlatformLoginTask createWithBduss(Context context, String userName, String bduss)
    {
        // Account type 0. The BDUSS sent here is also stored on the user.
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
        // Account type 4. The user is handed back without being made current or saved.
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
        // -1 means the server's AccountType decides, and an answer without it fails.
        PlatformLoginTask task = new PlatformLoginTask(context, CLOUD_GAME_LOGIN, 4, -1);
        task.body.put("AccessToken", accessToken);
        return task;
    }

    /**
     * @param register true: a new Bridetra account of that name and password
     */
    public static PlatformLoginTask createBridetra(Context context, String userName, String password, boolean register)
    {
        // Login and register share the body and account type 1; only the command differs. The
        // typed name becomes the account name.
        PlatformLoginTask task = new PlatformLoginTask(context, register ? BRIDETRA_REGISTER : BRIDETRA_LOGIN, 4, 1);
        task.body.put("UserName", userName);
        task.body.put("Password", password);
        task.userName = userName;
        return task;
    }

    /**
     * The guest is bound to the Baidu account of a passport session.
     */
    public static PlatformLoginTask createGuestUpgrade(Context context, String accessToken, String userName, String bduss)
    {
        // -1 because the server says which kind of account the upgraded user now is.
        PlatformLoginTask task = new PlatformLoginTask(context, GUEST_UPGRADE, 4, -1);
        task.body.put("AccessToken", accessToken);
        task.body.put("UserName", userName);
        task.body.put("BDUSS", bduss);
        task.userName = userName;
        return task;
    }

    /**
     * @param register true: the name is new and becomes the guest's; false: the name is an existing
     *            Bridetra account's
     */
    public static PlatformLoginTask createGuestUpgrade(Context context, String accessToken, String userName,
            String password, boolean register)
    {
        PlatformLoginTask task = new PlatformLoginTask(context, GUEST_UPGRADE_BY_ACCOUNT, 4, -1);
        task.body.put("AccessToken", accessToken);
        task.body.put("UserName", userName);
        task.body.put("Password", password);
        // Sent as the text "1" or "0", not as a JSON boolean.
        task.body.put("Register", register ? "1" : "0");
        task.userName = userName;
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
        // The base fills the common fields. Its result is not checked because it never fails.
        super.parseLoginResult(user, dataRoot);

        String accountID = JsonUtils.getString(dataRoot, "AccountID"); // mandatory
        // An empty AccountID or sign fails the login, so no token is made and no user becomes
        // current.
        if (TextUtils.isEmpty(accountID))
        {
            return new Pair<Boolean, String>(false, missingFieldMessage("AccountID"));
        }
        String loginSign = JsonUtils.getString(dataRoot, "AutoLoginSign"); // mandatory
        if (TextUtils.isEmpty(loginSign))
        {
            return new Pair<Boolean, String>(false, missingFieldMessage("AutoLoginSign"));
        }
        // For example, a cloud answer with AccountType 1 gives a type-1 (BRIDETRA) token. A
        // Bridetra login ignores the field and always uses 1.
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
        // Guest, WeChat, KK and cloud logins have no name, so they take the display name. The
        // BDUSS below is null for every login except the BDUSS login and the passport upgrade.
        user.setUserName(TextUtils.isEmpty(userName) ? user.getDisplayName() : userName);
        // kept with the saved Baidu account for its auto-login
        user.setBduss(body.get("BDUSS"));
        return new Pair<Boolean, String>(true, null);
    }
}

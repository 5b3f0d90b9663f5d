package com.baidu.platformsdk.account.coder;

import android.content.Context;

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
 * The account-security commands of the logged-in user: verify codes to the bound e-mail or phone
 * and their check, and binding a (new) phone. A phone already bound is changed only with the
 * e-mail code or the old phone's code that was checked before. The code commands answer where the
 * code went (SecurityInfo).
 */
public class SecurityCoder<T> extends ProtocolCoder<T>
{
    private static final short LINK_SEND_CODE = 0x0062;
    private static final short BIND_PHONE_SEND_CODE = 0x0064;
    private static final short BIND_PHONE = 0x0065;
    private static final short EMAIL_SEND_CODE = 0x0066;
    private static final short EMAIL_CHECK_CODE = 0x0067;
    private static final short BOUND_PHONE_SEND_CODE = 0x0068;
    private static final short BOUND_PHONE_CHECK_CODE = 0x0069;

    /**
     * Null values may sit in this map; buildRequestBody leaves them out, so an absent proof code
     * simply does not appear in the request.
     */
    private final Map<String, String> body = new LinkedHashMap<String, String>();

    private SecurityCoder(Context context, short commandId, String accessToken)
    {
        super(context, ProtocolConfig.accountUrl, ProtocolContext.getInstance());
        setRequestType(4);
        setCommandId(commandId);
        // AccessToken goes in first. It may be null, and is then left out of the request like any
        // other null field.
        body.put("AccessToken", accessToken);
    }

    /**
     * A code to the phone or e-mail of the Baidu account a non-Baidu account (its link token) is to
     * be linked to.
     */
    public static SecurityCoder<Void> createLinkCode(Context context, String linkToken, String account)
    {
        SecurityCoder<Void> coder = new SecurityCoder<Void>(context, LINK_SEND_CODE, null);
        // The link code is not tied to a logged-in user, so the body carries only LinkToken and
        // Account. Removing the entry sends the same request as leaving it null, since nulls are
        // skipped either way.
        coder.body.remove("AccessToken");
        coder.body.put("LinkToken", linkToken);
        coder.body.put("Account", account);
        return coder;
    }

    /**
     * A code to the phone to be bound; emailCode or oldPhoneCode (one of them, or neither for a
     * first phone) is the checked proof.
     */
    public static SecurityCoder<Void> createBindPhoneCode(Context context, String accessToken, String phone,
            String emailCode, String oldPhoneCode)
    {
        SecurityCoder<Void> coder = new SecurityCoder<Void>(context, BIND_PHONE_SEND_CODE, accessToken);
        coder.body.put("mobileNo", phone);
        // Both proofs are put in. Whichever is null is dropped from the request, so for a first
        // phone neither is sent.
        coder.body.put("EmailCode", emailCode);
        coder.body.put("OldPhoneCode", oldPhoneCode);
        return coder;
    }

    /**
     * Binds the phone with the code that was sent to it. The proof fields match
     * createBindPhoneCode, plus the old number; any of them may be null and is then left out.
     */
    public static SecurityCoder<Void> createBindPhone(Context context, String accessToken, String phone, String code,
            String emailCode, String oldPhoneNo, String oldPhoneCode)
    {
        SecurityCoder<Void> coder = new SecurityCoder<Void>(context, BIND_PHONE, accessToken);
        coder.body.put("mobileNo", phone);
        coder.body.put("code", code);
        coder.body.put("EmailCode", emailCode);
        coder.body.put("OldPhoneNo", oldPhoneNo);
        coder.body.put("OldPhoneCode", oldPhoneCode);
        return coder;
    }

    public static SecurityCoder<SecurityInfo> createEmailCode(Context context, String accessToken)
    {
        return new SecurityCoder<SecurityInfo>(context, EMAIL_SEND_CODE, accessToken);
    }

    public static SecurityCoder<Void> createEmailCheck(Context context, String accessToken, String code)
    {
        SecurityCoder<Void> coder = new SecurityCoder<Void>(context, EMAIL_CHECK_CODE, accessToken);
        coder.body.put("code", code);
        return coder;
    }

    public static SecurityCoder<SecurityInfo> createBoundPhoneCode(Context context, String accessToken)
    {
        return new SecurityCoder<SecurityInfo>(context, BOUND_PHONE_SEND_CODE, accessToken);
    }

    public static SecurityCoder<Void> createBoundPhoneCheck(Context context, String accessToken, String code)
    {
        SecurityCoder<Void> coder = new SecurityCoder<Void>(context, BOUND_PHONE_CHECK_CODE, accessToken);
        coder.body.put("code", code);
        return coder;
    }

    @Override
    protected JSONObject buildRequestBody(ProtocolContext context) throws JSONException
    {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> field : body.entrySet())
        {
            // A field is added only when its value is set, so optional parameters never reach the
            // request as JSON null.
            if (field.getValue() != null)
            {
                json.put(field.getKey(), field.getValue());
            }
        }
        return json;
    }

    /**
     * The code commands of the bound e-mail and phone answer with the (masked) address it went to.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected boolean parseResponse(ProtocolContext context, int status, Pair<String, T> result, JSONObject dataRoot)
    {
        // On a non-zero status nothing is parsed; result stays untouched and the method still
        // returns true.
        if (status != 0)
        {
            return true;
        }
        // Only these two commands answer with an address. All others return true with
        // result.second unset.
        if (getCommandId() == EMAIL_SEND_CODE || getCommandId() == BOUND_PHONE_SEND_CODE)
        {
            String email = JsonUtils.getString(dataRoot, "Email");
            String phoneNo = JsonUtils.getString(dataRoot, "PhoneNo");
            // One of the two fields is enough. The missing-field message names the one this
            // command should give, e.g. "Email" for EMAIL_SEND_CODE.
            if (email == null && phoneNo == null)
            {
                result.first = missingFieldMessage(getCommandId() == EMAIL_SEND_CODE ? "Email" : "PhoneNo");
                return false;
            }
            // The unchecked cast holds because only createEmailCode and createBoundPhoneCode build
            // these commands, and both are typed SecurityCoder<SecurityInfo>.
            result.second = (T) new SecurityInfo(email, phoneNo);
        }
        return true;
    }
}

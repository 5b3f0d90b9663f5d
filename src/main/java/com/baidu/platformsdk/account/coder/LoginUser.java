package com.baidu.platformsdk.account.coder;

import android.text.TextUtils;

/**
 * The logged-in user: the result of every login task, held by BDPlatformPassportContext. Its uid
 * and uid type are those of its auto-login token.
 */
public class LoginUser
{
    /**
     * Kind of account a uid belongs to; the value is the auto-login token's account type.
     */
    public enum UidType
    {
        /**
         * These values must equal the account types stored in AutoLoginToken, because getUidType
         * matches on them.
         */
        BAIDU(0), BRIDETRA(1), NINETYONE(2), AUTH(4);

        private final int value;

        UidType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    private String accountName;
    private String localAccountName;
    private String displayName;
    private AutoLoginToken autoLoginToken;
    private String accessToken;
    private String bduss;
    private String ueda;
    private String token;
    private boolean guest;
    private boolean hasPhoneNum;
    private boolean bind91PasswordProtectEmail;

    public String getAccountName()
    {
        return accountName;
    }

    /**
     * Despite the name, this fills accountName, which getAccountName returns.
     */
    public void setUserName(String userName)
    {
        this.accountName = userName;
    }

    public String getLocalAccountName()
    {
        return localAccountName;
    }

    public void setLocalAccountName(String localAccountName)
    {
        this.localAccountName = localAccountName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public AutoLoginToken getAutoLoginToken()
    {
        return autoLoginToken;
    }

    public void setAutoLoginToken(AutoLoginToken autoLoginToken)
    {
        this.autoLoginToken = autoLoginToken;
    }

    /**
     * Needs an auto-login token; without one this throws NullPointerException. skipPassportSync
     * tells whether one is set.
     */
    public String getUid()
    {
        return autoLoginToken.getAccountId();
    }

    /**
     * Null when the token's account type is none of the known kinds.
     */
    public UidType getUidType()
    {
        // For example, type 4 gives AUTH, while type 3 gives null. The token must be set, as in
        // getUid.
        for (UidType type : UidType.values())
        {
            if (type.getValue() == autoLoginToken.getAccountType())
            {
                return type;
            }
        }
        return null;
    }

    /**
     * True when both users hold tokens of the same account (same type and id).
     */
    public boolean matches(LoginUser user)
    {
        // Both users must hold an auto-login token, and the sign is not compared.
        return autoLoginToken.matches(user.getAutoLoginToken());
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public void setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
    }

    public String getBduss()
    {
        return bduss;
    }

    public void setBduss(String bduss)
    {
        this.bduss = bduss;
    }

    public String getUeda()
    {
        return ueda;
    }

    public void setUeda(String ueda)
    {
        this.ueda = ueda;
    }

    /**
     * The token that links this account to a Baidu account.
     */
    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public boolean isGuest()
    {
        return guest;
    }

    public void setGuest(boolean guest)
    {
        this.guest = guest;
    }

    /**
     * Every user that is not a guest counts as a full member.
     */
    public boolean isFullMember()
    {
        return !guest;
    }

    public boolean hasPhoneNum()
    {
        return hasPhoneNum;
    }

    public void setHasPhoneNum(boolean hasPhoneNum)
    {
        this.hasPhoneNum = hasPhoneNum;
    }

    public boolean isBind91PasswordProtectEmail()
    {
        return bind91PasswordProtectEmail;
    }

    public void setBind91PasswordProtectEmail(boolean bind91PasswordProtectEmail)
    {
        this.bind91PasswordProtectEmail = bind91PasswordProtectEmail;
    }

    /**
     * Paying needs an access token; a user without one may not pay.
     */
    public boolean isPayRestricted()
    {
        // Null and empty both count as having no token.
        return TextUtils.isEmpty(accessToken);
    }

    /**
     * A user without an auto-login token has nothing to save in the saved-account files.
     */
    public boolean skipPassportSync()
    {
        return autoLoginToken == null;
    }

    /**
     * The saved-account files are also kept in their external copies.
     */
    public boolean isExternalSyncEnabled()
    {
        // Always true in this class.
        return true;
    }
}

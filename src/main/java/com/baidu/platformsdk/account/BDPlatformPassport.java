/*
 * Holds one saved login: account name, local name, an AutoLoginToken, a refresh time, a guest flag
 * and a BDUSS with a priority. It converts that record to and from a JSONObject.
 * newInstance(LoginUser, long) builds one from a fresh login, and newInstance(JSONObject) rebuilds
 * one from the keys toJSONObject writes. Both JSON methods return null when the account type is
 * not 0, 1, 2 or 4, so such a record is neither stored nor loaded.
 */
package com.baidu.platformsdk.account;

import android.text.TextUtils;

import com.baidu.platformsdk.account.coder.AutoLoginToken;
import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.utils.PhoneNumberUtils;

import org.json.JSONObject;

public class BDPlatformPassport {

    /**
     * These short keys are shared by toJSONObject and newInstance(JSONObject). Renaming one stops
     * already-saved records from reading back that field.
     */
    private static final String ACCOUNT_NAME = "name";
    private static final String LOCAL_ACCOUNT_NAME = "lname";
    private static final String UID = "uid";
    private static final String AUTOLOGIN_SIGN = "sign";
    private static final String MILLIS = "sign_millis";
    private static final String UID_TYPE = "type";
    private static final String THIRD_PARTY = "t_p";
    private static final String GUEST = "g";
    private static final String BDUSS = "bs";
    private String accountName;
    private AutoLoginToken autoLoginToken;
    private long refreshMillis;
    private boolean isGuest;
    private String localAccountName;
    private String baiduBDUSS;
    /**
     * Long.MIN_VALUE means there is no BDUSS. A fresh type-0 login with a BDUSS uses
     * Long.MAX_VALUE, and a restored record uses its refresh time, so a fresh login always ranks
     * highest.
     */
    private long bdussPriority = Long.MIN_VALUE;
    
    public AutoLoginToken getAutoLoginToken() {
        return autoLoginToken;
    }
    
    public String getBaiduBDUSS() {
        return baiduBDUSS;
    }
    
    public void setBaiduBDUSS(String bduss, long priority) {
        baiduBDUSS = bduss;
        bdussPriority = priority;
    }
    
    public long getBdussPriority() {
        return bdussPriority;
    }
    
    /**
     * 判断账号名是否存在
     */
    public boolean accountNameExist() {
        return !TextUtils.isEmpty(accountName);
    }
    
    public boolean autoLoginSignExist() {
        // Needs both a token and a non-empty sign; a token with an empty sign counts as absent.
        return (autoLoginToken != null) && !TextUtils.isEmpty(autoLoginToken.getLoginSign());
    }
    
    public void setAutoLoginToken(AutoLoginToken autoLoginToken) {
        this.autoLoginToken = autoLoginToken;
    }
    
    /**
     * 与指定BDPlatformPassport记录的是否是同一用户
     */
    public boolean isEqualUser(BDPlatformPassport passport) {
        // Delegates to AutoLoginToken.matches, so this passport's token must not be null.
        return autoLoginToken.matches(passport.getAutoLoginToken());
    }
    
    public String getAccountName() {
        return accountName;
    }
    
    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
    
    public long getRefreshMillis() {
        return refreshMillis;
    }
    
    public void setRefreshMillis(long refreshMillis) {
        this.refreshMillis = refreshMillis;
    }
    
    public boolean isGuest() {
        return isGuest;
    }
    
    public void setGuest(boolean isGuest) {
        this.isGuest = isGuest;
    }
    
    /**
     * 获取用户的账号。
     * 
     * @return
     *          如果用户有本地账号则返回本地账号，否则返回accountName，
     *          如果accountName也为空则返回空字符串。
     */
    public String getAccurateAccountName() {
        if (!TextUtils.isEmpty(localAccountName)) {
            return localAccountName;
        }
        
        if (!TextUtils.isEmpty(accountName)) {
            return accountName;
        }
        
        return "";
    }
    
    /**
     * 获取混淆后的账号. 如果账号是手机号则返回混淆后的，否则返回准确的帐号。
     */
    public String getObfuscatedAccountName() {
        String obfuscatedAccountName = getAccurateAccountName();
        // Only names that look like phone numbers are masked. A local name is used first, because
        // getAccurateAccountName prefers it.
        if (PhoneNumberUtils.isPhoneNumber(obfuscatedAccountName)) {
            obfuscatedAccountName = PhoneNumberUtils.maskPhoneNumber(obfuscatedAccountName);
        }
        return obfuscatedAccountName;
    }
    
    @Override
    public String toString() {
        // Needs a non-null autoLoginToken for the token's toString.
        return "Passport {account:" + accountName + ", " + autoLoginToken.toString() + ", at:" + refreshMillis + "}";
    }

    public static BDPlatformPassport newInstance(LoginUser user, long refreshMillis) {
        BDPlatformPassport passport = new BDPlatformPassport();
        passport.setAccountName(user.getAccountName());
        passport.setRefreshMillis(refreshMillis);
        passport.setAutoLoginToken(user.getAutoLoginToken());
        passport.setGuest(user.isGuest());
        passport.setLocalAccountName(user.getLocalAccountName());
        // The BDUSS is copied only for account type 0. For other types, baiduBDUSS stays null and
        // bdussPriority keeps its Long.MIN_VALUE default.
        if (user.getAutoLoginToken().getAccountType() == 0) {// 保存百度bduss
            String baiduBDUSS = user.getBduss();
            if (!TextUtils.isEmpty(baiduBDUSS)) {
                passport.setBaiduBDUSS(baiduBDUSS, Long.MAX_VALUE);// 百度token优先级最高
            } else {
                passport.setBaiduBDUSS(null, Long.MIN_VALUE);
            }
        }
        return passport;
    }
    
    public String getLocalAccountName() {
        return localAccountName;
    }
    
    public void setLocalAccountName(String localAccountName) {
        this.localAccountName = localAccountName;
    }
    
    public static BDPlatformPassport newInstance(JSONObject loginedAccount) {
        BDPlatformPassport passport = new BDPlatformPassport();
        // Missing keys fall back to defaults: an empty name, 0 refresh time, not a guest, and a
        // null local name.
        String accountName = loginedAccount.optString(ACCOUNT_NAME, "");
        passport.setAccountName(accountName);
        passport.setRefreshMillis(loginedAccount.optLong(MILLIS));
        passport.setGuest(loginedAccount.optBoolean(GUEST, false));
        passport.setLocalAccountName(loginedAccount.optString(LOCAL_ACCOUNT_NAME, null));
        String bdussStr = loginedAccount.optString(BDUSS, "");
        if (TextUtils.isEmpty(bdussStr)) {
            // An empty BDUSS gets the lowest priority. A stored one takes the record's refresh
            // time, so a sign_millis of 1000 gives a priority of 1000.
            passport.setBaiduBDUSS(bdussStr, Long.MIN_VALUE);            
        } else {
            passport.setBaiduBDUSS(bdussStr, passport.getRefreshMillis());
        }
        
        // The token is attached before its type is checked. If the check fails, null is returned
        // and the partly built passport is dropped.
        AutoLoginToken autoLoginToken = new AutoLoginToken();
        passport.setAutoLoginToken(autoLoginToken);
        autoLoginToken.setLoginSign(loginedAccount.optString(AUTOLOGIN_SIGN));
        autoLoginToken.setAccountId(loginedAccount.optString(UID));
        int loginType = loginedAccount.optInt(UID_TYPE, -1);
        // A missing type key gives -1 and returns null. So does an unlisted type such as 3.
        if (loginType == -1) {
            return null;
        }
        if (loginType == 0) {
            autoLoginToken.setAccountType(0);
        } else if (loginType == 1) {
            autoLoginToken.setAccountType(1);
        } else if (loginType == 2) {
            autoLoginToken.setAccountType(2);
        } else if (loginType == 4) {
            autoLoginToken.setAccountType(4);
        } else {
            return null;
        }
        
        return passport;
    }
    
    public static JSONObject toJSONObject(BDPlatformPassport passport) {
        JSONObject json = new JSONObject();
        try {
            // Null or empty string fields are written as empty strings, so these keys are always
            // present in the output.
            json.put(ACCOUNT_NAME, TextUtils.isEmpty(passport.accountName) ? "" : passport.accountName);
            json.put(MILLIS, passport.refreshMillis);
            json.put(UID, passport.autoLoginToken.getAccountId());
            json.put(AUTOLOGIN_SIGN, TextUtils.isEmpty(passport.autoLoginToken.getLoginSign()) ? "" : passport.autoLoginToken.getLoginSign());
            json.put(THIRD_PARTY, false);
            json.put(GUEST, passport.isGuest);
            json.put(LOCAL_ACCOUNT_NAME, TextUtils.isEmpty(passport.localAccountName) ? "" : passport.localAccountName);
            json.put(BDUSS, TextUtils.isEmpty(passport.baiduBDUSS) ? "" : passport.baiduBDUSS);
            // Types outside 0, 1, 2 and 4 return null, the same set newInstance(JSONObject)
            // accepts.
            int type = -1;
            if (passport.getAutoLoginToken().getAccountType() == 0) {
                type = 0;
            } else if (passport.getAutoLoginToken().getAccountType() == 1) {
                type = 1;
            } else if (passport.getAutoLoginToken().getAccountType() == 2) {
                type = 2;
            } else if (passport.getAutoLoginToken().getAccountType() == 4) {
                type = 4;
            } else {
                return null;
            }
            json.put(UID_TYPE, type);
            
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

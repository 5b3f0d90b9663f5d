/*
 * Holds the process-wide login state: the current LoginUser, the listeners and callback for the
 * game, and a BDPlatformPassportStore that persists passports and auto-login tokens.
 * updateNewLoginUser swaps in a new user and picks which broadcast to send by comparing the old
 * and new user. logout and logoutUser clear the user and send a logout broadcast, while
 * setLoginStateInvalid, init and destroy clear it without one. Every method that reads or writes
 * loginUser is synchronized on the single instance, so those accesses never interleave.
 */
package com.baidu.platformsdk.account;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.LoginStateInvalidListener;
import com.baidu.platformsdk.MessageListener;
import com.baidu.platformsdk.account.coder.AccessTokenCheckTask;
import com.baidu.platformsdk.account.coder.AutoLoginToken;
import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.action.ActionRequest;
import com.baidu.platformsdk.action.ActionRunner;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.protocol.ProtocolManager;
import com.baidu.platformsdk.protocol.DeviceInfoProvider;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class BDPlatformPassportContext {

    /**
     * The instance is built when this holder class is first initialised, which happens on the
     * first getInstance call; the JVM's class-initialisation rules make that creation happen once
     * even under concurrent calls.
     */
    private static class BDPlatformPassportContextHolder {
        static BDPlatformPassportContext instance = new BDPlatformPassportContext();
    }

    /**
     * Starts at the default and is refreshed only by getUIDPreferType; init passes whatever value
     * is held at that moment to the store, so the protocol's preference reaches the store only if
     * getUIDPreferType ran first.
     */
    private int uidPreferType = AccountActions.UID_PREFER_TYPE_DEFAULT;
    private BDPlatformPassportStore passportStore;
    /**
     * Null means logged out; isLogined, the token and ueda getters, and every broadcast decision
     * key off this field.
     */
    private LoginUser loginUser;
    /**
     * Held weakly, so this singleton does not keep the listener alive; once it is collected,
     * notifyLoginStateInvalid finds null and skips the call.
     */
    private WeakReference<LoginStateInvalidListener> refLoginStateInvalidListener;
    /**
     * setMessageListener ignores null, so once a listener is set it cannot be removed through that
     * setter.
     */
    private MessageListener mMessageListener;
    public static final String ACTION_LOGIN_BDUSS = "com.baidu.platformsdk.intent.share";
    /**
     * Derived by appending ".key" to the action, giving "com.baidu.platformsdk.intent.share.key".
     */
    public static final String ACTION_LOGIN_BDUSS_KEY = ACTION_LOGIN_BDUSS + ".key";

    // 切换帐号的callback监听
    private ICallback<Void> changeAccountCallback;

    public ICallback<Void> getChangeAccountCallback() {
        return changeAccountCallback;
    }

    public void setChangeAccountCallback(ICallback<Void> callback) {
        this.changeAccountCallback = callback;
    }

    /**
     * Forwards the result to the change-account callback when one is set and does nothing
     * otherwise; the callback is kept after the call.
     */
    public synchronized void onCallbackChangeAccount(int retCode,
            String retMsg, Void data) {
        Log.i("Changer", "changeAccountCallback=====" + (changeAccountCallback == null));

        if (changeAccountCallback == null) {
            return;
        }

        if (changeAccountCallback != null) {
            changeAccountCallback.onCallback(retCode, retMsg, data);
        }
    }

    /**
     * Only reaches the listener while a user is logged in; loginUser itself is left unchanged
     * here.
     */
    public synchronized void notifyLoginStateInvalid(Context context, String clientId) {
        Log.i("GameService", "notifyLoginStateInvalid  loginUser : " + (loginUser == null));
        if (loginUser != null) {
            Log.i("GameService", "LoginStateInvalid InvalidListener  : " + (refLoginStateInvalidListener == null));
            if (refLoginStateInvalidListener == null) {
                return;
            }
            LoginStateInvalidListener l = refLoginStateInvalidListener.get();
            Log.i("GameService", "LoginStateInvalid listener  : " + (l == null));
            if (l != null)
                l.onLoginStateInvalid(context, clientId);
        }
    }

    public static BDPlatformPassportContext getInstance() {
        return BDPlatformPassportContextHolder.instance;
    }

    /**
     * Private so that the holder's single instance is the only one; the store is created here but
     * only initialised in init.
     */
    private BDPlatformPassportContext() {
        passportStore = new BDPlatformPassportStore();
    }

    /**
     * Besides initialising the store, this drops any logged-in user through setLoginStateInvalid,
     * so no logout broadcast is sent.
     */
    public void init(Context context) {
        passportStore.init(context, uidPreferType);
        setLoginStateInvalid(context);
    }

    /**
     * Reads the preference from ProtocolContext and caches it in uidPreferType, the value init
     * later hands to the store.
     */
    public int getUIDPreferType(Context context) {
        uidPreferType = ProtocolContext.getInstance().getAccountPreferType(context);
        return uidPreferType;
    }

    public synchronized void logoutUser(Context ctx) {
        setLoginUserInvalid(ctx);
    }

    /**
     * Broadcasts only when a user was actually set, so repeated logouts send a single logout
     * broadcast.
     */
    private void setLoginUserInvalid(Context ctx) {
        if (loginUser != null) {
            loginUser = null;
            // 发送注销广播
            broadcastLogout(ctx);
        }
    }

    /**
     * Transitions are detected only when the old and new user share a uid. Example: old guest "42"
     * becomes a matching full member "42", giving the guest-to-full-member broadcast; old uid type
     * value 2 with a new value of 0 gives the convert broadcast; a different uid or no previous
     * user gives a plain login broadcast. newLoginUser must not be null, because it is
     * dereferenced after assignment.
     */
    public synchronized void updateNewLoginUser(Context ctx, LoginUser newLoginUser) {
        boolean convert2BaiduAccount = false;
        boolean guest2FullMember = false;
        if (loginUser != null && loginUser.getUid().equals(newLoginUser.getUid())) {
            // The guest check is tried first, so a guest whose uid type also turns to 0 gets only
            // the guest-to-full-member broadcast.
            if (loginUser.isGuest() && loginUser.matches(newLoginUser) && newLoginUser.isFullMember()) { // 游客转为正式账号
                guest2FullMember = true;
            } else if (loginUser.getUidType().getValue() != 0 && newLoginUser.getUidType().getValue() == 0) { // 转换为百度账号
                convert2BaiduAccount = true;
            }
        }
        // Replaced in every case, including when no transition was detected.
        loginUser = newLoginUser;

        // 发送登录广播
        if (guest2FullMember) {
            broadcastGuest2FullMember(ctx);
        } else if (convert2BaiduAccount) {
            broadcastConvert2BaiduAccount(ctx);
        } else {
            broadcastLogin(ctx);
        }

        // An extra broadcast goes out only for full members whose uid type value is 0 and whose
        // bduss is non-empty.
        if (loginUser.getUidType().getValue() == 0 && loginUser.isFullMember() && !TextUtils.isEmpty(loginUser.getBduss())) {
            broadcastBduss(ctx, loginUser.getBduss());
        }
    }

    /**
     * 保存登陆用户信息，并按保存结果设置自动登录
     */
    public void saveUserLoginRecord(Context ctx, LoginUser loginUser) {
        // The auto-login flag follows the save result, so a failed save turns auto-login off.
        boolean result = saveLoginUser(ctx, loginUser);
        setAutoLogin(ctx, result);
        AppUtils.saveLoginUidType(ctx, loginUser.getUidType().getValue());
    }

    /**
     * 保存登陆用户信息
     *
     * @return 是否保存成功
     */
    public boolean saveLoginUser(Context ctx, LoginUser loginUser) {
        // The record is stamped with the current time from DeviceInfoProvider.
        return passportStore.syncNewLoginUser(ctx, loginUser, DeviceInfoProvider.getCurrentTime());
    }

    /**
     * Uses the same action as broadcastLogin and differs by result_code -1003 instead of 0;
     * setPackage limits delivery to this app's own package.
     */
    private static void broadcastLogout(Context context) {
        Log.i("GameService", "broadcastLogout :");
        Intent intent = new Intent();
        intent.setAction("com.baidu.platformsdk.intent.login");
        intent.putExtra("result_code", -1003);
        intent.putExtra("result_desc", context.getString(ResourceHelper.getStringId(context, "bdp_passport_logut")));
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Tells the game that the user is logged in again (e.g. after a guest became a full member):
     * a login broadcast whose text is the string resource named resName.
     */
    public void notifyLoginAgain(Context ctx, String resName) {
        Intent intent = new Intent();
        intent.setAction("com.baidu.platformsdk.intent.login");
        intent.putExtra("result_code", 0);
        intent.putExtra("result_desc", ctx.getString(ResourceHelper.getStringId(ctx, resName)));
        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);
    }

    private static void broadcastBduss(Context context, String bduss) {
    }

    /**
     * Public and static, so code without the instance can announce a login; the description text
     * comes from the bdp_passport_login string resource.
     */
    public static void broadcastLogin(Context ctx) {
        Intent intent = new Intent();
        intent.setAction("com.baidu.platformsdk.intent.login");
        intent.putExtra("result_code", 0);
        intent.putExtra("result_desc", ctx.getString(ResourceHelper.getStringId(ctx, "bdp_passport_login")));
        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);
    }

    /**
     * Carries no extras, so receivers can only go by the action.
     */
    private static void broadcastGuest2FullMember(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.baidu.platformsdk.intent.guest2fullmember");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private static void broadcastConvert2BaiduAccount(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.baidu.platformsdk.intent.convert2baiduaccount");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * True while loginUser is set; it is cleared by logout, logoutUser, destroy, init and
     * setLoginStateInvalid.
     */
    public synchronized boolean isLogined() {
        return loginUser != null;
    }

    public synchronized LoginUser getLoginUser() {
        return loginUser;
    }

    /**
     * 销毁时清理协议状态并清除登录用户
     */
    public synchronized void destroy(Context ctx) {
        // Protocol resources are released and the listener detached. No logout broadcast is sent,
        // and the auto-login flag is left as it was.
        ProtocolManager.release(ctx);
        ProtocolContext.getInstance().setProtocolListener(null);
        if (loginUser != null) {
            loginUser = null;
        }
    }

    /**
     * Returns null while logged out.
     */
    public synchronized String getAccessToken() {
        if (loginUser == null) {
            return null;
        }
        return loginUser.getAccessToken();
    }

    public synchronized String getUeda() {
        if (loginUser == null) {
            return null;
        }
        return loginUser.getUeda();
    }

    /**
     * Does nothing while logged out, so the value is not kept for a later user.
     */
    public synchronized void setUeda(String ueda) {
        if (loginUser != null) {
            loginUser.setUeda(ueda);
        }
    }

    /**
     * 标记自动登录 token 失效
     */
    public void setAutoLoginTokenInvalid(Context ctx, AutoLoginToken autoLoginToken, long code) {
        // The code is passed through unchanged for the store to record.
        passportStore.syncAutoLoginTokenInvalid(ctx, autoLoginToken, code);
    }

    public void setBdussInvalid(Context ctx, AutoLoginToken autoLoginToken, long code) {
        passportStore.syncBdussInvalid(ctx, autoLoginToken, code);
    }

    /**
     * Auto-login is switched off first, even when nobody is logged in and false is returned. The
     * token is read before the user is cleared, because clearing it would lose the token.
     */
    public synchronized boolean logout(Context ctx) {
        setAutoLogin(ctx, false);
        if (loginUser == null) {
            return false;
        }
        logoutAccessToken(ctx, loginUser.getAccessToken());
        setLoginUserInvalid(ctx);
        return true;
    }

    /**
     * Static and touches only the flag in AppUtils; it leaves loginUser alone.
     */
    public static void setAutoLogin(Context ctx, boolean isAutoLogin) {
        AppUtils.setAutoLogin(ctx, isAutoLogin);
    }

    /**
     * Clears the login user; returns false if no user was logged in.
     */
    public synchronized boolean setLoginStateInvalid(Context ctx) {
        // Unlike logout, this sends no broadcast and leaves both the auto-login flag and the
        // access token alone.
        if (loginUser == null) {
            return false;
        }
        loginUser = null;
        return true;
    }

    /**
     * 失效 access token
     */
    private static void logoutAccessToken(Context ctx, String access_token) {
        // The request is built with null as its third argument and started without waiting, so
        // logout returns without looking at any result from it.
        AccessTokenCheckTask task = AccessTokenCheckTask.create(ctx, access_token);
        ActionRequest request = new ActionRequest<>(ctx, task, null);
        ActionRunner runner = new ActionRunner(ctx, request);
        runner.start();
    }

    public BDPlatformPassport getAutoLoginPassport(Context ctx) {
        return passportStore.loadAutoLoginPassport(ctx);
    }

    public BDPlatformPassport getGuestAutoLoginPassport(Context ctx) {
        return passportStore.loadGuestAutoLoginPassport(ctx);
    }

    /**
     * tokenType is passed to the store unchanged; the filtering it selects happens there.
     */
    public List<BDPlatformPassport> loadManualLoginPassport(Context ctx, int tokenType) {
        return passportStore.loadManualLoginPassport(ctx, tokenType);
    }

    public BDPlatformPassport getPassport(Context ctx, AutoLoginToken autoLoginToken) {
        return passportStore.getPassport(ctx, autoLoginToken);
    }

    public void deletePassport(Context ctx, AutoLoginToken autoLoginToken) {
        passportStore.deletePassport(ctx, autoLoginToken);
    }

    /**
     * Deletes by uid type and uid rather than by token, for callers that have no AutoLoginToken at
     * hand.
     */
    public void deletePassport(Context ctx, int uidType, String uid) {
        passportStore.deletePassport(ctx, uidType, uid);
    }

    public boolean existPassport(Context ctx, int uidType) {
        return passportStore.existPassport(ctx, uidType);
    }

    /**
     * A null argument clears the listener. Otherwise it is wrapped weakly, so the caller has to
     * keep its own strong reference or the listener may be collected.
     */
    public synchronized void setLoginStateInvalidListener(LoginStateInvalidListener l) {
        if (l == null) {
            refLoginStateInvalidListener = null;
        } else {
            refLoginStateInvalidListener = new WeakReference<LoginStateInvalidListener>(l);
        }
    }

    public synchronized void setMessageListener(MessageListener l) {
        if (l != null) {
            mMessageListener = l;
        }
    }

    /**
     * The message is dropped when no listener has been set.
     */
    public synchronized void messageCallback(int nCode, String msg) {
        if (mMessageListener != null) {
            mMessageListener.onMessageCallback(nCode, msg);
        }
    }

}

/*
 * Runs the waiting screen shown while a saved session or a cloud-game session is turned into a
 * login, and routes the result. exeAutoLogin sets the account and type labels, records analytics,
 * and sends a guest or regular auto-login request. exeCloudLogin starts a background thread that
 * polls a shared access token and then sends a cloud-game login. Both paths pass their result
 * through a LoginDelayHandler, which holds delivery until at least about one second after it was
 * created. The result then either finishes the activity, hands off to another flow, or opens the
 * manual login screen. The running request stays in action, and the polling flag lets onDestroy
 * stop both.
 */
package com.baidu.platformsdk.account;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.operationsdk.BDGameSDK;
import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.account.cloudGame.CloudGameInfo;
import com.baidu.platformsdk.account.coder.LoginContext;
import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.account.util.AccountForbiddenProcessor;
import com.baidu.platformsdk.account.util.ForbiddenCallback;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.action.Cancelable;
import com.baidu.platformsdk.action.PassportAction;
import com.baidu.platformsdk.analytics.BiRecorder;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.protocol.ProtocolConfig;
import com.baidu.platformsdk.utils.ActionStatistics;
import com.baidu.platformsdk.utils.LogUtils;
import com.baidu.platformsdk.utils.ToastUtils;

import java.util.Hashtable;

public class LoginAutoViewController extends ViewController{
    private Context mContext;
    private TextView txt_login_type, txt_account, txt_now_logining;
    private LinearLayout lin_account;

    /**
     * The request now running; it is kept so onDestroy can cancel it.
     */
    private Cancelable action;
    /**
     * Counts -1001 results on the cloud path in a row; any other result resets it to 0, and
     * reaching 2 abandons cloud login.
     */
    private int failCount;

    public LoginAutoViewController(ViewControllerManager manager) {
        super(manager);
    }

    @Override
    protected View onCreateView(Activity activity) {
        mContext = activity;
        View view = LayoutInflater.from(activity).inflate(ResourceHelper.getLayoutId(activity, "bdp_view_controller_account_login_auto"), null);

        lin_account = (LinearLayout) view.findViewById(ResourceHelper.getId(activity, "lin_account"));
        txt_login_type = (TextView) view.findViewById(ResourceHelper.getId(activity, "txt_login_type"));
        txt_account = (TextView) view.findViewById(ResourceHelper.getId(activity, "txt_account"));
        txt_now_logining = (TextView) view.findViewById(ResourceHelper.getId(activity, "txt_now_logining"));
        return view;
    }

    @Override
    protected void onInitView(Activity activity, View contentView) {

    }

    /**
     * Hides the account row and shows the plain loading text; it starts no request.
     */
    public void switchToNormalLoading() {
        lin_account.setVisibility(View.INVISIBLE);
        txt_now_logining.setText(ResourceHelper.getStringId(getContext(), "bdp_account_autologin_now_loading"));
    }

    private void switchToLoginLoading() {
        lin_account.setVisibility(View.VISIBLE);
        txt_now_logining.setText(ResourceHelper.getStringId(getContext(), "bdp_account_autologin_now_logining"));
    }

    /**
     * For a login run elsewhere: type 2 and type 1 choose their labels, and any other type leaves
     * the label text as it was. An empty account leaves the account row untouched.
     */
    public void switchToOldLoginLoading(int type, String account, Cancelable action) {
        if (!TextUtils.isEmpty(account)) {
            lin_account.setVisibility(View.VISIBLE);
            txt_account.setText(account);
        }

        if (2 == type) {
            txt_login_type.setText(ResourceHelper.getStringId(getContext(), "bdp_account_autologin_type_91"));
        } else if (1 == type) {
            txt_login_type.setText(ResourceHelper.getStringId(getContext(), "bdp_account_autologin_type_dk"));
        }
        txt_now_logining.setText(ResourceHelper.getStringId(getContext(), "bdp_account_autologin_now_logining"));
        // Stored so a later onDestroy cancels this caller's request as well.
        this.action = action;
    }

    /**
     * Reuses the account row for a title-only layout: the account text is set to GONE and the type
     * label carries the title.
     */
    private void switchToSSOLoginLoading() {
        int titleId = ResourceHelper.getStringId(getContext(), "bdp_sso_login_title");

        lin_account.setVisibility(View.VISIBLE);
        txt_login_type.setVisibility(View.VISIBLE);
        txt_login_type.setText(titleId);
        txt_account.setVisibility(View.GONE);
        txt_now_logining.setText(ResourceHelper.getStringId(getContext(), "bdp_sso_login_loading"));
    }

    public void exeAutoLogin(final BDPlatformPassport passport) {
        Hashtable<String, String> properties = new Hashtable<>();
        properties.put("actionname", "autologin");
        BiRecorder.record("sdkvdetail", properties);
        ActionStatistics.getInstance(getActivity()).onAction("autologin");
        // The handler is created before the request is sent, so its one-second clock starts at
        // send time. Both request callbacks below feed it through onLoginDone.
        LoginDelayHandler handler = new LoginDelayHandler() {

            @Override
            protected void onTimeUp(final int resultCode, final String resultDesc, final Object resultData) {
                if (resultCode == 0) {
                    Hashtable<String, String> properties = new Hashtable<>();
                    properties.put("actionname", "autologin_success");
                    BiRecorder.record("sdkvdetail", properties);
                    ActionStatistics.getInstance(getActivity()).onAction("autologin_success");
                    // Records per-type analytics only. Type 2 goes only to ActionStatistics and
                    // not to BiRecorder.
                    switch (passport.getAutoLoginToken().getAccountType()) {
                        case 0:
                            Hashtable<String, String> properties2 = new Hashtable<>();
                            properties2.put("actionname", "autologin_baidu_success");
                            BiRecorder.record("sdkvdetail", properties2);
                            ActionStatistics.getInstance(getActivity()).onAction("autologin_baidu_success");//BAIDU
                            break;
                        case 1:
                            Hashtable<String, String> properties3 = new Hashtable<>();
                            properties3.put("actionname", "autologin_bridetra_success");
                            BiRecorder.record("sdkvdetail", properties3);
                            ActionStatistics.getInstance(getActivity()).onAction("autologin_bridetra_success");//BRIDETRA
                            break;
                        case 2:
                            ActionStatistics.getInstance(getActivity()).onAction("autologin_91_success");//NINETYONE
                            break;
                        default:
                            Hashtable<String, String> properties4 = new Hashtable<>();
                            properties4.put("actionname", "autologin_variety_success");
                            BiRecorder.record("sdkvdetail", properties4);
                            ActionStatistics.getInstance(getActivity()).onAction("autologin_variety_success");//variety
                            break;
                    }
                    if (passport.isGuest()) {
                        Hashtable<String, String> properties5 = new Hashtable<>();
                        properties5.put("actionname", "autologin_guest_success");
                        BiRecorder.record("sdkvdetail", properties5);
                        ActionStatistics.getInstance(getActivity()).onAction("autologin_guest_success");//guest
                    }

                    // Type 0 finishes the activity with the success code. Any other type hands
                    // resultData to the conversion flow instead, so a success here must carry a
                    // LoginUser for the cast to hold.
                    if (passport.getAutoLoginToken().getAccountType() == 0) {
                        setFinishActivityCallbackResult(resultCode, resultDesc, null);
                    } else {
                        NotBaiduAccountConvert2BaiduFlow flow = new NotBaiduAccountConvert2BaiduFlow(getViewControllerManager(), (LoginUser)resultData);
                        flow.convert2Baidu();
                    }
                } else if(resultCode == 36100 && resultData instanceof LoginContext) {
                    UserUpgradeFlow flow = new UserUpgradeFlow(getViewControllerManager(), (LoginContext)resultData);
                    flow.tipBaiduLogin();
                }else if(resultCode == 95){
                    // AccountForbiddenProcessor handles resultDesc first; the manual login screen
                    // opens only from its callback.
                    AccountForbiddenProcessor.process(getActivity(), resultDesc, new ForbiddenCallback() {

                        @Override
                        public void onCallback() {
                            showNextManualLoginView();
                        }
                    });
                }else {
                    showNextManualLoginView();//在任何失败的情况下出现手动登录界面
                    // An empty description falls back to the generic auto-login failure string.
                    if (TextUtils.isEmpty(resultDesc)) {
                        ToastUtils.showToast(LoginAutoViewController.this.getContext(), ResourceHelper.getStringId(getContext(), "bdp_account_autologin_fail"));
                    } else {
                        ToastUtils.showToast(getContext(), resultDesc);
                    }

                }

            }
        };
        switchToLoginLoading();
        if (passport.isGuest()) {
            txt_account.setText(passport.getObfuscatedAccountName());
        } else {
            txt_account.setText(passport.getObfuscatedAccountName());
        }

        // Stays 0 for a type outside 0–2, so the check below leaves the label's existing text.
        // Being a guest overrides whatever type was chosen.
        int stringIdForType = 0;

        switch (passport.getAutoLoginToken().getAccountType()) {
            case 0:
                stringIdForType = ResourceHelper.getStringId(getContext(), "bdp_account_autologin_type_baidu");
                Hashtable<String, String> properties2 = new Hashtable<>();
                properties2.put("actionname", "autologin_baidu");
                BiRecorder.record("sdkvdetail", properties2);
                ActionStatistics.getInstance(getActivity()).onAction("autologin_baidu");//BAIDU
                break;
            case 2:
                stringIdForType = ResourceHelper.getStringId(getContext(), "bdp_account_autologin_type_91");
                ActionStatistics.getInstance(getActivity()).onAction("autologin_91");
                break;
            case 1:
                stringIdForType = ResourceHelper.getStringId(getContext(), "bdp_account_autologin_type_dk");
                Hashtable<String, String> properties3 = new Hashtable<>();
                properties3.put("actionname", "autologin_bridetra");
                BiRecorder.record("sdkvdetail", properties3);
                ActionStatistics.getInstance(getActivity()).onAction("autologin_bridetra");
                break;
            default:
                Hashtable<String, String> properties4 = new Hashtable<>();
                properties4.put("actionname", "autologin_variety");
                BiRecorder.record("sdkvdetail", properties4);
                ActionStatistics.getInstance(getActivity()).onAction("autologin_variety");//variety
                break;
        }
        if (passport.isGuest()) {
            stringIdForType = ResourceHelper.getStringId(getContext(), "bdp_account_autologin_type_guest");
            Hashtable<String, String> properties5 = new Hashtable<>();
            properties5.put("actionname", "autologin_guest");
            BiRecorder.record("sdkvdetail", properties5);
            ActionStatistics.getInstance(getActivity()).onAction("autologin_guest");//guest
        }

        if (stringIdForType != 0) {
            txt_login_type.setText(stringIdForType);
        }

        // Guest and regular sessions use different request methods but the same token and handler.
        // The returned Cancelable replaces action so that onDestroy can cancel it.
        if (passport.isGuest()) {
            action = AccountActions.guestAutoLogin(getContext(), null, passport.getAutoLoginToken(), new ICallback<Object>() {

                @Override
                public void onCallback(int resultCode, String resultDesc, Object resultData) {
                    handler.onLoginDone(resultCode, resultDesc, resultData);
                }
            });
        } else {
            action = AccountActions.autoLogin(getContext(), null, passport.getAutoLoginToken(), new ICallback<Object>() {

                @Override
                public void onCallback(int resultCode, String resultDesc, Object resultData) {
                    handler.onLoginDone(resultCode, resultDesc, resultData);
                }
            });
        }

    }

    private void showNextManualLoginView() {
        // execute is where the screen switch happens, while onPreActionFail only toasts the
        // message it is given.
        PassportAction passportAction = new PassportAction(mContext) {

            @Override
            protected void onPreActionFail(Context context, int errorCode, String message) {
                ToastUtils.showToast(context, message);
            }

            @Override
            protected void execute(Context context) {
                showManualLoginView();
            }
        };
        AccountActions.runAction(mContext, passportAction);
    }

    private void showManualLoginView() {
        TagRecorder.onTag(getActivity(), TagIds.getTag(2));
        showNextWithoutStackFromController(new LoginBaiduViewNewControllerFt(getViewControllerManager()), null);
    }

    // Delivers the login result no earlier than one second after creation
    private class LoginDelayHandler {

        /**
         * elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so the
         * delay is not skewed by clock adjustments.
         */
        private long timestamp;

        public LoginDelayHandler() {
            timestamp = SystemClock.elapsedRealtime();
        }

        /**
         * Empty hook; each use overrides it with that path's result handling.
         */
        protected void onTimeUp(final int resultCode, final String desc, final Object data) {

        }

        public void onLoginDone(final int resultCode, final String desc, final Object data) {
            // Example: a result 300 ms after creation gives delay 700 and is posted 700 ms later.
            // A result after 1500 ms gives -500, and onTimeUp then runs at once on the calling
            // thread. The posted case uses new Handler(), so the calling thread needs a Looper.
            final long deltaTime = SystemClock.elapsedRealtime() - timestamp;
            final long delay = 1000 - deltaTime;
            if (delay > 0) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        onTimeUp(resultCode, desc, data);
                    }

                }, delay);
            } else {
                onTimeUp(resultCode, desc, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels whichever request action holds, whether from auto-login, cloud login or
        // switchToOldLoginLoading.
        cancelPendingRequest();
        // With polling false, the cloud thread leaves its loop at its next check.
        polling = false;
    }

    private void cancelPendingRequest() {
        if (action != null) {
            action.cancel();
            action = null;
        }
    }

    /**
     * Result handler for the cloud path. It is assigned before the first poll thread starts, and
     * that thread's UI callbacks read it.
     */
    private LoginDelayHandler delayHandler;

    public void exeCloudLogin() {
        // Polling starts before the cloud_login event is recorded, and the event is recorded
        // whatever the outcome.
        switchToLoginLoading();
        getCloudGameUserInfo();
        Hashtable<String, String> properties2 = new Hashtable<>();
        properties2.put("actionname", "cloud_login");
        BiRecorder.record("sdkvdetail", properties2);
        ActionStatistics.getInstance(getActivity()).onAction("cloud_login");
    }

    /**
     * The current poll thread; each poll compares it with itself to decide whether to keep
     * running.
     */
    private Thread mThread;
    /**
     * Shared with the poll thread: it is set false by a timeout, by a found token, or by
     * onDestroy.
     */
    private boolean polling = true;
    /**
     * Grows by 3000 per poll pass, and the pass that finds it at 6000 or more reports a timeout.
     */
    private int mTimer = 0;
    private String mAccessToken;

    private void getCloudGameUserInfo() {
        delayHandler = new LoginDelayHandler() {

            @Override
            protected void onTimeUp(final int resultCode, final String desc, final Object data) {
                if (resultCode == 0) {
                    // Success clears the failure count and finishes the activity with the success
                    // code.
                    failCount = 0;
                    setFinishActivityCallbackResult(resultCode, desc, null);
                } else if (resultCode == -1001) {
                    failCount++;
                    if (failCount >= 2) {
                        ProtocolConfig.setCloudGameMode(false);
                        showNextManualLoginView();
                        failCount = 0;
                        return;
                    }

                    boolean request = BDGameSDK.getInstance(mContext).requestAuth();
                    if (!request) {
                        ProtocolConfig.setCloudGameMode(false);
                        showNextManualLoginView();
                        failCount = 0;
                        return;
                    }

                    // Both must be reset before the new thread starts, because the previous poll
                    // ended with polling false and mTimer at 6000 or more; without the reset the
                    // new loop would exit at once.
                    polling = true;
                    mTimer = 0;
                    mThread = new Thread(new CloudRunnable());
                    mThread.start();
                    LogUtils.log("BaiduPlatformSDK", "cloud game :" + getContext().getString(ResourceHelper.getStringId(getContext(), "bdp_get_userinfo_fail")));

                } else {
                    // Any other code resets the count, toasts the description (or the generic
                    // failure string), and finishes with the failure code.
                    failCount = 0;
                    if (TextUtils.isEmpty(desc)) {
                        ToastUtils.showToast(LoginAutoViewController.this.getContext(), ResourceHelper.getStringId(getContext(), "bdp_get_userinfo_fail"));
                    } else {
                        ToastUtils.showToast(getContext(), desc);
                    }

                    LogUtils.log("BaiduPlatformSDK", "cloud game :" + getContext().getString(ResourceHelper.getStringId(getContext(), "bdp_get_userinfo_fail")));
                    setFinishActivityCallbackResult(resultCode, desc, null);
                }
            }
        };
        // First poll, started right after delayHandler is set.
        mThread = new Thread(new CloudRunnable());
        mThread.start();
    }

    // Polls for the cloud game access token and logs in once it is available
    private class CloudRunnable implements Runnable {

        @Override
        public void run() {
            // A poll ends once a newer poll has replaced it in mThread, so a retry started while
            // this thread sleeps does not leave two polls running.
            while (polling && mThread == Thread.currentThread()) {
                // Trace: mTimer goes 0, 3000, 6000 with a 2 s sleep between passes. The token is
                // checked on the first two passes, and the third pass, about 4 s after start,
                // reports -1001 to delayHandler on the UI thread.
                if (mTimer >= 6000) {
                    polling = false;
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (null != delayHandler) {
                                delayHandler.onLoginDone(-1001, getContext().getString(ResourceHelper.getStringId(getContext(), "bdp_get_userinfo_fail")), null);
                            }
                            Hashtable<String, String> properties = new Hashtable<>();
                            properties.put("actionname", "cloud_login_failed");
                            BiRecorder.record("sdkvdetail", properties);
                            ActionStatistics.getInstance(getActivity()).onAction("cloud_login_failed");
                        }
                    });

                } else {
                    // Read from static shared state on every pass; an empty value just waits for
                    // the next pass.
                    mAccessToken = CloudGameInfo.accessToken;
                    if (!TextUtils.isEmpty(mAccessToken)) {
                        // polling is cleared before the request, so this thread leaves after the
                        // current pass. The result is moved to the UI thread before it reaches
                        // delayHandler.
                        polling = false;
                        action = AccountActions.cloudGameLogin(getContext(), mAccessToken, new ICallback<Object>() {

                            @Override
                            public void onCallback(final int resultCode, final String resultDesc, final Object resultData) {
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (null != delayHandler) {
                                            delayHandler.onLoginDone(resultCode, resultDesc, resultData);
                                        }
                                    }
                                });
                            }
                        });

                        // These success events are recorded when the request is sent, before its
                        // result is known.
                        Hashtable<String, String> properties = new Hashtable<>();
                        properties.put("actionname", "cloud_login_success");
                        BiRecorder.record("sdkvdetail", properties);
                        Hashtable<String, String> properties2 = new Hashtable<>();
                        properties2.put("actionname", "login_success");
                        BiRecorder.record("sdkvdetail", properties2);
                        ActionStatistics.getInstance(getActivity()).onAction("cloud_login_success");
                        ActionStatistics.getInstance(getActivity()).onAction("login_success");

                    }
                    // Logs only whether the token is present, never its value.
                    LogUtils.log("BaiduPlatformSDK", "cloud game accesstoken:" + (TextUtils.isEmpty(CloudGameInfo.accessToken) ? "empty" : "received"));
                }
                // This also runs on the pass that times out or finds the token; the loop then ends
                // because polling is false.
                mTimer += 3000;

                try {
                    // Two-second wait between passes. An interrupt only cuts this sleep short, and
                    // the loop then rechecks its condition.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}

/*
 * Upgrades a legacy account of type 1 or 2 by binding it to a Baidu passport account, then reports
 * a successful login back to the view controller manager. The user either logs in, which hands
 * over a bduss, or takes the one-key path, which fast-registers through the Sapi account service
 * and reads the bduss from the new session. The bduss field is the state shared between these
 * steps: the login listener or fastReg sets it and bindBaiduAccount reads it. tip91UserToUpgrade
 * or tipDKUserToUpgrade must run first, because later steps show and hide the loading state on the
 * userUpgradeViewController they create.
 */
package com.baidu.platformsdk.account;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.account.coder.LoginContext;
import com.baidu.platformsdk.action.PassportAction;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.utils.LogUtils;
import com.baidu.platformsdk.utils.NetworkUtils;
import com.baidu.platformsdk.utils.ToastUtils;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.callback.SapiCallback;
import com.baidu.sapi2.result.FastRegResult;

public class UserUpgradeFlow {
    /**
     * Login-type codes; the same values 1 and 2 pick the DK and 91 login screens in
     * jumpToLoginPage.
     */
    private static final int USER_TYPE_91 = 2;
    private static final int USER_TYPE_DK = 1;

    private ViewControllerManager manager;
    private UserUpgradeViewController userUpgradeViewController;
    /**
     * Null until a login callback or a successful fastReg fills it; oneKeyUpgrade uses its
     * emptiness to choose between fast registration and binding right away.
     */
    private String bduss;
    private LoginContext loginContext;

    public UserUpgradeFlow(ViewControllerManager manager, LoginContext loginContext) {
        this.manager = manager;
        this.loginContext = loginContext;
        this.bduss = null;
    }

    /**
     * Shows a prompt to log in with Baidu, using the login guide's title and body or empty strings
     * when there is no guide; OK replaces it with a login page and asks that page to drop its
     * header.
     */
    public void tipBaiduLogin() {
        String title = "";
        String message = "";
        if (loginContext != null && loginContext.getLoginGuide() != null) {
            title = loginContext.getLoginGuide().getTitle();
            message = loginContext.getLoginGuide().getBody();
        }
        TipBaiduLoginViewController vc = new TipBaiduLoginViewController(manager, title, message);
        vc.setOnOkClickListener(new TipBaiduLoginViewController.OnOkClickListener() {
            @Override
            public void onClick() {
                // Jump to pass login page
                jumpToLoginPage(true);
            }
        });
        manager.showNextWithoutStack(vc, null);
    }

    /**
     * Records the prompt tag, then shows the upgrade screen; a login there binds as type 2, and
     * the fast-upgrade button starts oneKeyUpgrade as type 2.
     */
    public void tip91UserToUpgrade() {
        // tag event
        TagRecorder.onTag(manager.getActivity(), TagIds.getTag(12));

        userUpgradeViewController = new UserUpgradeViewController(manager);
        userUpgradeViewController.setOnUserUpgradeActionListener(new UserUpgradeViewController.OnUserUpgradeActionListener() {
            @Override
            public void onLoggedIn(String bduss) {
                UserUpgradeFlow.this.bduss = bduss;
                bindBaiduAccount(USER_TYPE_91);
            }

            @Override
            public void onFastUpgrade() {
                oneKeyUpgrade(USER_TYPE_91);
            }
        });
        manager.showNext(userUpgradeViewController, null);
    }

    /**
     * Same as tip91UserToUpgrade, except both listener paths use type 1.
     */
    public void tipDKUserToUpgrade() {
        // tag event
        TagRecorder.onTag(manager.getActivity(), TagIds.getTag(12));

        userUpgradeViewController = new UserUpgradeViewController(manager);
        userUpgradeViewController.setOnUserUpgradeActionListener(new UserUpgradeViewController.OnUserUpgradeActionListener() {
            @Override
            public void onLoggedIn(String bduss) {
                UserUpgradeFlow.this.bduss = bduss;
                bindBaiduAccount(USER_TYPE_DK);
            }

            @Override
            public void onFastUpgrade() {
                oneKeyUpgrade(USER_TYPE_DK);
            }
        });
        manager.showNext(userUpgradeViewController, null);
    }

    /**
     * Shown only when binding returns a login guide; the flow finishes only after the user presses
     * OK.
     */
    private void tipUpgradeSuccess(String title, String message) {
        TipUpgradeDoneViewController vc = new TipUpgradeDoneViewController(manager, title, message);
        vc.setOnOkClickListener(new TipUpgradeDoneViewController.OnOkClickListener() {
            @Override
            public void onClick() {
                notifyLoginSuccess();
            }
        });
        manager.showNextWithoutStack(vc, null);
    }

    /**
     * Picks the login screen from the last login type: 1 gives the DK screen, 2 the 91 screen, and
     * any other value the Baidu screen with an empty bundle.
     */
    private void jumpToLoginPage(boolean removeHead) {
        ViewController vc;
        Bundle bundle = new Bundle();

        switch (AccountActions.getLastLoginType(manager.getActivity())) {
            case 1:
                vc = new LoginDKViewController(manager);
                if (removeHead) {
                    // Index 0 is only set for the two legacy screens, and only when removeHead is
                    // true.
                    bundle.putInt("bundle_key_index", 0);
                }
                break;
            case 2:
                vc = new Login91ViewController(manager);
                if (removeHead) {
                    bundle.putInt("bundle_key_index", 0);
                }
                break;
            default:
                vc = new LoginBaiduViewNewControllerFt(manager);
                break;
        }
        manager.showNextWithoutStack(vc, bundle);
    }

    /**
     * Takes one of three paths, e.g. bduss null with SMS available starts fast registration, bduss
     * "abc" binds at once with no registration, and bduss null without SMS only shows a toast.
     */
    private void oneKeyUpgrade(final int loginType) {
        // tag event
        TagRecorder.onTag(manager.getActivity(), TagIds.getTag(13));

        if (TextUtils.isEmpty(bduss) && NetworkUtils.canSendSms(manager.getActivity())) {
            userUpgradeViewController.loadStatusShow(
                    ResourceHelper.getStringId(manager.getActivity(), "bdp_dialog_loading_upgrading"));

            // onPreActionFail hides the loading state because execute, and so fastReg with its own
            // onFinish hide, never runs in that case.
            PassportAction action = new PassportAction(manager.getActivity()) {
                @Override
                protected void onPreActionFail(Context context, int errCode, String errMsg) {
                    ToastUtils.showToast(context, errMsg);
                    userUpgradeViewController.loadStatusHide();
                }

                @Override
                protected void execute(Context context) {
                    fastReg(loginType);
                }

            };
            AccountActions.runAction(manager.getActivity(), action);
        } else if(!TextUtils.isEmpty(bduss)){
            // Binding here keeps the existing bduss, so a user who already logged in does not
            // register a second account.
            bindBaiduAccount(loginType);
            LogUtils.logWithClass(getClass(), "bduss is not null.");
        }
        else {
            LogUtils.logWithClass(getClass(), "can't send sms.");
            ToastUtils.showToast(manager.getActivity(), ResourceHelper.getStringId(manager.getActivity(), "bdp_account_upgrade_fast_can_not_send_sms"));
        }
    }

    /**
     * Asks the Sapi account service to fast-register; onFinish hides the loading state after both
     * success and failure.
     */
    private void fastReg(final int loginType) {
        SapiAccountManager.getInstance().getAccountService().fastReg(new SapiCallback<FastRegResult>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(FastRegResult fastRegResult) {
                LogUtils.log("BaiduPlatformSDK", "pass fastReg success");
                // tag event
                TagRecorder.onTag(manager.getActivity(), TagIds.getTag(99));

                // The bduss comes from the current session, not from fastRegResult; with no
                // session the user sees a registration error and no bind is attempted.
                SapiAccount account = SapiAccountManager.getInstance().getSession();
                if (account != null) {
                    bduss = account.bduss;
                    bindBaiduAccount(loginType);
                } else {
                    ToastUtils.showToast(manager.getActivity(), ResourceHelper.getStringId(manager.getActivity(), "bdp_error_fail_register"));
                }
            }

            @Override
            public void onFailure(FastRegResult result) {
                LogUtils.log("BaiduPlatformSDK", "pass fastReg fail");
                // A null result skips the toast, but the failure tag is still recorded.
                if (result != null) {
                    ToastUtils.showToast(manager.getActivity(), result.getResultMsg());
                }
                // tag event
                TagRecorder.onTag(manager.getActivity(), TagIds.getTag(45));
            }

            @Override
            public void onFinish() {
                userUpgradeViewController.loadStatusHide();
            }
        });
    }

    /**
     * Binds the legacy account in loginContext to the current bduss and handles the outcome in one
     * callback.
     */
    private void bindBaiduAccount(final int loginType) {
        ICallback callback = new ICallback<Object>() {
            @Override
            public void onCallback(int resultCode, String result, Object data) {

                // Success needs both code 0 and LoginContext data; code 0 with other data counts
                // as a failure and shows result as a toast.
                if (resultCode == 0 && data instanceof LoginContext) {
                    LoginContext context = (LoginContext) data;

                    // tag event
                    TagRecorder.onTag(manager.getActivity(), TagIds.getTag(14));

                    // Without a login guide the flow finishes at once; with one the user first
                    // sees the success tip.
                    if (context.getLoginGuide() == null) {
                        notifyLoginSuccess();
                    } else {
                        tipUpgradeSuccess(context.getLoginGuide().getTitle(), context.getLoginGuide().getBody());
                    }
                } else {
                    // tag event
                    if (resultCode >= 1000) {
                        TagRecorder.onTag(manager.getActivity(), TagIds.getTag(15));
                    }

                    ToastUtils.showToast(manager.getActivity(), result);
                }

                // Runs on both branches, so the loading state is cleared whatever the bind result.
                userUpgradeViewController.loadStatusHide();
            }
        };
        // Every type other than 2 goes to the DK bind, including values other than 1.
        if (loginType == USER_TYPE_91) {
            AccountActions.bind91Account(manager.getActivity(), loginContext, bduss, callback);
        } else {
            AccountActions.bindDKAccount(manager.getActivity(), loginContext, bduss, callback);
        }
    }

    /**
     * Hands result code 0 and the localized passport-login string to the manager as the result for
     * when the activity finishes, with null data.
     */
    private void notifyLoginSuccess() {
        Context context = manager.getActivity();
        manager.setFinishActivityCallbackResult(0,
                context.getString(ResourceHelper.getStringId(context, "bdp_passport_login")), null);
    }
}

/*
 * Runs SMS phone registration and login across a chain of screens. smsLogin builds the SMS screen
 * and shows it once a PassportAction passes its pre-checks. That screen's listener sends code
 * requests to getVerifycode and registration to doReg; if the number is already registered,
 * jumpToValidView switches to a screen that logs in with an SMS dynamic password, with a captcha
 * when asked for, through getValidVerifycode and doValid. Both paths end in doBaiduLogin, which
 * logs in to the platform with the session's bduss; on success setPassword offers a password
 * screen, and submitting or skipping calls finishWithSuccess. The controller fields are shared by
 * the callbacks, and doBaiduLogin uses smsViewController on both paths, so smsLogin must run
 * first.
 */
package com.baidu.platformsdk.account;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.account.util.AccountForbiddenProcessor;
import com.baidu.platformsdk.account.util.ForbiddenCallback;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.action.PassportAction;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.utils.LogUtils;
import com.baidu.platformsdk.utils.ToastUtils;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.callback.DynamicPwdLoginCallback;
import com.baidu.sapi2.callback.GetDynamicPwdCallback;
import com.baidu.sapi2.callback.GetRegCodeCallback;
import com.baidu.sapi2.callback.SapiCallback;
import com.baidu.sapi2.dto.PhoneRegDTO;
import com.baidu.sapi2.result.DynamicPwdLoginResult;
import com.baidu.sapi2.result.GetDynamicPwdResult;
import com.baidu.sapi2.result.GetRegCodeResult;
import com.baidu.sapi2.result.PhoneRegResult;

public class DownlinkSmsFlow {

    /**
     * Every screen in the flow is shown through this manager with showNextWithoutStack, and its
     * activity supplies the context for toasts and string lookups.
     */
    private ViewControllerManager manager;

    /**
     * Set in smsLogin and never cleared; doBaiduLogin uses it for the loading status and context
     * even when the login came from the validation screen.
     */
    private DownlinkSmsViewController smsViewController;

    /**
     * Created only in jumpToValidView, after getRegCode reports the number as registered;
     * getValidVerifycode and doValid dereference it, so they only work after that jump.
     */
    private RegisterBaiduByPhoneViewController smsValidViewController;

    /**
     * Created in setPassword; its own listener reads it to get the typed password and to show or
     * hide the loading status.
     */
    private DownlinkSmsSetPassViewController setPassViewController;

    public DownlinkSmsFlow(ViewControllerManager manager) {
        this.manager = manager;
    }

    /**
     * The controller is built before the action because the action needs its context; the screen
     * is shown only from execute, while a failed pre-check only toasts the message and hides the
     * loading status.
     */
    public void smsLogin() {

        smsViewController = new DownlinkSmsViewController(manager,
                new DownlinkSmsViewController.ActionListener() {

                    @Override
                    public void actionVerifycode(String phoneNumber) {
                        getVerifycode(phoneNumber);
                    }

                    @Override
                    public void actionReg(String phoneNumber, String verifycode) {
                        doReg(phoneNumber, verifycode);
                    }

                    @Override
                    public void actionClose() {
                        jumpToLoginView();
                    }
                });

        PassportAction action = new PassportAction(smsViewController.getContext()) {

            @Override
            protected void onPreActionFail(Context context, int resultCode, String message) {
                ToastUtils.showToast(context, message);
                smsViewController.loadStatusHide();
            }

            @Override
            protected void execute(Context context) {
                manager.showNextWithoutStack(smsViewController, null);
            }
        };

        AccountActions.runAction(smsViewController.getContext(), action);
    }

    /**
     * Requests a registration code for the number. The countdown starts in onStart and stops on
     * failure; a number that is already registered sends the user to the validation screen for the
     * same number.
     */
    private void getVerifycode(final String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            // 未输入手机号
            ToastUtils.showToast(manager.getActivity(), ResourceHelper.getStringId(manager.getActivity(), "bdp_error_empty_phone_no"));
            return;
        }

        SapiAccountManager.getInstance().getAccountService().getRegCode(new GetRegCodeCallback() {

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(GetRegCodeResult result) {
                ToastUtils.showToast(manager.getActivity(),
                        ResourceHelper.getStringId(manager.getActivity(), "bdp_account_phonereg_sent_verifycode"));
            }

            @Override
            public void onStart() {
                smsViewController.startCountdown();
            }

            @Override
            public void onFailure(GetRegCodeResult result) {
                LogUtils.logDebug("BaiduPlatformSDK", "pass send verifycode failed. result: " + result.getResultCode() + ", "
                        + result.getResultMsg());

                ToastUtils.showToast(manager.getActivity(), result.getResultMsg());
                smsViewController.stopCountdown();
            }

            @Override
            public void onPhoneNumberExist(GetRegCodeResult result) {
                // 此手机号已注册
                ToastUtils.showToast(manager.getActivity(),
                        ResourceHelper.getStringId(manager.getActivity(), "bdp_account_phonereg_phone_exist_toast"));

                // 跳转到登录过渡页
                jumpToValidView(phoneNumber);
            }
        }, phoneNumber);

    }

    /**
     * Registers a new account from the phone number and SMS code, rejecting an empty number or
     * code with a toast before any request is made.
     */
    private void doReg(final String phoneNumber, String verifycode) {

        if (TextUtils.isEmpty(phoneNumber)) {
            // 未输入手机号
            ToastUtils.showToast(manager.getActivity(), ResourceHelper.getStringId(manager.getActivity(), "bdp_error_empty_phone_no"));
            return;
        }

        if (TextUtils.isEmpty(verifycode)) {
            // 未输入验证码
            ToastUtils.showToast(manager.getActivity(), ResourceHelper.getStringId(manager.getActivity(), "bdp_error_empty_verifycode"));
            return;
        }

        PhoneRegDTO phoneRegDTO = new PhoneRegDTO();
        // noPwd makes the account with no password, which is why a successful login later leads to
        // setPassword.
        phoneRegDTO.noPwd = true;
        phoneRegDTO.phoneNumber = phoneNumber;
        phoneRegDTO.regCode = verifycode;
        SapiCallback callback = new SapiCallback<PhoneRegResult>() {

            @Override
            public void onFinish() {
                // Hides the loading status shown in onStart, after success or failure alike.
                smsViewController.loadStatusHide();
            }

            @Override
            public void onSuccess(PhoneRegResult result) {

                // 登录成功
                LogUtils.log("BaiduPlatformSDK", "pass login success");
                TagRecorder.onTag(manager.getActivity(), TagIds.getTag(78));

                // 百度帐号登录
                doBaiduLogin(phoneNumber);
            }

            @Override
            public void onStart() {
                smsViewController.loadStatusShow(ResourceHelper.getStringId(smsViewController.getContext(),
                        "bdp_dialog_loading_account_create"));
            }

            @Override
            public void onFailure(PhoneRegResult result) {
                LogUtils.logDebug("BaiduPlatformSDK", "pass phone reg failed. result: " + result.getResultCode() + ", "
                        + result.getResultMsg());

                ToastUtils.showToast(smsViewController.getContext(), result.getResultMsg());
            }
        };

        // 创建百度帐号
        SapiAccountManager.getInstance().getAccountService().phoneReg(callback, phoneRegDTO);
    }

    /**
     * Requests a dynamic login password for an already registered number; captcha carries what the
     * user typed once a captcha has been required, and may be empty on the first request.
     */
    private void getValidVerifycode(final String phoneNumber, String captcha) {

        if (TextUtils.isEmpty(phoneNumber)) {
            // 未输入手机号
            ToastUtils.showToast(manager.getActivity(), ResourceHelper.getStringId(manager.getActivity(), "bdp_error_empty_phone_no"));
            return;
        }

        SapiAccountManager.getInstance().getAccountService().getDynamicPwd(new GetDynamicPwdCallback() {

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(GetDynamicPwdResult result) {
                ToastUtils.showToast(manager.getActivity(),
                        ResourceHelper.getStringId(manager.getActivity(), "bdp_account_phonereg_sent_verifycode"));

                // A successful send hides the captcha field, so the next request goes out without
                // one.
                smsValidViewController.hideCaptcha();
            }

            @Override
            public void onStart() {
                smsValidViewController.startCountdown();
            }

            @Override
            public void onFailure(GetDynamicPwdResult result) {

                // 结果码为6时，需要弹出验证码
                if (result != null && result.getResultCode() == 6) {
                    smsValidViewController.requireCaptcha();
                }

                if (result != null) {
                    LogUtils.logDebug("BaiduPlatformSDK", "pass send valid verifycode failed. result: "
                            + result.getResultCode() + ", " + result.getResultMsg());

                    ToastUtils.showToast(smsValidViewController.getContext(), result.getResultMsg());
                }

                smsValidViewController.stopCountdown();
            }

            @Override
            public void onCaptchaRequired(GetDynamicPwdResult result) {
                // 显示验证码
                smsValidViewController.requireCaptcha();

                smsValidViewController.stopCountdown();
            }

        }, phoneNumber, captcha);
    }

    /**
     * Logs in with the phone number and the SMS dynamic password, with the same empty-input checks
     * as doReg; success follows the same doBaiduLogin path as a new registration.
     */
    private void doValid(final String phoneNumber, final String verifycode) {
        if (TextUtils.isEmpty(phoneNumber)) {
            // 未输入手机号
            ToastUtils.showToast(manager.getActivity(), ResourceHelper.getStringId(manager.getActivity(), "bdp_error_empty_phone_no"));
            return;
        }

        if (TextUtils.isEmpty(verifycode)) {
            // 未输入验证码
            ToastUtils.showToast(manager.getActivity(), ResourceHelper.getStringId(manager.getActivity(), "bdp_error_empty_verifycode"));
            return;
        }

        DynamicPwdLoginCallback callback = new DynamicPwdLoginCallback() {

            @Override
            public void onFinish() {
                smsValidViewController.loadStatusHide();
            }

            @Override
            public void onSuccess(DynamicPwdLoginResult result) {

                doBaiduLogin(phoneNumber);
            }

            @Override
            public void onStart() {
                // A null message id shows the loading status with no specific text.
                smsValidViewController.loadStatusShow(null);
            }

            @Override
            public void onFailure(DynamicPwdLoginResult result) {
                LogUtils.logDebug("BaiduPlatformSDK", "pass sms login failed. result: " + result.getResultCode() + ", "
                        + result.getResultMsg());

                ToastUtils.showToast(smsValidViewController.getContext(), result.getResultMsg());
            }

        };

        // 使用手机验证码登录百度帐号
        SapiAccountManager.getInstance().getAccountService().dynamicPwdLogin(callback, phoneNumber, verifycode);
    }

    /**
     * Replaces the current screen with the validation screen, prefilled with the number; closing
     * it returns to the login screen.
     */
    private void jumpToValidView(String phoneNumber) {
        smsValidViewController = new RegisterBaiduByPhoneViewController(manager, phoneNumber,
                new RegisterBaiduByPhoneViewController.ActionListener() {

                    @Override
                    public void actionVerifycode(String phoneNumber, String captcha) {
                        getValidVerifycode(phoneNumber, captcha);
                    }

                    @Override
                    public void actionValid(String phoneNumber, String verifycode) {
                        doValid(phoneNumber, verifycode);
                    }

                    @Override
                    public void actionClose() {
                        jumpToLoginView();
                    }
                });

        manager.showNextWithoutStack(smsValidViewController, null);
    }

    /**
     * Chooses the login screen from the stored last login type: 1, 2 and 0 each map to one screen,
     * and any other value shows nothing, leaving the current screen in place.
     */
    private void jumpToLoginView() {
        int lastLoginType = AccountActions.getLastLoginType(manager.getActivity());
        switch (lastLoginType) {
            case 1:
                manager.showNextWithoutStack(new LoginDKViewController(manager), null);
                break;

            case 2:
                manager.showNextWithoutStack(new Login91ViewController(manager), null);
                break;
            case 0:
                manager.showNextWithoutStack(new LoginBaiduViewNewControllerFt(manager), null);
                break;

            default:
                break;
        }
    }

    /**
     * Shows a loading message, reads the session value under the key bduss and passes it with the
     * phone number to loginByBduss; the loading status is hidden again when the callback arrives,
     * whatever the result code.
     */
    private void doBaiduLogin(final String phoneNumber) {
        smsViewController.loadStatusShow(ResourceHelper.getStringId(smsViewController.getContext(),
                "bdp_dialog_loading_account_created_login"));
        String bduss = SapiAccountManager.getInstance().getSession("bduss");
        AccountActions.loginByBduss(smsViewController.getContext(), phoneNumber, bduss,
                new ICallback<Object>() {
                    public void onCallback(int resultCode, String resultDesc, Object data) {
                        smsViewController.loadStatusHide();
                        // 0 asks for a password for the new login; 95 goes to the account-forbidden
                        // handler with a no-op callback; any other code only shows resultDesc.
                        if (resultCode == 0) {
                            setPassword();
                        } else if (resultCode == 95) {
                            AccountForbiddenProcessor.process(
                                    smsViewController.getContext(), resultDesc, new ForbiddenCallback() {

                                        @Override
                                        public void onCallback() {}
                                    });
                        } else {
                            ToastUtils.showToast(smsViewController.getContext(), resultDesc);
                        }
                    }
                });
    }

    /**
     * The account was made without a password: the user may set one now, or skip; either way the
     * login ends with success.
     */
    private void setPassword() {
        // Submit sends the typed password and finishes only when the change returns 0; close or
        // skip finishes at once without setting a password.
        setPassViewController = new DownlinkSmsSetPassViewController(manager, new DownlinkSmsSetPassViewController.ActionListener() {
            @Override
            public void actionSubmit() {
                setPassViewController.loadStatusShow(ResourceHelper.getStringId(manager.getActivity(), "bdp_dialog_loading_pwd_modify"));
                // The first password argument is an empty string and the second is the text typed
                // on the screen.
                AccountActions.changePassword(manager.getActivity(), "", setPassViewController.getPassword(), new ICallback<Void>() {
                    @Override
                    public void onCallback(int resultCode, String resultDesc, Void data) {
                        setPassViewController.loadStatusHide();
                        if (resultCode == 0) {
                            finishWithSuccess();
                        } else {
                            // On failure the screen stays open with a toast, so the user can retry
                            // or skip.
                            ToastUtils.showToast(manager.getActivity(), resultDesc);
                        }
                    }
                });
            }

            @Override
            public void actionClose() {
                finishWithSuccess();
            }
        });
        manager.showNextWithoutStack(setPassViewController, null);
    }

    /**
     * Reports result code 0 with the localized bdp_passport_login string as the message and no
     * data, which ends the flow as a successful login.
     */
    private void finishWithSuccess() {
        Context context = manager.getActivity();
        manager.setFinishActivityCallbackResult(0,
                context.getString(ResourceHelper.getStringId(context,
                                "bdp_passport_login")),
                null);
    }
}

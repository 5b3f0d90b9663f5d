/*
 * Carries a logged-in non-Baidu account through linking it to a Baidu account. convert2Baidu saves
 * and installs the user, sets a login result for the container, and opens the link screen. That
 * screen calls back into getVerifyCode and doConvert. doConvert's success path reaches
 * notifySuccess, which clears the link token. It then either shows a done screen that leads to the
 * last-used login screen or closes the container. The user's token is sent with both the code
 * request and the bind request.
 */
package com.baidu.platformsdk.account;

import android.os.Bundle;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.account.coder.LoginContext;
import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.action.CallableRunner;
import com.baidu.platformsdk.analytics.TagRecorder;
import com.baidu.platformsdk.analytics.TagIds;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.protocol.ConstantSetting;
import com.baidu.platformsdk.protocol.ProtocolContext;
import com.baidu.platformsdk.utils.EmailAddressUtils;
import com.baidu.platformsdk.utils.PhoneNumberUtils;
import com.baidu.platformsdk.utils.ToastUtils;

import java.util.concurrent.Callable;

/**
 * 非百度用户关联百度账号流程
 */
public class NotBaiduAccountConvert2BaiduFlow {
    /**
     * The manager provides the activity used for every action, toast and screen change in this
     * flow.
     */
    private ViewControllerManager manager;

    /**
     * The account being linked; its token authorises the code and bind requests.
     */
    private LoginUser user;

    /**
     * Set in convert2Baidu. getVerifyCode and doConvert use it, so they work only after that call.
     */
    private NotBaiduAccountConvert2BaiduViewController controller;

    public NotBaiduAccountConvert2BaiduFlow(ViewControllerManager manager, LoginUser user) {
        this.manager = manager;
        this.user = user;
    }

    public void convert2Baidu() {

        // The user is saved and logged in first; with login disabled the container ends with the
        // login result, otherwise the link screen shows and closing it gives the same result.
        asyncSaveUser();
        BDPlatformPassportContext.getInstance().updateNewLoginUser(manager.getActivity(), user);
        if (!ConstantSetting.getInstance().isLoginEnabled()) {
            manager.setFinishActivityCallbackResult(0,
                    ResourceHelper.getString(manager.getActivity(),"bdp_passport_login"),
                    null);
            return;
        }
        // The result is stored without finishing, so the container reports a login when the link
        // screen is later closed.
        manager.setActivityCallbackResult(0, ResourceHelper.getString(manager.getActivity(), "bdp_passport_login"), null);

        /**
         * 创建关联百度账号页面
         */
        controller = new NotBaiduAccountConvert2BaiduViewController(manager);
        controller.setOnConvert2BaiduActionListener(
                new NotBaiduAccountConvert2BaiduViewController.OnConvert2BaiduActionListener() {
                    @Override
                    public boolean onGetVerifyCode(final String account) {
                        return getVerifyCode(account);
                    }

                    @Override
                    public boolean onConvert(String account, String code, String password) {
                        return doConvert(account, code, password);
                    }
                });
        /**
         * 跳转至关联百度账号页面
         */
        manager.showNextWithoutStack(controller, null);

    }

    /**
     * 获取验证码
     */
    private boolean getVerifyCode(final String account) {
        // The account may be a phone number or an email. isPhone is passed on so that the screen
        // can react to the kind of account the code was sent to.
        final boolean isPhone = PhoneNumberUtils.isPhoneNumber(account);
        final boolean isMail = EmailAddressUtils.isEmailAddress(account);
        if (isPhone || isMail) {
            // The action's return value tells the screen whether the request started. The send
            // result is handled later by the controller.
            return AccountActions.sendVerifyCode(manager.getActivity(), account, user.getToken(), new ICallback<Void>() {
                @Override
                public void onCallback(int code, String msg, Void result) {
                    controller.handleSendCodeCallback(code, msg, isPhone, account);
                }
            });
        } else {
            // Neither a phone number nor an email: a toast is shown and false is returned, and no
            // request is made.
            ToastUtils.showToast(manager.getActivity(), (ResourceHelper.getStringId(
                    manager.getActivity(),"bdp_account_visitor_bind_wrong_account")));
            return false;
        }
    }

    /**
     * 执行关联百度
     */
    private boolean doConvert(final String account, String code, String pwd) {
        // The loading state is shown before the bind request, and the callback hides it after
        // either outcome.
        controller.loadStatusShow(null);
        return AccountActions.bindAccount(manager.getActivity(), account, pwd, code, user.getToken(),
                new ICallback<Object>() {
                    @Override
                    public void onCallback(int code, String msg, Object result) {
                        // Code 0 leads to notifySuccess. Any other code records a failure tag and
                        // shows the server message.
                        if (code == 0) {
                            notifySuccess(result);
                        } else {
                            TagRecorder.onTag(manager.getActivity(),
                                    TagIds.getTag(18));
                            ToastUtils.showToast(manager.getActivity(), msg);
                        }
                        controller.loadStatusHide();
                    }
                });
    }

    private void notifySuccess(Object result) {
        TagRecorder.onTag(manager.getActivity(),
                TagIds.getTag(17));

        // The link token is spent; it is cleared on the passport context's login user.
        final LoginUser user = BDPlatformPassportContext.getInstance().getLoginUser();

        // This local user shadows the field, so only the passport context's user loses its token
        // here.
        if(user != null){
            user.setToken(null);
        }

        // Only a LoginContext that carries a login guide leads to the done screen. Any other
        // result closes the container.
        if (result != null && result instanceof LoginContext) {
            final LoginContext loginContext = (LoginContext) result;
            if (loginContext.getLoginGuide() != null) {
                /**
                 * 跳转至升级完成页面
                 */
                TipUpgradeDoneViewController controller = new TipUpgradeDoneViewController(
                        manager, loginContext.getLoginGuide().getTitle(), loginContext.getLoginGuide().getBody());
                controller.setOkButtonText(ResourceHelper.getString(manager.getActivity(),"bdp_account_visitor_bind_tip_ok_not_baidu"));
                controller.setOnOkClickListener(new TipUpgradeDoneViewController.OnOkClickListener() {
                    @Override
                    public void onClick() {
                        TagRecorder.onTag(manager.getActivity(),
                                TagIds.getTag(2));
                        Bundle data = new Bundle();
                        // Opens the login screen for the last login type: 0 opens
                        // LoginBaiduViewNewControllerFt, and 1 and 2 open the DK and 91 screens at
                        // tab index 0. Any other value matches no case, so the done screen stays.
                        final int accountType = AccountActions.getLastLoginType(manager.getActivity());
                        switch (accountType) {
                            case 0:
                                manager.showNextWithoutStack(new LoginBaiduViewNewControllerFt(manager), null);
                                break;

                            case 1:
                                data.putInt("bundle_key_index", 0);
                                manager.showNextWithoutStack(new LoginDKViewController(manager), data);
                                break;

                            case 2:
                                data.putInt("bundle_key_index", 0);
                                manager.showNextWithoutStack(new Login91ViewController(manager), data);
                                break;
                        }

                    }
                });
                // The return skips finishActivity, so the container stays open while the done
                // screen is shown.
                manager.showNextWithoutStack(controller, null);
                return;
            }
        }

        /**
         * 直接结束页面
         */
        manager.finishActivity();
    }

    private void asyncSaveUser(){
        new CallableRunner<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Runs off the calling thread with the user given to this flow, and returns
                // nothing.
                BDPlatformPassportContext.getInstance().saveUserLoginRecord(manager.getActivity(),user);
                return null;
            }
        },null).start();
    }
}

/*
 * Holds the state behind the cashier's set-password step: the account name and verification code
 * set by its caller, the two listeners that user actions are forwarded to, and the typed password
 * and checkbox state that survive an orientation change. It creates a separate
 * SetBaiduBeanPwdViewController for each orientation and passes itself in, so the view can read
 * the account name, check the password length and hand back submit or skip actions. Until
 * saveInput has been called, getSavedPwd returns null and isSavedChecked returns false.
 */
package com.baidu.platformsdk.pay.cashier.verfiypwd;

import android.os.Bundle;

import com.baidu.platformsdk.controller.OrientationViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.listener.RebuildListener;
import com.baidu.platformsdk.pay.controller.PayBaseController;

public class SetBaiduBeanPwdPayController extends PayBaseController {

    private String accountName, verifyCode;
    private RebuildListener rebuildListener;
    private BeanPwdListener beanPwdListener;
    private String savedPwd;
    private boolean savedChecked;

    public SetBaiduBeanPwdPayController(ViewControllerManager viewControllerManager) {
        super(viewControllerManager);
    }

    @Override
    protected void onResume(boolean firstShow, Bundle param) {
        super.onResume(firstShow, param);
    }

    @Override
    protected void loadData() {
        // Nothing is fetched for this page, so showData receives null directly.
        showData(null);
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public boolean isValidPwdLength(String pwd) {
        // The range is inclusive, so "12345" fails and "123456" passes, and 16 characters is the
        // longest accepted; a null pwd throws a NullPointerException.
        return pwd.length() >= 6 && pwd.length() <= 16;
    }

    public void submitBeanPwd(String pwd) {
        // With no listener set, the submitted password is dropped without any error.
        if (beanPwdListener != null) {
            beanPwdListener.onSetBaiduBeanPwd(pwd);
        }
    }

    public void skipSetPwd() {
        if (beanPwdListener != null) {
            beanPwdListener.onSkipSetPwd();
        }
    }

    public void refreshPage() {
        // Refreshing only calls showData(null) again through loadData.
        loadData();
    }

    @Override
    public void rebuildPage() {
        // Rebuilding is left entirely to the registered listener and does nothing when none is
        // set.
        if (rebuildListener != null) {
            rebuildListener.onRebuild();
        }
    }

    @Override
    protected OrientationViewController onCreateLandscapeViewController(
            ViewControllerManager viewControllerManager) {
        SetBaiduBeanPwdViewController viewController = new SetBaiduBeanPwdViewController(viewControllerManager,
                this);
        viewController.setLandscape(true);
        return viewController;
    }

    @Override
    protected OrientationViewController onCreatePortraitViewController(
            ViewControllerManager viewControllerManager) {
        SetBaiduBeanPwdViewController viewController = new SetBaiduBeanPwdViewController(viewControllerManager,
                this);
        viewController.setLandscape(false);
        return viewController;
    }

    public void setOnReBuildPageListener(RebuildListener listener) {
        rebuildListener = listener;
    }

    public void setBeanPwdListener(BeanPwdListener listener) {
        beanPwdListener = listener;
    }
    
    public void saveInput(String pwd, boolean isChecked) {
        // Called by the outgoing view before an orientation switch, so the incoming view can
        // restore the same text and checkbox state.
        savedPwd = pwd;
        savedChecked = isChecked;
    }
    
    public String getSavedPwd() {
        return savedPwd;
    }
    
    public boolean isSavedChecked() {
        return savedChecked;
    }
}

package com.baidu.platformsdk.pay.cashier.verfiypwd;

/**
 * What the user did on the set-pay-password page.
 */
public interface BeanPwdListener
{
    /**
     * pwd is the password the user entered on that page.
     */
    void onSetBaiduBeanPwd(String pwd);

    void onSkipSetPwd();
}

/*
 * Reuses the parent form, its empty-field checks and its loading handling. It changes only the
 * hint, the button text and the request sent.
 */
package com.baidu.platformsdk.account;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.action.AccountActions;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.resource.ResourceHelper;

/**
 * Guest upgrade page: a new Bridetra name and password for the guest.
 */
public class UpgradeByRegisterBridetraUsernameViewController extends UpgradeByBridetraAccountViewController
{
    public UpgradeByRegisterBridetraUsernameViewController(ViewController vc, boolean isBaiduChannel,
            UpgradeResultListener upgradeCallback)
    {
        super(vc, isBaiduChannel, upgradeCallback);
        // This runs after super has inflated the layout, because the parent constructor is where
        // the fields get assigned.
        edtAccount.setHint(ResourceHelper.getStringId(mContext, "bdp_account_hint_username"));
        btnOk.setText(ResourceHelper.getStringId(mContext, "bdp_account_phonereg_submit"));
    }

    @Override
    protected void upgrade(String name, String password, ICallback<Object> callback)
    {
        // Sends the registering upgrade instead of the existing-account one; the parent's onClick
        // calls this.
        AccountActions.upgradeGuestByUsername(mContext, name, password, callback);
    }
}

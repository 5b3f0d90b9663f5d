package com.baidu.platformsdk.account;

import com.baidu.platformsdk.controller.ViewControllerManager;

/**
 * The server's note that the account must now log in with its Baidu account; the button leads
 * to the login screen.
 */
public class TipBaiduLoginViewController extends TipUpgradeDoneViewController
{
    /**
     * This is the same page as its parent. The caller sets the button text and the listener that
     * leads on to the login.
     */
    public TipBaiduLoginViewController(ViewControllerManager manager, String title, String message)
    {
        super(manager, title, message);
    }
}

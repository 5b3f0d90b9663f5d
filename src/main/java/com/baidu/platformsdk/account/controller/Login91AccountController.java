/*
 * Shows the 91 login panel: the constructor inflates a fixed layout and getView hands it to the
 * caller, with no listeners wired, so the panel takes no input and starts no action.
 */
package com.baidu.platformsdk.account.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.resource.ResourceHelper;

/**
 * 91 account login panel. 91 login is closed, so the panel only says so.
 */
public class Login91AccountController
{
    private View rootView;

    public Login91AccountController(ViewController controller, boolean fullscreen)
    {
        Context context = controller.getContext();
        rootView = LayoutInflater.from(context).inflate(
                ResourceHelper.getLayoutId(context, "bdp_controller_account_login_91"), null);
    }

    public View getView()
    {
        return rootView;
    }
}

/*
 * Offers two buttons and reports the choice to the listener set through
 * setOnUserUpgradeActionListener, which must be set before either button is pressed. The
 * Baidu-login button opens the passport web page. On result 0 it passes the BDUSS of the now-set
 * passport session to onLoggedIn, and other results only show their message. The other button
 * calls onFastUpgrade and sends no request of its own.
 */
package com.baidu.platformsdk.account;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.baidu.platformsdk.SapiWebActivityNew;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ToastUtils;
import com.baidu.sapi2.SapiAccountManager;

/**
 * Asks a 91 or Bridetra user to move to a Baidu account: log in to a Baidu account (the passport
 * page), or make one at once.
 */
public class UserUpgradeViewController extends ViewController
{
    public interface OnUserUpgradeActionListener
    {
        void onLoggedIn(String bduss);

        void onFastUpgrade();
    }

    private OnUserUpgradeActionListener listener;

    public UserUpgradeViewController(ViewControllerManager manager)
    {
        super(manager);
    }

    public void setOnUserUpgradeActionListener(OnUserUpgradeActionListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected View onCreateView(Activity activity)
    {
        View view = LayoutInflater.from(activity).inflate(
                ResourceHelper.getLayoutId(activity, "bdp_view_controller_account_user_upgrade"), null);
        view.findViewById(ResourceHelper.getId(activity, "btnBaiduLogin")).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        SapiWebActivityNew.show(getActivity(), 6, new SapiLoginResultListener()
                        {
                            @Override
                            public void onCallback(int resultCode, String msg, Object data)
                            {
                                // The BDUSS is read from the passport session rather than from
                                // data, since result 0 means that session has been set.
                                if (resultCode == 0)
                                {
                                    listener.onLoggedIn(SapiAccountManager.getInstance().getSession("bduss"));
                                }
                                else if (msg != null)
                                {
                                    ToastUtils.showToast(getContext(), msg);
                                }
                            }
                        });
                    }
                });
        view.findViewById(ResourceHelper.getId(activity, "btnFastUpgrade")).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The upgrade itself is left to the listener; this page only reports the
                        // choice.
                        listener.onFastUpgrade();
                    }
                });
        return view;
    }
}

/*
 * Shows a fixed confirmation page whose four text lines come from the Bundle given to onResume.
 * onCreateView must run first, because it assigns the four TextView fields that onResume then
 * writes to. The only action on the page closes the hosting activity.
 */
package com.baidu.platformsdk.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.controller.ViewControllerManager;
import com.baidu.platformsdk.resource.ResourceHelper;

/**
 * The last page of an account change: title, the account, what changed and a remark (Bundle keys
 * bundle_key_title, bundle_key_account, bundle_key_tip, bundle_key_remark); the button closes.
 */
public class SuccessTipViewController extends ViewController
{
    /**
     * These are fields because the view is built in onCreateView but filled later, in onResume.
     */
    private TextView txtTitle;
    private TextView txtAccount;
    private TextView txtTip;
    private TextView txtRemark;

    public SuccessTipViewController(ViewControllerManager manager)
    {
        super(manager);
    }

    @Override
    protected View onCreateView(Activity activity)
    {
        View view = LayoutInflater.from(activity).inflate(
                ResourceHelper.getLayoutId(activity, "bdp_view_controller_account_success_tip"), null);
        txtTitle = (TextView) view.findViewById(ResourceHelper.getId(activity, "txtTitle"));
        txtAccount = (TextView) view.findViewById(ResourceHelper.getId(activity, "txtAccount"));
        txtTip = (TextView) view.findViewById(ResourceHelper.getId(activity, "txtTip"));
        txtRemark = (TextView) view.findViewById(ResourceHelper.getId(activity, "txtRemark"));
        Button btnOk = (Button) view.findViewById(ResourceHelper.getId(activity, "btnOk"));
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closes the hosting activity from this controller; nothing is reported back to a
                // caller here.
                finishActivityFromController();
            }
        });
        return view;
    }

    @Override
    protected void onResume(boolean firstShow, Bundle bundle)
    {
        // The texts are filled only on the first show, so a later resume with another Bundle
        // leaves them as they were. A null Bundle leaves the layout's default texts. A missing key
        // gives null from getString, which a TextView shows as empty.
        if (firstShow && bundle != null)
        {
            txtTitle.setText(bundle.getString("bundle_key_title"));
            txtAccount.setText(bundle.getString("bundle_key_account"));
            txtTip.setText(bundle.getString("bundle_key_tip"));
            txtRemark.setText(bundle.getString("bundle_key_remark"));
        }
    }
}

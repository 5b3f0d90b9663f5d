package com.baidu.platformsdk.account.controller;

import android.content.Context;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.account.util.AccountForbiddenProcessor;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ActionStatistics;
import com.baidu.platformsdk.utils.ToastUtils;

/**
 * What a login panel does with the login's answer: 0 counts the login kind and closes the
 * container with success, 95 shows the notice that the account is forbidden, any other code its
 * text.
 */
class LoginResultCallback implements ICallback<Object>
{
    private final ViewController controller;
    private final String successAction;

    LoginResultCallback(ViewController controller, String successAction)
    {
        this.controller = controller;
        this.successAction = successAction;
    }

    @Override
    public void onCallback(int resultCode, String resultDesc, Object data)
    {
        Context context = controller.getContext();
        // Hidden first, for every code, so the panel never stays behind the loading status.
        controller.loadStatusHide();
        if (resultCode == 0)
        {
            // Two counts on success: the panel's own login kind, then the shared login_success.
            ActionStatistics.getInstance(context).onAction(successAction);
            ActionStatistics.getInstance(context).onAction("login_success");
            // The container is closed with code 0, the bdp_passport_login text and null data.
            controller.getViewControllerManager().setFinishActivityCallbackResult(0,
                    context.getString(ResourceHelper.getStringId(context, "bdp_passport_login")), null);
        }
        else if (resultCode == 95)
        {
            AccountForbiddenProcessor.process(context, resultDesc, null);
        }
        else
        {
            ToastUtils.showToast(context, resultDesc);
        }
    }
}

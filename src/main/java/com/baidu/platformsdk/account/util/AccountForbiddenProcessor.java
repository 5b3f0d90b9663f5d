package com.baidu.platformsdk.account.util;

import android.content.Context;
import android.view.View;

import com.baidu.platformsdk.account.widget.SureDialog;
import com.baidu.platformsdk.resource.ResourceHelper;

/**
 * Result 95 of a login: the account is forbidden. The server's text is shown in a notice that
 * only its button closes; the callback runs after that.
 */
public class AccountForbiddenProcessor
{
    /**
     * Shows desc as the message, and callback may be null. Nothing happens until the button is
     * tapped.
     */
    public static void process(Context context, String desc, final ForbiddenCallback callback)
    {
        final SureDialog dialog = new SureDialog(context);
        dialog.setTitle(ResourceHelper.getString(context, "bdp_dialog_title_tips"), 18);
        dialog.setMessage(desc);
        dialog.setButton(ResourceHelper.getString(context, "bdp_dialog_ok"), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dismissed before the callback runs, so anything the callback shows is not under
                // the notice.
                dialog.dismiss();
                if (callback != null)
                {
                    callback.onCallback();
                }
            }
        });
        dialog.show();
    }
}

package com.baidu.platformsdk;

import android.app.Activity;
import android.content.Intent;

import com.bridetra.platform.ui.AntiAddictionDialogActivity;

/**
 * Opens the anti-addiction page and knows whether it is open.
 */
public class BDPlatformService
{
    /**
     * Process-wide. Only the setter changes it; showAntiAddictionDialog reads it but never sets
     * it.
     */
    private static boolean antiAddictionDialogCreated;

    public static void setAntiAddictionDialogCreated(boolean created)
    {
        antiAddictionDialogCreated = created;
    }

    /**
     * Opens the page at url over the activity unless it is open already (then false). The page's result
     * (RESULT_OK with intent_key_callback_result_code -5001 continue / -5002 cancel) reaches the activity's
     * onActivityResult under requestCode.
     */
    public static boolean showAntiAddictionDialog(Activity activity, String url, int requestCode)
    {
        if (antiAddictionDialogCreated)
        {
            return false;
        }
        Intent intent = new Intent(activity, AntiAddictionDialogActivity.class);
        intent.putExtra(AntiAddictionDialogActivity.URL_KEY, url);
        // The result reaches onActivityResult only when requestCode is 0 or more.
        activity.startActivityForResult(intent, requestCode);
        return true;
    }
}

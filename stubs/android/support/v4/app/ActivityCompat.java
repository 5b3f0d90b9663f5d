/*
 * Stand-in for android.support.v4.app.ActivityCompat: r7's class lacks the permission calls, so this one is
 * compiled in its place. Only the members the SDK calls; they hand on to the platform's own calls (API 23+).
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the support library, there is no fallback below API 23.
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}

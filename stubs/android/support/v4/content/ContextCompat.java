/*
 * Stand-in for android.support.v4.content.ContextCompat, which support-v4 r7 (the newest on Maven Central)
 * does not have. Only the member the SDK calls; it hands on to the platform's own call.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}

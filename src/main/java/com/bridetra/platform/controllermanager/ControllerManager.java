package com.bridetra.platform.controllermanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Knows the open container and starts the platform's activities.
 */
public class ControllerManager {
    private Activity mUIController;

    /** The open container, or null when none is open. */
    public Activity getUIController() {
        return mUIController;
    }

    /** The container registers itself when created. */
    public void setUIController(Activity activity) {
        mUIController = activity;
    }

    /** The container clears itself when destroyed, unless a newer one has registered since. */
    public void removeUIController(Activity activity) {
        // Compared by identity, so a container created before the old one was destroyed stays
        // registered.
        if (mUIController == activity) {
            mUIController = null;
        }
    }

    public void invokeActivity(Context context, Intent intent, Bundle options) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-activity context needs a new task, else
            // startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent, options);
    }
}

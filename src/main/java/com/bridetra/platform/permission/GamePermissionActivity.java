/*
 * Runs the runtime permission request on its own screen. It locks orientation to the platform's
 * horizontal setting, builds a PermissionUtil for its fixed permission set and forwards the
 * system's permission and settings results to it. When PermissionUtil reports every permission
 * granted, the callback set through setCallBack runs and the activity finishes. The callback is
 * static so that PermissionUtil.applyPermission can set it before starting the activity, because
 * no instance exists at that point.
 */
package com.bridetra.platform.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.bridetra.platform.DKPlatformInternal;
import com.bridetra.platform.util.PermissionUtil;

public class GamePermissionActivity extends Activity {
    /**
     * Shared by every instance and still set after finish; the last value passed to setCallBack
     * wins.
     */
    private static PermissionUtil.OnApplyPermissionListener callBack;
    private PermissionUtil mPermissionUtil;
    private final int REQUEST_PERMISSION_CODE = 10002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation((DKPlatformInternal.getInstance().isHorizontalScreen()) ?
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestPermission();
    }

    private void requestPermission() {
        mPermissionUtil = new PermissionUtil(this);
        mPermissionUtil.setOnApplyPermissionListener(new PermissionUtil.OnApplyPermissionListener() {
            @Override
            public void onAfterApplyAllPermission() {
                if (callBack != null) {
                    callBack.onAfterApplyAllPermission();
                }
                // Finishing only happens on full grant, so the screen stays up while dialogs ask
                // the user again.
                finish();
            }
        });
        mPermissionUtil.requestPermissionsSimple();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The system delivers results to the activity, so each one is passed on to let
        // PermissionUtil decide whether to re-ask, show a dialog or report success.
        mPermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPermissionUtil.onActivityResult(requestCode, resultCode, data);
    }


    public static void setCallBack(PermissionUtil.OnApplyPermissionListener callBack) {
        GamePermissionActivity.callBack = callBack;
    }
}

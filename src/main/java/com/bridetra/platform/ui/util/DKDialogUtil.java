/*
 * Holds one shared instance that remembers an activity and shows two modal dialogs that cannot be
 * cancelled. The first asks whether to download on a metered network and answers through a
 * callback. The second is a session-expired notice that relaunches the app. The download question
 * uses the context it is given, while the restart notice uses only the activity stored earlier
 * through setActivity.
 */
package com.bridetra.platform.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * The platform pages' questions to the user.
 */
public class DKDialogUtil {
    private static final DKDialogUtil instance = new DKDialogUtil();
    /**
     * Set by setActivity and read only by showRestartDialog; a null or finishing value makes that
     * call show nothing.
     */
    private Activity mActivity;

    public static DKDialogUtil getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /** Asks whether to download without Wi-Fi; with no window to ask in, the answer is no. */
    public void showHintDownloadDialog(Context context, final DKDownloadHintCallBack callBack) {
        if (context == null) {
            // The callback is still answered with false, so a caller waiting on the answer always
            // gets one.
            callBack.callBack(false);
            return;
        }
        // Because the dialog cannot be cancelled, back presses and outside taps do not dismiss it;
        // only the two buttons answer the callback.
        new AlertDialog.Builder(context)
                .setMessage("当前不是WiFi网络，下载将消耗流量，是否继续？")
                .setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.callBack(true);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.callBack(false);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /** The session has expired: the game is started again from its first screen. */
    public void showRestartDialog() {
        // With no usable activity the notice is skipped silently, and the caller is not told.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(mActivity)
                .setMessage("登录已失效，请重新启动游戏")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The launch intent of the app's own package is used; NEW_TASK with
                        // CLEAR_TASK clears the existing task, so the app starts over from its
                        // entry screen.
                        Intent launch = mActivity.getPackageManager().getLaunchIntentForPackage(mActivity.getPackageName());
                        if (launch != null) {
                            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            mActivity.startActivity(launch);
                        }
                        // The current activity is finished even when no launch intent was found.
                        mActivity.finish();
                    }
                })
                .setCancelable(false)
                .show();
    }
}

/*
 * Stand-in for the host game's main activity (com.synelia.doudizhu.AppActivity), which is not part of the SDK.
 * The WeChat callback activities (wxapi.WXEntryActivity) post the WeChat result to its static myHandler and
 * then bring it back to the front. The game would log in with the code; this stand-in only logs what arrives.
 */
package com.synelia.doudizhu;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class AppActivity extends Activity
{
    private static final String TAG = "AppActivity";

    /**
     * 10708: obj is the WeChat auth code; 10700: obj is an errcode_ string
     */
    public static Handler myHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.i(TAG, "wechat result " + msg.what + ": " + msg.obj);
        }
    };
}

package com.bridetra.platform;

import com.baidu.platformsdk.account.BDPlatformPassportContext;
import com.bridetra.platform.util.MyLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the game what the user did in the platform pages.
 */
public class DKProCallbackListener {

    /**
     * The user asked to change account from the float window: the game's change-account callback gets the
     * result code and message of the login-result JSON.
     */
    public static void onSuspendWindowChangeUser(String json) {
        try {
            JSONObject result = new JSONObject(json);
            // Malformed JSON or a missing or non-numeric ResultCode ends up in the log and the
            // game gets no callback; a missing ResultMsg is passed as "".
            BDPlatformPassportContext.getInstance().onCallbackChangeAccount(result.getInt("ResultCode"),
                    result.optString("ResultMsg"), null);
        } catch (JSONException e) {
            MyLogger.getLogger("DKProCallbackListener").e(e.getMessage());
        }
    }
}

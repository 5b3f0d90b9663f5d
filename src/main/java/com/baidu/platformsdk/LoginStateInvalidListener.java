package com.baidu.platformsdk;

import android.content.Context;

/**
 * Implemented by the host to learn that the logged-in state is no longer valid.
 */
public interface LoginStateInvalidListener
{
    void onLoginStateInvalid(Context context, String clientId);
}

package com.baidu.platformsdk.account.util;

/**
 * Called once the user has read the notice that the account is forbidden.
 */
public interface ForbiddenCallback
{
    /**
     * Runs from the notice's button click, after the notice has been dismissed.
     */
    void onCallback();
}

package com.baidu.platformsdk.account;

/**
 * Result of a guest-upgrade page: 0 means the guest is now a full member; 80011 and 80012 mean the
 * account is already linked to another one.
 */
public interface UpgradeResultListener
{
    /**
     * Called once per submit that passed the empty-field checks, after the loading dialog is
     * hidden.
     */
    void onCallback(int resultCode, String resultDesc, Object data);
}

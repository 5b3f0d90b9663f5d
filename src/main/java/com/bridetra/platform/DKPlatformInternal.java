package com.bridetra.platform;

import android.app.Activity;
import android.content.Context;

import com.bridetra.platform.controllermanager.ControllerManager;
import com.bridetra.platform.kwdownload.DownloadServiceManager;

/**
 * The hub of the platform pages: the game's activity and orientation, the open container and the download
 * service. The SDK's init calls init with the game's activity.
 */
public class DKPlatformInternal {
    /**
     * Created when the class loads; one hub for the whole process.
     */
    private static final DKPlatformInternal instance = new DKPlatformInternal();

    private final ControllerManager mControllerManager = new ControllerManager();
    private Context mSDKContext;
    private boolean mHorizontalScreen;

    public static DKPlatformInternal getInstance() {
        return instance;
    }

    public void init(Activity game, boolean horizontalScreen) {
        // Holds the activity itself, not its application; a second init replaces it and the
        // orientation flag.
        mSDKContext = game;
        mHorizontalScreen = horizontalScreen;
        // The download manager is given the application, not the activity.
        DownloadServiceManager.getInstance().init(game.getApplication());
    }

    public ControllerManager getControllerManager() {
        return mControllerManager;
    }

    /** The game's activity, or null before init. */
    public Context getSDKContext() {
        return mSDKContext;
    }

    public boolean isHorizontalScreen() {
        return mHorizontalScreen;
    }

    /** The downloads the pages started; it opens the download manager screen. */
    public DownloadServiceManager getDownloadTasks() {
        return DownloadServiceManager.getInstance();
    }
}

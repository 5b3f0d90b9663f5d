package com.baidu.platformsdk.controller;

/**
 * A screen built for one orientation; its owner keeps one per orientation and swaps them on
 * rotation.
 */
public abstract class OrientationViewController extends ViewController
{
    /**
     * Set by whoever creates the screen; it is not read from the device configuration.
     */
    private boolean landscape;

    public OrientationViewController(ViewControllerManager manager)
    {
        super(manager);
    }

    public void setLandscape(boolean landscape)
    {
        this.landscape = landscape;
    }

    public boolean isLandscape()
    {
        return landscape;
    }

    /**
     * The orientation hooks are empty by default; subclasses override only the ones they need.
     */
    protected void onEnterNewScreenOrientation()
    {
    }

    protected void onExitOldScreenOrientation()
    {
    }

    protected void onPartOperation(int operation)
    {
    }

    protected void onPartOperationUnCurrShowViewCtrl(int operation)
    {
    }
}

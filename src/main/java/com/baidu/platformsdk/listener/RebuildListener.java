package com.baidu.platformsdk.listener;

/**
 * Asked to build a page again.
 */
public interface RebuildListener
{
    /**
     * Asks the implementer to build its page again; how is up to it.
     */
    void onRebuild();
}

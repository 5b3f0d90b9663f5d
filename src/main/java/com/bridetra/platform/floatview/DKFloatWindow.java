package com.bridetra.platform.floatview;

/**
 * The float window over the game; the message banner tells it when the banner is done.
 */
public class DKFloatWindow {

    /**
     * The banner calls this when it is done. It carries no data.
     */
    public interface FloatWindowCallbackListener {
        void callBack();
    }
}

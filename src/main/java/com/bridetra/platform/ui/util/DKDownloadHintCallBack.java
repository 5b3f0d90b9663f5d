package com.bridetra.platform.ui.util;

/**
 * The answer to the "download without Wi-Fi?" question.
 */
public interface DKDownloadHintCallBack {
    /**
     * true when the user chose to download anyway; false on cancel or when there was no window to
     * ask in.
     */
    void callBack(boolean isYesOrNo);
}

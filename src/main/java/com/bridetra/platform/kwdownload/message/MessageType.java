package com.bridetra.platform.kwdownload.message;

/**
 * Download and package events.
 */
public enum MessageType {
    /** payload: the game id (Long) */
    DOWNLOAD_PAREPARE,
    /** payload: the DownloadRecord */
    DOWNLOAD_CANCEL,
    /** payload: the DownloadRecord */
    DOWNLOAD_DOWNLOADING,
    /** payload: the game id (Long) */
    DOWNLOAD_PAUSE,
    /** payload: the game id (Long) */
    DOWNLOAD_ERROR,
    /** payload: the DownloadRecord */
    DOWNLOAD_COMPLETE,
    /** payload: the package name */
    PACKAGE_INSTALL,
    /** payload: the package name */
    PACKAGE_UNINSTALL
}

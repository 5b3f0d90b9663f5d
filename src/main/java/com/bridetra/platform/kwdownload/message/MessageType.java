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
    PACKAGE_UNINSTALL,
    /** the device went on Wi-Fi; no payload */
    NET_SWITCH_WIFI,
    /** the device lost its network; no payload */
    NET_SWITCH_NON,
    /** no payload */
    OPT_TRUE
}

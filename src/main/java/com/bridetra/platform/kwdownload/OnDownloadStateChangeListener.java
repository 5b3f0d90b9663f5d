package com.bridetra.platform.kwdownload;

/**
 * What a DownloadTask reports while it runs; called on the task's worker threads.
 */
public interface OnDownloadStateChangeListener {
    /**
     * Runs on a worker thread, so views must be updated through the main thread.
     */
    void onReceiveFileLength(long downloadedLength, long fileLength);

    void onProgressUpdate(DownloadRecord downloadRecord);

    void onComplete(DownloadRecord downloadRecord);

    void onError(DownloadRecord downloadRecord, Exception e);
}

/*
 * Pairs one download record with a flag for a row of the download manager screen; both are fixed
 * when the entity is made and have getters only.
 */
package com.bridetra.platform.kwdownload.bean;

import com.bridetra.platform.kwdownload.DownloadRecord;

/**
 * One row of the download manager screen.
 */
public class DownloadEntity {
    private final DownloadRecord mDownloadRecord;
    private final boolean mOptFlag;

    public DownloadEntity(DownloadRecord downloadRecord, boolean optFlag) {
        mDownloadRecord = downloadRecord;
        mOptFlag = optFlag;
    }

    public DownloadRecord getDownloadRecord() {
        return mDownloadRecord;
    }

    public boolean isOptFlag() {
        return mOptFlag;
    }
}

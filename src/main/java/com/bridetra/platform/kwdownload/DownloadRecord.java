package com.bridetra.platform.kwdownload;

/**
 * One game download. Status: 0 waiting, 1 downloading, 2 paused, 3 finished, 4 failed.
 */
public class DownloadRecord {
    private long mGameId;
    private String mPackageName;
    private String mDownloadUrl;
    private String mFileDestPath;
    private int mStatus;
    private long mFileLength;
    private long mDownloadedLength;
    private long mVersionCode;

    public long getGameId() {
        return mGameId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public String getFileDestPath() {
        return mFileDestPath;
    }

    public int getStatus() {
        return mStatus;
    }

    public long getFileLength() {
        return mFileLength;
    }

    public long getDownloadedLength() {
        return mDownloadedLength;
    }

    public long getVersionCode() {
        return mVersionCode;
    }

    public void setVersionCode(long versionCode) {
        mVersionCode = versionCode;
    }
}

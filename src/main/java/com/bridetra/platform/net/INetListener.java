package com.bridetra.platform.net;

import com.bridetra.platform.netresponse.BaseResult;

/**
 * Results of NetManager requests, delivered on the main thread.
 */
public interface INetListener {
    /**
     * methodId and extra come back as the caller gave them; NetManager's uploads always pass 0 as
     * extra.
     */
    void onNetResponse(int methodId, BaseResult result, int extra);

    void onNetResponseErr(int methodId, int errorCode, int extra, String message);

    void onDownLoadProgressCurSize(long curSize, long totalSize, int downId);

    void onDownLoadStatus(DownLoadStatus status, int downId);

    /** States of a download through NetManager; no download goes through it yet. */
    enum DownLoadStatus {
    }
}

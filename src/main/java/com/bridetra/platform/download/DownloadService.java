package com.bridetra.platform.download;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bridetra.platform.kwdownload.DownloadRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the game downloads of this run; the platform pages bind it through DownloadServiceManager.
 */
public class DownloadService extends Service {
    private final List<DownloadRecord> mRecords = new ArrayList<DownloadRecord>();

    public class Binder extends android.os.Binder {
        public DownloadService getDownloadService() {
            return DownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    /** Records are kept for this run only, so there is nothing saved to resume. */
    public void initResumeTask(Application application) {
    }

    public synchronized DownloadRecord getDownloadRecordByDownloadUrl(String downloadUrl) {
        for (DownloadRecord record : mRecords) {
            if (downloadUrl.equals(record.getDownloadUrl())) {
                return record;
            }
        }
        return null;
    }

    public synchronized DownloadRecord getDownloadRecordByPkg(String packageName) {
        for (DownloadRecord record : mRecords) {
            if (packageName.equals(record.getPackageName())) {
                return record;
            }
        }
        return null;
    }

    public synchronized DownloadRecord getDownloadRecordById(long gameId) {
        for (DownloadRecord record : mRecords) {
            if (record.getGameId() == gameId) {
                return record;
            }
        }
        return null;
    }

    /** The records with the given status, all of them for null; never null. */
    public synchronized List<DownloadRecord> getDownloadList(Integer status) {
        List<DownloadRecord> list = new ArrayList<DownloadRecord>();
        for (DownloadRecord record : mRecords) {
            if (status == null || record.getStatus() == status) {
                list.add(record);
            }
        }
        return list;
    }

    public synchronized int getDownloadSize() {
        return mRecords.size();
    }
}

/*
 * Android service that keeps a list of download records and runs one DownloadTask per record, to
 * start, pause, resume or cancel it. After each change it stores the whole list as JSON in private
 * preferences. Callers reach the service through the Binder returned by onBind. The public record
 * and task methods are all synchronized on the service, and so are the task listeners' record
 * updates, so the task threads and the callers share one consistent list. Each state change, along
 * with package install and uninstall and network changes from two receivers, is posted as a
 * Message to the DownloadServiceManager's message pump. The records are loaded once, in onCreate.
 */
package com.bridetra.platform.download;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import com.baidu.platformsdk.utils.NetworkUtils;
import com.bridetra.platform.kwdownload.DownloadManager;
import com.bridetra.platform.kwdownload.DownloadRecord;
import com.bridetra.platform.kwdownload.DownloadServiceManager;
import com.bridetra.platform.kwdownload.DownloadTask;
import com.bridetra.platform.kwdownload.OnDownloadStateChangeListener;
import com.bridetra.platform.kwdownload.message.Message;
import com.bridetra.platform.kwdownload.message.MessageType;
import com.bridetra.platform.kwdownload.utils.FileUtil;
import com.bridetra.platform.util.MyLogger;
import com.bridetra.platform.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Runs the game downloads the platform pages ask for, keeps their records (saved in the preferences file
 * dk_download) and posts each change to the download service manager's message pump.
 */
public class DownloadService extends Service {
    private static final String PREFS = "dk_download";
    private static final String KEY_RECORDS = "records";

    /**
     * The saved records, in insertion order; an entry stays after completion or failure and is
     * removed only on cancel.
     */
    private final List<DownloadRecord> mRecords = new ArrayList<DownloadRecord>();
    /**
     * Tasks by game id. A task enters on resume and leaves on cancel or completion; paused and
     * failed tasks stay, so a resume reuses them.
     */
    private final Map<Long, DownloadTask> mTasks = new HashMap<Long, DownloadTask>();
    private final DownloadManager mDownloadManager = new DownloadManager();

    private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The package name is the scheme-specific part of the package: URI.
            String packageName = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            // Any action other than added is reported as an uninstall; the filter only lets added
            // and removed through.
            post(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) ? MessageType.PACKAGE_INSTALL
                    : MessageType.PACKAGE_UNINSTALL, packageName);
        }
    };

    private final BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Posts only for a switch to Wi-Fi or to no network; a connection for which
            // Utils.isWifi is false but the network is available posts nothing.
            if (Utils.isWifi(context)) {
                post(MessageType.NET_SWITCH_WIFI, null);
            } else if (!NetworkUtils.isNetworkAvailable(context)) {
                post(MessageType.NET_SWITCH_NON, null);
            }
        }
    };

    public class Binder extends android.os.Binder {
        public DownloadService getDownloadService() {
            return DownloadService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        loadRecords();
        IntentFilter packages = new IntentFilter();
        packages.addAction(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        packages.addDataScheme("package");
        register(mPackageReceiver, packages);
        register(mNetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The system's broadcasts; Android 13 and later ask whether other apps may send them too. */
    private void register(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mPackageReceiver);
        unregisterReceiver(mNetReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new Binder, which only hands back this service.
        return new Binder();
    }

    /** Goes on with the downloads that were waiting or running when the game last stopped. */
    public synchronized void initResumeTask(Application application) {
        for (DownloadRecord record : new ArrayList<DownloadRecord>(mRecords)) {
            // Statuses 0 and 1 are the values that resumeDownloadTask and onReceiveFileLength set;
            // records that already have a task are skipped, so none gets two tasks.
            if ((record.getStatus() == 0 || record.getStatus() == 1) && !mTasks.containsKey(record.getGameId())) {
                resumeDownloadTask(application, record);
            }
        }
    }

    /**
     * Starts downloading a game, or goes on with its paused or failed download. The file goes to the app's
     * download folder; a non-empty fileMd5 is checked when it is complete.
     */
    public synchronized void addDownloadTask(String packageName, String gameName, String versionName,
            String iconUrl, String downloadUrl, String fileMd5) {
        // Keeps one record per download URL. A known URL is only resumed, and only from status 2
        // (set on pause) or 4 (set on error); queued, running and completed downloads are left
        // alone.
        DownloadRecord record = getDownloadRecordByDownloadUrl(downloadUrl);
        if (record != null) {
            if (record.getStatus() == 2 || record.getStatus() == 4) {
                resumeDownloadTask(this, record);
            }
            return;
        }
        // A new id is one more than the largest saved id, starting at 1: saved ids 1, 2 and 5 give
        // 6.
        long gameId = 1;
        for (DownloadRecord saved : mRecords) {
            gameId = Math.max(gameId, saved.getGameId() + 1);
        }
        // Falls back to a download folder in internal files when the external app folder is not
        // available.
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(getFilesDir(), "download");
        }
        dir.mkdirs();
        // The file is named after the package, or after the id when there is no package, for
        // example 7.apk.
        String name = TextUtils.isEmpty(packageName) ? String.valueOf(gameId) : packageName;
        record = new DownloadRecord(gameId, packageName, gameName, TextUtils.isEmpty(iconUrl) ? null : iconUrl,
                downloadUrl, new File(dir, name + ".apk").getAbsolutePath(), fileMd5);
        try {
            // The version name is stored as the version code only when it parses as a whole
            // number; otherwise setVersionCode is not called.
            record.setVersionCode(Long.parseLong(versionName));
        } catch (NumberFormatException e) {
        }
        mRecords.add(record);
        resumeDownloadTask(this, record);
    }

    public synchronized void pauseDownloadTask(long gameId) {
        DownloadTask task = mTasks.get(gameId);
        DownloadRecord record = getDownloadRecordById(gameId);
        if (task == null || record == null) {
            return;
        }
        mDownloadManager.getCacheQueue().remove(task);
        task.stop();
        record.setStatus(2);
        saveRecords();
        post(MessageType.DOWNLOAD_PAUSE, gameId);
    }

    /** Queues the record's download again; it goes on from where its progress file left it. */
    public synchronized void resumeDownloadTask(Context context, DownloadRecord record) {
        // Reuses the task kept from a pause or failure, so a record has at most one task.
        DownloadTask task = mTasks.get(record.getGameId());
        if (task == null) {
            task = new DownloadTask(mDownloadManager, record, new TaskListener(record));
            mTasks.put(record.getGameId(), task);
        }
        // The status goes back to 0 and is saved, and the prepare message is posted, all before
        // the task resumes, so the queueing message comes before any progress.
        record.setStatus(0);
        saveRecords();
        post(MessageType.DOWNLOAD_PAREPARE, record.getGameId());
        task.resume();
    }

    /** Stops the download and deletes its files and record. */
    public synchronized void cancelDownloadTask(long gameId) {
        DownloadRecord record = getDownloadRecordById(gameId);
        if (record == null) {
            return;
        }
        DownloadTask task = mTasks.remove(gameId);
        if (task != null) {
            task.cancel();
        }
        // Deletes the .cfg file kept next to the download as well as the download itself.
        FileUtil.deleteFileSafely(new File(record.getFileDestPath() + ".cfg"));
        FileUtil.deleteFileSafely(new File(record.getFileDestPath()));
        mRecords.remove(record);
        saveRecords();
        // Unlike a pause, the message carries the removed record rather than its id.
        post(MessageType.DOWNLOAD_CANCEL, record);
    }

    public synchronized void removeDownloadTask(String packageName) {
        DownloadRecord record = getDownloadRecordByPkg(packageName);
        if (record != null) {
            cancelDownloadTask(record.getGameId());
        }
    }

    public synchronized DownloadRecord getDownloadRecordByDownloadUrl(String downloadUrl) {
        for (DownloadRecord record : mRecords) {
            // The URL must not be null; the first record with an equal URL is returned.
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

    /**
     * Changes reach callers only through the manager's message pump; the service holds no
     * listeners of its own.
     */
    private void post(MessageType type, Object data) {
        Message msg = new Message();
        msg.mType = type;
        msg.mData = data;
        DownloadServiceManager.getInstance().getMessagePump().post(msg);
    }

    private void loadRecords() {
        // When nothing is saved yet, the list stays empty.
        String saved = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_RECORDS, null);
        if (saved == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                // A bad entry stops the load, and the records read before it are kept.
                mRecords.add(DownloadRecord.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            MyLogger.getLogger("DownloadService").e(e.getMessage());
        }
    }

    /**
     * Rewrites the whole list as one JSON array, and apply writes it out in the background. A
     * record whose toJson fails ends the loop, and the records put before it are still saved.
     */
    private synchronized void saveRecords() {
        JSONArray array = new JSONArray();
        try {
            for (DownloadRecord record : mRecords) {
                array.put(record.toJson());
            }
        } catch (JSONException e) {
            MyLogger.getLogger("DownloadService").e(e.getMessage());
        }
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_RECORDS, array.toString()).apply();
    }

    private static String md5(File file) throws Exception {
        // Hashes the file in 8 KB blocks and returns the digest as 32 hex digits, which onComplete
        // compares with the record's signature ignoring case.
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            // b & 0xff turns each byte into a value from 0 to 255, printed as two hex digits, so
            // 10 becomes 0a.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Turns one task's reports into record changes and messages. */
    private class TaskListener implements OnDownloadStateChangeListener {
        private final DownloadRecord mRecord;

        TaskListener(DownloadRecord record) {
            mRecord = record;
        }

        @Override
        public void onReceiveFileLength(long downloadedLength, long fileLength) {
            synchronized (DownloadService.this) {
                // Reports for a record that is already paused, completed or failed (status above
                // 1) are dropped, so a late report from a stopped task does not undo a pause.
                if (mRecord.getStatus() > 1) {
                    return;
                }
                mRecord.setFileLength(fileLength);
                mRecord.setDownloadedLength(downloadedLength);
                mRecord.setStatus(1);
                // The lengths are saved here, while later progress updates only the record in
                // memory.
                saveRecords();
            }
            post(MessageType.DOWNLOAD_DOWNLOADING, mRecord);
        }

        @Override
        public void onProgressUpdate(DownloadRecord downloadRecord) {
            synchronized (DownloadService.this) {
                if (downloadRecord.getStatus() > 1) {
                    return;
                }
                downloadRecord.setStatus(1);
            }
            post(MessageType.DOWNLOAD_DOWNLOADING, downloadRecord);
        }

        @Override
        public void onComplete(DownloadRecord downloadRecord) {
            // The MD5 is computed before the lock is taken, so hashing a large file does not block
            // other calls.
            File file = new File(downloadRecord.getFileDestPath());
            boolean good = true;
            // With no signature the file is accepted without a check; a read failure counts as a
            // mismatch.
            if (!TextUtils.isEmpty(downloadRecord.getSignature())) {
                try {
                    good = downloadRecord.getSignature().equalsIgnoreCase(md5(file));
                } catch (Exception e) {
                    good = false;
                }
            }
            synchronized (DownloadService.this) {
                // The task is dropped in both cases, so a retry after a mismatch builds a new
                // task.
                mTasks.remove(downloadRecord.getGameId());
                if (good) {
                    downloadRecord.setFileLength(file.length());
                    downloadRecord.setDownloadedLength(file.length());
                    downloadRecord.setStatus(3);
                } else {
                    MyLogger.getLogger("DownloadService").e("md5 mismatch: " + downloadRecord.getDownloadUrl());
                    // Deletes the mismatched file and zeroes the downloaded length, so the record
                    // shows no progress.
                    FileUtil.deleteFileSafely(file);
                    downloadRecord.setDownloadedLength(0);
                    downloadRecord.setStatus(4);
                }
                saveRecords();
            }
            if (good) {
                post(MessageType.DOWNLOAD_COMPLETE, downloadRecord);
            } else {
                post(MessageType.DOWNLOAD_ERROR, downloadRecord.getGameId());
            }
        }

        @Override
        public void onError(DownloadRecord downloadRecord, Exception e) {
            MyLogger.getLogger("DownloadService").e("download failed: " + downloadRecord.getDownloadUrl() + " " + e);
            synchronized (DownloadService.this) {
                // The task is kept. initResumeTask skips a status-4 record at the next start,
                // while addDownloadTask with the same URL resumes it.
                downloadRecord.setStatus(4);
                saveRecords();
            }
            post(MessageType.DOWNLOAD_ERROR, downloadRecord.getGameId());
        }
    }
}

/*
 * Downloads an APK on a daemon thread into "<save path>.part" and renames it to the save path once
 * the body is complete. The file is then handed to the installer on the main thread and the
 * callback gets 0 with the absolute path; an I/O failure deletes the part file and reports -1 with
 * a resource text. One canceled flag is shared by the caller's thread, the worker and the
 * main-thread runnables. It stops the read loop and suppresses progress and failure reports.
 * Progress is posted to the main thread once per buffer read.
 */
package com.baidu.platformsdk.account.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ExternalStorageUtils;
import com.baidu.platformsdk.utils.LogUtils;
import com.baidu.platformsdk.wxpay.IPayCallback;
import com.bridetra.platform.kwdownload.utils.PackageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an APK the login page needs (the login plugin, the 玩刻 app) over HTTP into external
 * storage and hands it to the system installer. Progress and the result arrive on the main thread.
 */
public class LoginDownloadManager
{
    /**
     * Told how much of the file has arrived; total is -1 while the server did not say.
     */
    public interface OnProgressListener
    {
        void onProgress(long downloaded, long total);
    }

    /**
     * Both APKs go into a "bdp" folder under external storage; for a storage path "/sdcard" the 玩刻
     * file is "/sdcard/bdp/bdp_wanke.apk".
     */
    private static final String SAVE_DIR = "bdp";
    private static final String WK_APK_NAME = "bdp_wanke.apk";
    private static final String PLUGIN_APK_NAME = "bdp_login_plugin.apk";

    private final Context context;
    private final OnProgressListener progressListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by cancel and read by other threads, hence volatile; it is shared by every download
     * of this manager.
     */
    private volatile boolean canceled;

    public LoginDownloadManager(Context context, OnProgressListener progressListener)
    {
        // The application context is kept, so the manager does not hold the passed activity alive
        // while a download runs.
        this.context = context.getApplicationContext();
        this.progressListener = progressListener;
    }

    /**
     * Where the 玩刻 APK is saved.
     */
    public static String getWkSavePath()
    {
        return ExternalStorageUtils.getExternalStoragePath() + File.separator + SAVE_DIR + File.separator
                + WK_APK_NAME;
    }

    private static String getPluginSavePath()
    {
        return ExternalStorageUtils.getExternalStoragePath() + File.separator + SAVE_DIR + File.separator
                + PLUGIN_APK_NAME;
    }

    public void startPlugDownload(String url, IPayCallback callback)
    {
        download(url, getPluginSavePath(), callback);
    }

    public void startWkDownload(String url, IPayCallback callback)
    {
        download(url, getWkSavePath(), callback);
    }

    /**
     * Stops the download; the part already written is removed and no result is reported.
     */
    public void cancel()
    {
        canceled = true;
    }

    private void download(final String url, final String savePath, final IPayCallback callback)
    {
        // Resetting here discards a cancel made before this start, so cancel only affects
        // downloads already running.
        canceled = false;
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                File apk = new File(savePath);
                // Writing to a separate part file keeps an incomplete download from ever sitting
                // under the APK name.
                File part = new File(savePath + ".part");
                try
                {
                    fetch(url, part);
                    // fetch returns normally when its loop stops on cancel, so the cancel must be
                    // checked here before the rename.
                    if (canceled)
                    {
                        part.delete();
                        return;
                    }
                    // The old APK is removed first so the rename can put the new one in its place.
                    if (apk.exists())
                    {
                        apk.delete();
                    }
                    // A failed rename becomes an IOException, so it takes the same path as a
                    // network failure: part deleted, -1 reported.
                    if (!part.renameTo(apk))
                    {
                        throw new IOException("rename failed: " + part);
                    }
                    installAndReport(apk, callback);
                }
                catch (IOException e)
                {
                    LogUtils.error(LogUtils.LOG_TAG, "login download failed: " + e.getMessage());
                    part.delete();
                    // After a cancel the failure is only logged, keeping cancel's promise that no
                    // result is reported.
                    if (!canceled)
                    {
                        report(callback, -1, ResourceHelper.getString(context, "bdp_login_download_fail"));
                    }
                }
            }
        }, "bdp-login-download");
        // Daemon, so a running download does not keep the process's JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    private void fetch(String url, File target) throws IOException
    {
        File dir = target.getParentFile();
        // Creates the bdp folder on first use; a path without a parent skips this.
        if (dir != null && !dir.exists() && !dir.mkdirs())
        {
            throw new IOException("cannot create " + dir);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A connect or read stall over 15 seconds throws a SocketTimeoutException, an IOException,
        // into the caller's catch.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        InputStream in = null;
        OutputStream out = null;
        try
        {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + code);
            }
            // getContentLength gives -1 when the server sends no length, which the listener
            // receives as the total.
            long total = connection.getContentLength();
            long downloaded = 0;
            in = connection.getInputStream();
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            // Cancel is checked before each read, so the loop stops within one 8192-byte buffer of
            // the cancel.
            while (!canceled && (n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
                downloaded += n;
                // One post per buffer: a 1 MB body at full 8 KB reads gives 128 progress posts.
                notifyProgress(downloaded, total);
            }
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
            if (out != null)
            {
                out.close();
            }
            connection.disconnect();
        }
    }

    private void notifyProgress(final long downloaded, final long total)
    {
        if (progressListener == null)
        {
            return;
        }
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Progress posts already queued when cancel is called are dropped here.
                if (!canceled)
                {
                    progressListener.onProgress(downloaded, total);
                }
            }
        });
    }

    private void report(final IPayCallback callback, final int status, final String desc)
    {
        if (callback == null)
        {
            return;
        }
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onCallback(status, desc);
            }
        });
    }

    /**
     * No cancel check on this path: once the rename has happened, the installer is launched and 0
     * is reported even if cancel comes later.
     */
    private void installAndReport(final File apk, final IPayCallback callback)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                PackageUtil.installApk(context, apk.getAbsolutePath(), null);
                if (callback != null)
                {
                    callback.onCallback(0, apk.getAbsolutePath());
                }
            }
        });
    }
}

/*
 * Queues an APK download with the system DownloadManager and opens the package installer once that
 * particular download completes. The file goes to the app's external Downloads directory, named
 * after the URL's last path segment, and a notification is shown during and after the download. A
 * receiver registered on the application context matches the completion broadcast by download id,
 * unregisters itself, and starts an install intent on the downloaded file's URI.
 */
package com.bridetra.platform.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

/**
 * Downloads a game through the system DownloadManager and opens the installer when it is done.
 */
public class DownAndInstall {

    public static void startDownloadByDownLoadManager(Activity activity, String url) {
        // The application context outlives the passed activity, so the receiver and the later
        // startActivity do not depend on it.
        final Context context = activity.getApplicationContext();
        final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setMimeType("application/vnd.android.package-archive");
        // The file name is the URL's last path segment; a URL ending in /games/app.apk saves
        // app.apk.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                Uri.parse(url).getLastPathSegment());
        // The id returned by enqueue is captured so the receiver can ignore completions of other
        // downloads.
        final long downloadId = manager.enqueue(request);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // A missing extra reads as -1 and goes through the same id comparison as any other
                // value.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                    return;
                }
                // Unregistering once the matching broadcast arrives means each call's receiver
                // handles a single completion.
                ctx.unregisterReceiver(this);
                // The downloaded file's URI is null when the download did not succeed, and the
                // installer is then skipped.
                Uri apk = manager.getUriForDownloadedFile(downloadId);
                if (apk != null) {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(apk, "application/vnd.android.package-archive");
                    // NEW_TASK is needed when starting from a non-activity context, and the read
                    // grant lets the installer open the file behind the URI.
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ctx.startActivity(install);
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
    }
}

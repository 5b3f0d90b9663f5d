/*
 * Runs game downloads through BDGameSDK.downLoad against a local FileServer serving 300 KB, with
 * DownloadService bound into the application so the platform reaches this instance. The first test
 * covers progress and pause, resume with a ranged request, the install intent, a record saved for
 * the next service, and cancelling. The other tests cover failed answers, retries, and a later
 * download still finishing. Download threads post to the main looper, so waits keep idling it.
 */
package com.bridetra.platform.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.bridetra.platform.DKPlatformInternal;
import com.bridetra.platform.kwdownload.DownloadRecord;
import com.bridetra.platform.kwdownload.FileServer;
import com.bridetra.platform.kwdownload.weight.DownloadingView;
import com.bridetra.platform.ui.DownloadManagerActivity;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private static final int KB = 1024;

    private FileServer server;
    private Activity game;
    private DownloadService service;
    private LinearLayout managerList;

    @Before
    public void setUp() throws Exception {
        // Serves 300 KB, held in server.data and used for the expected checksum.
        server = new FileServer(300 * KB);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        service = Robolectric.buildService(DownloadService.class).create().get();
        // Any bindService call for DownloadService gets this instance's binder, so the SDK and the
        // test share one service.
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(game, DownloadService.class), service.onBind(null));
        DKPlatformInternal.getInstance().init(game, false);
        // Delivers the bind and init callbacks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the download threads, handing their messages to the views meanwhile. */
    private static void waitUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Finds a view by resource name through ResourceHelper.
     */
    private static View find(View root, String id) {
        return root.findViewById(ResourceHelper.getId(root.getContext(), id));
    }

    private static String text(View root, String id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    /**
     * Starts the manager activity from the intent the platform fired; the list must hold exactly
     * one row.
     */
    private DownloadingView openManagerScreen() {
        DKPlatformInternal.getInstance().getDownloadTasks().startDownloadManagerActivity(game);
        Intent screen = shadowOf(game).getNextStartedActivity();
        DownloadManagerActivity manager = Robolectric.buildActivity(DownloadManagerActivity.class, screen).setup().get();
        managerList = (LinearLayout) find(manager.getWindow().getDecorView(), "dk_download_manager_list");
        assertEquals(1, managerList.getChildCount());
        return (DownloadingView) managerList.getChildAt(0);
    }

    /**
     * Lower-case hex, two digits per byte.
     */
    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    @Test
    public void downloadPausesResumesShowsInTheListInstallsAndCancels() throws Exception {
        // The gate holds the server partway through the file, so the download stalls at 132 KB
        // until it is counted down.
        server.gate = new CountDownLatch(1);
        String url = server.url("/game.apk");
        BDGameSDK.downLoad("com.example.game", "示例游戏", "3", null, url, md5(server.data), "1000");
        final DownloadRecord record = service.getDownloadRecordByDownloadUrl(url);
        waitUntil(() -> record.getDownloadedLength() == 132 * KB);

        DownloadingView row = openManagerScreen();
        assertEquals("示例游戏", text(row, "manager_activity_download_list_item_name"));
        // 132 of 300 KB is 44 percent.
        assertEquals(44, ((ProgressBar) find(row, "manager_activity_download_list_item_progress")).getProgress());

        // The first click pauses the download: status 2 and "已暂停".
        find(row, "download_item_action_iv").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, record.getStatus());
        assertEquals("已暂停", text(row, "manager_activity_download_list_item_text_percent"));
        Thread.sleep(200); // the stopped worker writes what it had read
        server.gate.countDown();
        // Setting the gate to null lets later requests through unheld.
        server.gate = null;
        // The second click resumes the download.
        find(row, "download_item_action_iv").performClick();
        View install = find(row, "btn_game_download_text");
        waitUntil(() -> install.getVisibility() == View.VISIBLE);
        // Status 3 is finished, with the install button shown and progress at 100.
        assertEquals(3, record.getStatus());
        // The third request asks for a range from the bytes already on disk; 132 KB is 135168,
        // hence "bytes=1…".
        assertTrue(server.requests.get(2).startsWith("/game.apk bytes=1"));
        assertEquals(3, server.requests.size());
        assertEquals(100, ((ProgressBar) find(row, "manager_activity_download_list_item_progress")).getProgress());

        // Install fires ACTION_VIEW with the APK MIME type through the file-provider URI of the
        // saved file, whose bytes must equal the served data.
        install.performClick();
        Intent installer = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("com.baidu.platformsdk.bdgame.fileprovider", installer.getData().getAuthority());
        assertEquals(record.getFileDestPath(), installer.getData().getPath());
        assertArrayEquals(server.data, Files.readAllBytes(new File(record.getFileDestPath()).toPath()));

        // the record is saved: the service of the next run knows the finished download
        assertEquals(3, Robolectric.buildService(DownloadService.class).create().get()
                .getDownloadRecordByDownloadUrl(url).getStatus());

        // Clicking the row reveals cancel. Confirming with btnB deletes the file and the row, and
        // removes the record from both this service and a newly created one.
        row.performClick();
        find(row, "download_item_action_cancel_textview").performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "btnB").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(record.getFileDestPath()).exists());
        assertEquals(0, managerList.getChildCount());
        assertNull(service.getDownloadRecordByDownloadUrl(url));
        assertEquals(0, service.getDownloadSize());
        assertEquals(0, Robolectric.buildService(DownloadService.class).create().get().getDownloadSize());
    }

    @Test
    public void failedAnswerIsRetriedThenShownAsFailed() throws Exception {
        // Only this download exists, so the list's first record is it; status 4 is failed.
        BDGameSDK.downLoad("com.example.broken", "坏游戏", "1", null, server.url("/broken.apk"), "", "1000");
        final DownloadRecord record = service.getDownloadList(null).get(0);
        waitUntil(() -> record.getStatus() == 4);
        DownloadingView row = openManagerScreen();
        assertEquals("下载失败，请重试", text(row, "manager_activity_download_list_item_text_percent"));

        find(row, "download_item_action_iv").performClick();
        // Retrying makes 22 requests in all across both runs and ends failed again.
        waitUntil(() -> server.requests.size() == 22 && record.getStatus() == 4);
    }

    @Test
    public void rowOfARetriedDownloadShowsItsProgressAgain() throws Exception {
        String url = server.url("/game.apk");
        // The checksum given is for empty data, not server.data, so the finished file is refused
        // and the record ends at status 4.
        BDGameSDK.downLoad("com.example.game", "示例游戏", "3", null, url, md5(new byte[0]), "1000");
        final DownloadRecord record = service.getDownloadRecordByDownloadUrl(url);
        waitUntil(() -> record.getStatus() == 4);
        DownloadingView row = openManagerScreen();
        View bar = find(row, "manager_activity_download_list_item_progress");
        // A failed row hides its progress bar.
        assertEquals(View.GONE, bar.getVisibility());

        // Holds the retry at 132 KB so the row can be checked mid-download.
        server.gate = new CountDownLatch(1);
        find(row, "download_item_action_iv").performClick();
        waitUntil(() -> record.getDownloadedLength() == 132 * KB);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, find(row, "manager_activity_download_list_item_text_progress").getVisibility());
        // Releases the server thread that is still waiting on the gate.
        server.gate.countDown();
    }

    @Test
    public void failedAnswerWithAPageHoldsNoConnection() throws Exception {
        // After the missing file's failures and its retry, the second download must still reach
        // status 3.
        BDGameSDK.downLoad("com.example.missing", "缺游戏", "1", null, server.url("/missing.apk"), "", "1000");
        final DownloadRecord missing = service.getDownloadList(null).get(0);
        waitUntil(() -> missing.getStatus() == 4);
        find(openManagerScreen(), "download_item_action_iv").performClick();
        waitUntil(() -> server.requests.size() == 22 && missing.getStatus() == 4);

        String url = server.url("/game.apk");
        BDGameSDK.downLoad("com.example.game", "示例游戏", "3", null, url, md5(server.data), "1000");
        final DownloadRecord record = service.getDownloadRecordByDownloadUrl(url);
        waitUntil(() -> record.getStatus() == 3);
    }
}

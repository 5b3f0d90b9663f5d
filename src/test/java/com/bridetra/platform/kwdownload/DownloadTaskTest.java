/*
 * Tests DownloadTask against a local FileServer: ranged fetching, stopping partway, the binary
 * .cfg progress file, resuming from that file, recovering from a whole-file answer that was cut
 * short, and following a redirect. A Listener lets each test wait until the task reports
 * completion or an error. Every test creates its own server, and tearDown stops it.
 */
package com.bridetra.platform.kwdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private static final int KB = 1024;

    private FileServer server;
    /**
     * A single plain manager serves each task in a test, including the second task that resumes
     * the first one's record.
     */
    private final DownloadManager manager = new DownloadManager();

    @After
    public void tearDown() {
        // Each test assigns server before it uses it, so this always stops the server the test
        // created.
        server.stop();
    }

    /** What a task reports. */
    private static class Listener implements OnDownloadStateChangeListener {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile because the download thread writes it and the test thread reads it after await.
         */
        volatile Exception error;

        public void onReceiveFileLength(long downloadedLength, long fileLength) {
        }

        public void onProgressUpdate(DownloadRecord downloadRecord) {
        }

        public void onComplete(DownloadRecord downloadRecord) {
            done.countDown();
        }

        public void onError(DownloadRecord downloadRecord, Exception e) {
            error = e;
            done.countDown();
        }
    }

    /**
     * The destination is the URL path without its leading slash, under the app's files directory.
     * For example, "/game.apk" becomes files/game.apk.
     */
    private DownloadRecord record(String path) {
        File dest = new File(RuntimeEnvironment.getApplication().getFilesDir(), path.substring(1));
        return new DownloadRecord(1, "com.example.game", "示例", null, server.url(path), dest.getPath(), "");
    }

    /**
     * Busy-waits in 10 ms steps and fails with "timed out" once the deadline passes.
     */
    private static void waitUntil(long timeoutMs, java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void downloadsInRangesKeepsAProgressFileAndResumesFromIt() throws Exception {
        server = new FileServer(300 * KB);
        server.gate = new CountDownLatch(1);
        final DownloadRecord record = record("/game.apk");
        DownloadTask task = new DownloadTask(manager, record, new Listener());
        task.resume();
        // the first 100 KB come in one range, the rest in a second range that stalls after 50 KB
        waitUntil(5000, () -> record.getDownloadedLength() == 100 * KB + 32 * KB);
        task.stop();
        // The pause lets the task stop before the gate is released. Otherwise the stalled answer
        // could be delivered to it and finish the download.
        Thread.sleep(200);
        server.gate.countDown();
        assertEquals(Arrays.asList("/game.apk bytes=0-102399", "/game.apk bytes=102400-307199"), server.requests);

        // progress file: threads, length, next chunk, then start/end of each worker's range
        File cfg = new File(record.getFileDestPath() + ".cfg");
        // The file is read as nine big-endian longs (72 bytes). Slots 3 and 4 are the first
        // worker's range, 100 KB to 100 KB, which is finished. Slots 5 and 6 run from resumeAt to
        // 300 KB. Slots 7 and 8 are an unused third range (0 to 0).
        long[] slots = new long[9];
        try (FileChannel channel = new RandomAccessFile(cfg, "r").getChannel()) {
            LongBuffer longs = channel.map(FileChannel.MapMode.READ_ONLY, 0, 72).asLongBuffer();
            longs.get(slots);
        }
        long resumeAt = slots[5];
        assertArrayEquals(new long[] {3, 300 * KB, 300 * KB, 100 * KB, 100 * KB, resumeAt, 300 * KB, 0, 0}, slots);
        // resumeAt is at least the 132 KB recorded and at most 150 KB, because the server sent 100
        // KB plus 50 KB before the gate.
        assertTrue(resumeAt >= 132 * KB && resumeAt <= 150 * KB);
        byte[] partial = Files.readAllBytes(new File(record.getFileDestPath()).toPath());
        // Every byte before resumeAt already matches the server's data, so resuming from there
        // cannot leave a gap.
        assertArrayEquals(Arrays.copyOf(server.data, (int) resumeAt), Arrays.copyOf(partial, (int) resumeAt));

        // a new task for the record (as after a restart) asks only for the missing part
        server.gate = null;
        Listener listener = new Listener();
        new DownloadTask(manager, record, listener).resume();
        assertTrue(listener.done.await(10, TimeUnit.SECONDS));
        assertNull(listener.error);
        // The resumed task makes exactly one more request, for resumeAt through the last byte
        // (307199).
        assertEquals(Arrays.asList("/game.apk bytes=" + resumeAt + "-307199"), server.requests.subList(2, 3));
        assertEquals(3, server.requests.size());
        assertArrayEquals(server.data, Files.readAllBytes(new File(record.getFileDestPath()).toPath()));
        // After completion the progress file is removed, possibly slightly later, so the test
        // waits for it.
        waitUntil(1000, () -> !cfg.exists());
    }

    @Test
    public void wholeFileAnswerCutShortIsFetchedAgain() throws Exception {
        server = new FileServer(150 * KB);
        // The server answers the whole file with status 200 even though a range was asked for, and
        // sends only 50 KB. cut is reset after that one answer, so the second request gets all 150
        // KB.
        server.whole = true;
        server.cut = 50 * KB;
        DownloadRecord record = record("/game.apk");
        Listener listener = new Listener();
        new DownloadTask(manager, record, listener).resume();
        assertTrue(listener.done.await(10, TimeUnit.SECONDS));
        assertNull(listener.error);
        assertEquals(2, server.requests.size());
        assertArrayEquals(server.data, Files.readAllBytes(new File(record.getFileDestPath()).toPath()));
    }

    @Test
    public void followsRedirects() throws Exception {
        // /old.apk answers with a 302 to /game.apk. The task repeats its first range there and
        // then fetches 102400-153599, the tail of the 150 KB file.
        server = new FileServer(150 * KB);
        DownloadRecord moved = record("/old.apk");
        Listener listener = new Listener();
        new DownloadTask(manager, moved, listener).resume();
        assertTrue(listener.done.await(10, TimeUnit.SECONDS));
        assertNull(listener.error);
        assertEquals(Arrays.asList("/old.apk bytes=0-102399", "/game.apk bytes=0-102399",
                "/game.apk bytes=102400-153599"), server.requests);
        assertArrayEquals(server.data, Files.readAllBytes(new File(moved.getFileDestPath()).toPath()));
    }
}

/*
 * Drives DefaultDownloadInterface against a local ApkServer that sends the first half of a
 * 100,000-byte body and then blocks on its gate, so each test can act while the download sits at
 * exactly 50%. The listener set in serve turns every callback into a string in calls ("pre", "50%
 * 50000/100000", "done <path>"), and id keeps the reference given to onPreExecute so status() can
 * query that download. Each test starts through startAndWaitForHalf, counts the gate down to
 * release the rest, and uses idleUntil to run the main looper so broadcasts and observer callbacks
 * reach the listener.
 */
package com.tortafen.downloadmanager.manager;

import static com.tortafen.downloadmanager.ApkServer.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.tortafen.downloadmanager.ApkServer;
import com.tortafen.downloadmanager.R;
import com.tortafen.downloadmanager.manager.inteface.ProgressListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DefaultDownloadInterfaceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] apk = new byte[100_000];
    private final List<String> calls = new ArrayList<>();
    /**
     * One interface serves every step of a test, so a second start or a destroy acts on the same
     * object that ran the first download.
     */
    private final DefaultDownloadInterface download = new DefaultDownloadInterface();
    private File folder;
    private ApkServer server;
    /**
     * Stays 0 until onPreExecute runs; the pause test queries id 1 directly for that reason.
     */
    private long id;

    @Before
    public void serve() throws Exception {
        // The body is otherwise all zeros, so a file cut short or with its second half zero-filled
        // fails the byte comparison at the end.
        apk[apk.length - 1] = 7;
        folder = new File(context.getCacheDir(), "dl");
        // Held: the server writes bytes 0 to 49,999, flushes, then waits until gate is counted
        // down, in this method's stop or in a test.
        server = new ApkServer(apk, true);
        download.setDownloadUrl(server.url("/app.apk")).setFileName("a.apk").setListener(new ProgressListener() {
            public void onPreExecute(long reference) {
                id = reference;
                calls.add("pre");
            }

            public void onProgressUpdate(int progress, long downloadSize, long totalSize) {
                calls.add(progress + "% " + downloadSize + "/" + totalSize);
            }

            public void onDownloadDone(String filePath) {
                calls.add("done " + filePath);
            }
        });
    }

    @After
    public void stop() {
        server.stop();
    }

    private int status() {
        return download.queryDownloadStatusById(id);
    }

    private void startAndWaitForHalf() throws InterruptedException {
        download.startDownload(context, folder.getPath());
        // 50% 50000/100000 is 50,000 of 100,000 bytes, so once this line is recorded the server is
        // parked on its gate and nothing more arrives until the test opens it.
        idleUntil(() -> calls.contains("50% 50000/100000"));
    }

    @Test
    public void downloadIsEnqueuedReportsProgressAndIsDoneOnceForItsOwnId() throws Exception {
        startAndWaitForHalf();
        Cursor request = context.getSystemService(DownloadManager.class).query(new DownloadManager.Query().setFilterById(id));
        assertTrue(request.moveToFirst());
        assertEquals("a.apk", request.getString(request.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)));
        assertEquals(context.getString(R.string.download_status_downloading),
                request.getString(request.getColumnIndexOrThrow(DownloadManager.COLUMN_DESCRIPTION)));
        assertEquals("application/vnd.android.package-archive",
                request.getString(request.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE)));
        request.close();
        // A completion broadcast for another id, sent before this download ends; the single done
        // counted later shows it must not be taken as this download's end.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        server.gate.countDown();
        String path = new File(folder, "a.apk").getAbsolutePath();
        idleUntil(() -> calls.contains("done " + path));
        // A second completion broadcast for the real id after done was already reported; the count
        // below shows it must not report done again.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The condition holds at once, so this just runs the main looper one more time to deliver
        // the broadcast just sent.
        idleUntil(() -> true);

        assertEquals("pre", calls.get(0));
        assertEquals(1, calls.stream().filter(call -> call.startsWith("done")).count());
        assertTrue(calls.indexOf("100% 100000/100000") < calls.indexOf("done " + path));
        assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void aSecondStartLeavesOneReceiverAndObserverAndDestroyAfterDoneIsSafe() throws Exception {
        startAndWaitForHalf();
        // Starts again while the first download is still parked at half; exactly one observer on
        // my_downloads must remain, so a restart must not register a second one.
        download.setFileName("b.apk").startDownload(context, folder.getPath());
        assertEquals(1, shadowOf(context.getContentResolver())
                .getContentObservers(Uri.parse("content://downloads/my_downloads")).size());
        server.gate.countDown();
        String path = new File(folder, "b.apk").getAbsolutePath();
        idleUntil(() -> calls.contains("done " + path) && status() == DownloadManager.STATUS_SUCCESSFUL);
        idleUntil(() -> true);

        // Only one done, for b.apk, even though a.apk was started first.
        assertEquals(1, calls.stream().filter(call -> call.startsWith("done")).count());
        // Destroying after the download has finished must still remove the observer.
        download.onDestroy(context);
        assertTrue(shadowOf(context.getContentResolver())
                .getContentObservers(Uri.parse("content://downloads/my_downloads")).isEmpty());
    }

    @Test
    public void cancelDoesNothingBeforeStartAndRemovesAfter() throws Exception {
        // Cancel before any start is expected to do nothing and not throw.
        download.cancelDownload();
        startAndWaitForHalf();

        download.cancelDownload();
        server.gate.countDown();

        // Right after cancel the id no longer resolves, so the status query gives -1; the file is
        // removed later, hence the wait below.
        assertEquals(-1, status());
        File file = new File(folder, "a.apk");
        idleUntil(() -> !file.exists());
        assertFalse(calls.stream().anyMatch(call -> call.startsWith("done")));
    }

    @Test
    public void pauseAndContinueToggleOnlyRunningAndPausedDownloads() throws Exception {
        // With nothing enqueued the status query gives -1.
        assertEquals(-1, download.queryDownloadStatusById(1));
        startAndWaitForHalf();

        download.pauseOrContinueDownloading(context);
        assertEquals(DownloadManager.STATUS_PAUSED, status());
        server.gate.countDown();
        // Gives the server time to send the second half while the download is paused; no 100% or
        // done may arrive before it is continued.
        Thread.sleep(300);
        idleUntil(() -> true);
        assertFalse(calls.stream().anyMatch(call -> call.startsWith("100%") || call.startsWith("done")));

        download.pauseOrContinueDownloading(context);
        assertEquals(DownloadManager.STATUS_RUNNING, status());
        idleUntil(() -> calls.get(calls.size() - 1).startsWith("done"));
        // A third toggle on a finished download leaves it STATUS_SUCCESSFUL.
        download.pauseOrContinueDownloading(context);
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, status());
    }

    @Test
    public void onDestroyStopsListenerCalls() throws Exception {
        // Destroying a new instance that never started must not fail.
        new DefaultDownloadInterface().onDestroy(context);
        startAndWaitForHalf();

        download.onDestroy(context);
        // Cleared after destroy, so any entry added later is a listener call that should have
        // stopped; the download itself still completes, as the status wait shows.
        calls.clear();
        server.gate.countDown();

        idleUntil(() -> status() == DownloadManager.STATUS_SUCCESSFUL);
        idleUntil(() -> true);
        assertTrue(calls.isEmpty());
    }
}

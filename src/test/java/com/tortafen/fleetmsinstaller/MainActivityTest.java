/*
 * Launches MainActivity under Robolectric, with or without a "url" extra, and checks the toast,
 * the storage permission request, the update button, the full download into the cleared external
 * cache followed by an install intent, and the lifecycle log. launch builds the intent and drives
 * the activity to resumed. The download test uses ApkServer held at half, so it can check the
 * progress text both at 50% and at 100%.
 */
package com.tortafen.fleetmsinstaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tortafen.downloadmanager.ApkServer;
import com.tortafen.downloadmanager.manager.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static ActivityController<MainActivity> launch(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // A null url leaves the extra out entirely, which is the no-link case.
        if (url != null) {
            intent.putExtra("url", url);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void launchWithUrlAsksForStorageAndShowsUpdateButton() {
        MainActivity activity = launch("http://127.0.0.1/app.apk").get();

        assertEquals("已取得下載連結, 請按更新按鈕！", ShadowToast.getTextOfLatestToast());
        // Write and then read storage permissions are requested, in that order, when neither is
        // granted.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_btn).getVisibility());
    }

    @Test
    public void launchWithoutUrlHidesUpdateButtonAndGrantedStorageIsNotAsked() {
        // Granting write storage alone is enough for no permission request to be made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch(null).get();

        assertEquals("未取得下載連結", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(View.GONE, activity.findViewById(R.id.main_btn).getVisibility());
    }

    @Test
    public void updateDownloadsIntoClearedCacheShowsProgressAndStartsInstall() throws Exception {
        byte[] apk = new byte[300_000];
        // Seed 1 keeps the random body the same on every run, and random bytes let the final
        // comparison catch any chunk lost or out of order.
        new Random(1).nextBytes(apk);
        ApkServer server = new ApkServer(apk, true);
        try {
            MainActivity activity = launch(server.url("/app.apk")).get();
            File cache = activity.getExternalCacheDir();
            File stale = new File(cache, "old.apk");
            // A leftover file in the cache shows that pressing update clears the folder before
            // downloading.
            assertTrue(stale.createNewFile());
            ShadowActivity phone = shadowOf(activity);
            // Takes the permission request off the started-activity queue, so the next entry is
            // the install intent.
            phone.getNextStartedActivity(); // the permission request
            TextView text = activity.findViewById(R.id.main_tv);
            DownloadManager units = new DownloadManager();
            // Expected text at half: 150,000 over 300,000 bytes, formatted with the same
            // formatByUnit the activity shows.
            String half = units.formatByUnit(apk.length / 2) + "/" + units.formatByUnit(apk.length);

            activity.findViewById(R.id.main_btn).performClick();
            // The progress text has the form "<done>/<total> 下載: <percent>%"; reaching 50% means
            // the server is parked on its gate.
            ApkServer.idleUntil(() -> text.getText().toString().equals(half + " 下載: 50%"));
            server.gate.countDown();
            Intent[] install = new Intent[1];
            // The one-slot array lets the lambda hand out the intent it finds; the wait ends when
            // an activity start is seen.
            ApkServer.idleUntil(() -> (install[0] = phone.getNextStartedActivity()) != null);

            assertFalse(stale.exists());
            assertArrayEquals(apk, Files.readAllBytes(new File(cache, "FleetMsCar.apk").toPath()));
            String size = units.formatByUnit(apk.length);
            assertEquals(size + "/" + size + " 下載: 100%", text.getText().toString());
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            // The install intent opens the apk through a content URI under the fileProvider
            // authority and the download path, with the apk media type and a read grant.
            assertEquals("content://com.tortafen.fleetmsinstaller.fileProvider/download/FleetMsCar.apk",
                    install[0].getData().toString());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void stopFinishesAndEachStepIsLogged() {
        ActivityController<MainActivity> controller = launch(null);
        // Stopping alone is enough for the activity to finish itself.
        controller.stop();

        assertTrue(controller.get().isFinishing());
        List<String> steps = new ArrayList<>();
        ShadowLog.getLogsForTag("MainActivity").forEach(item -> steps.add(item.msg));
        // The MainActivity tag holds exactly these three entries, in this order.
        assertEquals(List.of("onStart", "onResume", "onStop"), steps);
    }
}

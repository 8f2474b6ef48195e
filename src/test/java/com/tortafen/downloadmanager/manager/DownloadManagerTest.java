/*
 * Checks that DownloadManager forwards setter values and each call, in order, to the
 * DownloadInterface passed to setInterface, using Recorder to log what arrives, and that
 * formatByUnit scales byte counts. Recorder's url starts with a non-empty value so a start without
 * setDownloadUrl can be seen to leave the interface's own url alone. setLifeCycle is tested with a
 * hand-made Lifecycle that records removeObserver and with a real activity lifecycle whose
 * destruction must reach onDestroy.
 */
package com.tortafen.downloadmanager.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;

import com.tortafen.downloadmanager.manager.inteface.DownloadInterface;
import com.tortafen.downloadmanager.manager.inteface.ProgressListener;
import com.tortafen.fleetmsinstaller.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /** Records what the manager hands on to the interface given to setInterface. */
    static class Recorder implements DownloadInterface {
        final List<String> calls = new ArrayList<>();
        ProgressListener listener;
        /**
         * Changed only if the manager calls setDownloadUrl, so it shows whether a url was
         * forwarded.
         */
        String url = "set on the interface";
        String fileName;

        public DownloadInterface setDownloadUrl(String url) {
            this.url = url;
            return this;
        }

        public DownloadInterface setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public DownloadInterface setListener(ProgressListener listener) {
            this.listener = listener;
            return this;
        }

        public void startDownload(Context context, String downloadFolderPath) {
            calls.add("start " + downloadFolderPath);
        }

        public void pauseOrContinueDownloading(Context context) {
            calls.add("pause");
        }

        public void cancelDownload() {
            calls.add("cancel");
        }

        public void onDestroy(Context context) {
            calls.add("destroy");
        }
    }

    @Test
    public void startHandsListenerAndSetValuesToTheGivenInterface() {
        Context context = RuntimeEnvironment.getApplication();
        Recorder recorder = new Recorder();
        DownloadManager manager = new DownloadManager();
        manager.setInterface(recorder);
        ProgressListener listener = new ProgressListener() {
            public void onPreExecute(long reference) {}

            public void onProgressUpdate(int progress, long downloadSize, long totalSize) {}

            public void onDownloadDone(String filePath) {}
        };

        // File name and listener set on the manager before start must arrive at the interface; the
        // url was never set, so the recorder's own value must stay.
        manager.setFileName("a.apk").setListener(listener).startDownload(context, "/dl");
        assertSame(listener, recorder.listener);
        assertEquals("set on the interface", recorder.url);
        assertEquals("a.apk", recorder.fileName);

        // A null listener is forwarded too, replacing the earlier one rather than being skipped.
        manager.setDownloadUrl("http://127.0.0.1/a.apk").setListener(null).startDownload(context, "/dl");
        assertNull(recorder.listener);
        assertEquals("http://127.0.0.1/a.apk", recorder.url);

        List<LifecycleObserver> removed = new ArrayList<>();
        // The fake lifecycle ignores addObserver and only records which observers are removed.
        manager.setLifeCycle(new Lifecycle() {
            public void addObserver(LifecycleObserver observer) {}

            public void removeObserver(LifecycleObserver observer) {
                removed.add(observer);
            }

            public State getCurrentState() {
                return State.RESUMED;
            }
        });
        manager.pauseOrContinueDownloading(context);
        manager.cancelDownload();
        manager.onDestroy(context);
        // Both starts, then pause, cancel and destroy, each forwarded exactly once and in the
        // order the manager received them.
        assertEquals(List.of("start /dl", "start /dl", "pause", "cancel", "destroy"), recorder.calls);
        // onDestroy removes the manager itself from the lifecycle it was given, once.
        assertEquals(List.of(manager), removed);
    }

    @Test
    public void destroyingTheLifecycleSetDestroysTheDownload() {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        Recorder recorder = new Recorder();
        DownloadManager manager = new DownloadManager();
        manager.setInterface(recorder);
        manager.setLifeCycle(activity.get().getLifecycle());

        // After setup the activity is resumed; taking it down to destroyed must cause a single
        // destroy on the interface and no other call.
        activity.pause().stop().destroy();
        assertEquals(List.of("destroy"), recorder.calls);
    }

    @Test
    public void formatByUnitStepsBy1024WithAtMostTwoDecimals() {
        // Fixed so grouping and decimal separators are a comma and a point.
        Locale.setDefault(Locale.US);
        DownloadManager manager = new DownloadManager();

        // Below 1024 the value stays in bytes, with grouping: 1023 gives "1,023 Byte(s)".
        assertEquals("1,023 Byte(s)", manager.formatByUnit(1023));
        assertEquals("1.5 KB", manager.formatByUnit(1536));
        // 1,500,000 / 1024 / 1024 = 1.4305..., cut to two decimals: 1.43 MB; 1536 / 1024 = 1.5 KB
        // shows trailing zeros are dropped.
        assertEquals("1.43 MB", manager.formatByUnit(1_500_000));
        assertEquals("1 GB", manager.formatByUnit(1L << 30));
        // 2^50 bytes is 1024 TB, not 1 PB, so TB is the largest unit and larger values stay in TB.
        assertEquals("1,024 TB", manager.formatByUnit(1L << 50));
    }
}

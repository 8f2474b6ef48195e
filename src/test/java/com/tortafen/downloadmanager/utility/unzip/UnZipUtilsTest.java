/*
 * Runs UnZipUtils on zip files built in a temporary folder and turns each callback into a string
 * in calls. unzip runs the task's work at once on the test thread and then idles the main looper
 * so callbacks queued there are delivered before the assertions. Tests cover a whole archive with
 * a folder entry, one named entry taken alone, and an entry whose name leads outside the target
 * folder.
 */
package com.tortafen.downloadmanager.utility.unzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UnZipUtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final List<String> calls = new ArrayList<>();
    private final UnZipUtils.UnZipCallBack callBack = new UnZipUtils.UnZipCallBack() {
        public void onPreExecute() {
            calls.add("pre");
        }

        public void onPostExecute(String unZipFolderPath) {
            calls.add("done " + unZipFolderPath);
        }

        public void onUnZipFailed(String filePath, String exceptionMessage, long fileSize) {
            // Records only whether the failure message mentions "outside", plus the path and size
            // passed in.
            calls.add("failed " + filePath + " " + exceptionMessage.contains("outside") + " " + fileSize);
        }

        public void onStorageSizeNotEnough() {
            calls.add("storage");
        }

        public void onProgressUpdate(Integer progress) {
            calls.add(progress + "%");
        }
    };

    /**
     * Each file entry holds 10,000 zero bytes; a name ending in "/" becomes a folder entry with no
     * data.
     */
    private String zip(String... entries) throws Exception {
        File zip = temp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : entries) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    out.write(new byte[10_000]);
                }
            }
        }
        return zip.getPath();
    }

    private void unzip(UnZipUtils task) {
        // Runnable::run as executor runs the background work right away on this thread; idling the
        // main looper then delivers what was queued there.
        task.executeOnExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wholeArchiveIsUnzippedWithFoldersAndRisingPercents() throws Exception {
        File folder = new File(temp.getRoot(), "out");
        // One folder entry and four 10,000-byte files, enough for several distinct percent steps.
        unzip(new UnZipUtils(zip("MAP/", "MAP/a.db", "b.db", "c.db", "d.db"), folder.getPath(), callBack));

        assertTrue(new File(folder, "MAP").isDirectory());
        assertEquals(10_000, new File(folder, "MAP/a.db").length());
        assertEquals(10_000, new File(folder, "d.db").length());
        assertEquals("pre", calls.get(0));
        // The last two calls must be 100% and then done with the target folder path.
        assertEquals(List.of("100%", "done " + folder.getPath()), calls.subList(calls.size() - 2, calls.size()));
        List<Integer> percents = new ArrayList<>();
        calls.stream().filter(call -> call.endsWith("%")).forEach(call -> percents.add(Integer.valueOf(call.replace("%", ""))));
        // More than two percent values, each strictly above the previous one, so no percent is
        // reported twice.
        assertTrue(percents.size() > 2);
        for (int i = 1; i < percents.size(); i++) {
            assertTrue(percents.get(i) > percents.get(i - 1));
        }
    }

    @Test
    public void namedEntryAloneIsUnzippedWithItsFolders() throws Exception {
        File folder = new File(temp.getRoot(), "out");
        // The extra argument names a single entry: a.db must be skipped, and MAP is created to
        // hold b.db.
        unzip(new UnZipUtils(zip("a.db", "MAP/b.db"), folder.getPath(), "MAP/b.db", callBack));

        assertEquals(List.of("MAP"), List.of(folder.list()));
        assertEquals(10_000, new File(folder, "MAP/b.db").length());
        assertEquals("done " + folder.getPath(), calls.get(calls.size() - 1));
    }

    @Test
    public void entryLeavingTheFolderFails() throws Exception {
        File folder = temp.newFolder("out");
        // "../evil.db" would resolve to the temporary root, one level above the target folder.
        unzip(new UnZipUtils(zip("../evil.db"), folder.getPath(), callBack));

        assertFalse(new File(temp.getRoot(), "evil.db").exists());
        // The failure names the target folder, its message mentions "outside", and the size passed
        // is what File.length gives for that folder.
        assertEquals("failed " + folder.getPath() + " true " + folder.length(), calls.get(calls.size() - 1));
    }
}

/*
 * Exercises DatabaseHelper's paths in the app's external cache and files folders under
 * Robolectric. Tests start from a missing folder, a folder holding only a plain file, or a cache
 * with mixed files, to show which helpers create folders, which need a subfolder to be present and
 * which remove files.
 */
package com.tortafen.downloadmanager.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseHelper helper = DatabaseHelper.INSTANCE;

    @Test
    public void cachePathsLieInTheExternalCacheFolder() throws Exception {
        File cache = context.getExternalCacheDir();
        // Deleting the cache folder first shows getDownloadCachePath creates it again; the path it
        // returns ends with a slash.
        assertTrue(cache.delete());

        assertEquals(cache.getAbsolutePath() + "/", helper.getDownloadCachePath(context));
        assertTrue(cache.isDirectory());
        assertEquals(cache, helper.getUnZipDbPath(context));

        assertTrue(new File(cache, "map.zip").createNewFile());
        assertTrue(helper.removeDBZipFile(context, "map.zip"));
        // The second removal finds no file and returns false.
        assertFalse(helper.removeDBZipFile(context, "map.zip"));
    }

    @Test
    public void mapFolderIsFoundOnlyWhenItHoldsAMapFolder() throws Exception {
        File map = new File(context.getExternalFilesDir(null), DatabaseHelper.DB_FILE_NAME);

        assertEquals(map.getAbsolutePath(), helper.getDatabaseMapPath(context));
        assertTrue(map.isDirectory());
        assertTrue(new File(map, "MAP.txt").createNewFile());
        // A plain file is not enough: null is returned until a folder named TW_MAP_1 exists
        // inside, then the map folder itself.
        assertNull(helper.foundDatabaseMapPathList(context));
        assertTrue(new File(map, "TW_MAP_1").mkdir());
        assertEquals(map, helper.foundDatabaseMapPathList(context));
    }

    @Test
    public void clearCacheFolderDeletesZipsAndThenTheEmptyFolder() throws Exception {
        File cache = context.getExternalCacheDir();
        File apk = new File(cache, "a.apk");
        assertTrue(new File(cache, "a.zip").createNewFile() && apk.createNewFile());

        helper.clearCacheFolder(context);
        // The zip is deleted and the apk kept, so one entry remains and the cache folder stays.
        assertEquals(1, cache.list().length);

        assertTrue(apk.delete());
        helper.clearCacheFolder(context);
        // With no file left, the cache folder itself is removed.
        assertFalse(cache.exists());
    }
}

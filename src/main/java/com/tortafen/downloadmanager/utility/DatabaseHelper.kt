/*
 * Resolves and prepares folders on the app's primary external storage for downloads and map data.
 * Cache paths come from the first external cache directory and end in a slash, so callers such as
 * removeDBZipFile can append a file name directly. Map data lives in a LocalKingSdkMap subfolder
 * of the first external files directory, created on demand. Cleanup deletes .zip files from the
 * cache folder before trying to remove the folder itself.
 */
package com.tortafen.downloadmanager.utility

import android.content.Context
import androidx.core.content.ContextCompat
import java.io.File

/**
 * 導航地圖下載轉存相關函數。
 */
object DatabaseHelper {

    var TAG = "DatabaseHelper"

    /**
     * 地種離線地圖資料夾
     */
    const val DB_FILE_NAME = "LocalKingSdkMap"

    /**
     * 取得下載路徑 Cache 資料夾
     *
     * @param context
     *
     * @return
     */
    fun getDownloadCachePath(context: Context): String? {

        // Stays null when no external cache directory is available, and callers must handle that.
        var cachePath: String? = null

        val cacheFiles = ContextCompat.getExternalCacheDirs(context)
        // Only the first entry, the primary external storage, is used; other volumes are ignored.
        val cacheFile = if (cacheFiles?.isNotEmpty() == true) cacheFiles[0] else {

            null
        }

        if (cacheFile != null && !cacheFile.exists()) {
            cacheFile.mkdirs()
        }

        if (cacheFile != null) {
            // The trailing slash lets callers concatenate a name, e.g. path + "FleetMsCar.apk".
            cachePath = cacheFile.absolutePath + "/"
        }

        return cachePath
    }

    /**
     * 取得解壓縮後資料夾路徑
     *
     * @return 當前解壓縮資料夾路徑
     */
    fun getUnZipDbPath(context: Context): File {

        val path = getDownloadCachePath(context)

        // Throws NullPointerException when getDownloadCachePath returns null.
        return File(path!!)
    }

    /**
     * 在 sdcard 地種離線資料夾(/storage/emulated/0) 取得資料夾絕對路徑
     *
     * @return DB_FILE_NAME 離線地圖資料夾
     */
    private fun getPath(context: Context): File {

        val fileList = ContextCompat.getExternalFilesDirs(context, null)
        // first() throws NoSuchElementException if the array is empty.
        val filesDir = fileList.first()
        return File(filesDir, DB_FILE_NAME)
    }

    /**
     * 取得地圖下載路徑 (sdcard)
     *
     * @param context
     *
     * @return 存地圖資料夾絕對路徑
     */
    fun getDatabaseMapPath(context: Context): String {

        val mapFolder = getPath(context)

        mapFolder?.let {

            if (!it.exists()) {
                it.mkdirs()
            }
        }

        return mapFolder.absolutePath
    }

    /**
     * 如果 sdcard 有取得該資料夾，只看第一層
     *
     * @return 離線地圖資料夾
     */
    fun foundDatabaseMapPathList(context: Context): File? {

        val fileList = ContextCompat.getExternalFilesDirs(context, null)
        val path = fileList.first()

        var folder: File? = null

        // Returns the LocalKingSdkMap folder only when it exists and holds at least one subfolder
        // whose name contains MAP.
        for (filesDir in arrayOf(path)) {
            folder = File(filesDir, DB_FILE_NAME)
            folder?.let {

                if (it.exists() && containsMapFolder(it)) {
                    return folder
                }
            }
        }

        return null
    }

    /**
     * Remove database zip files after unzip it. (remove .zip)
     */
    fun removeDBZipFile(context: Context, fileName: String): Boolean {

        // fileName is taken relative to the cache folder because the path is built by string
        // concatenation.
        val file = File("${getDownloadCachePath(context)}$fileName")

        if (file.exists()) {
            file.delete()
            // true means the file existed when checked.
            return true
        }

        return false
    }

    /**
     * Clear all cache data
     *
     * @param context Context
     */
    fun clearCacheFolder(context: Context) {

        val cacheFolderList = ContextCompat.getExternalCacheDirs(context)

        if (cacheFolderList.isNullOrEmpty()) return

        val cacheFolder = cacheFolderList[0]

        if (cacheFolder != null && cacheFolder.exists()) {
            cacheFolder.listFiles()?.let { files ->
                for (file in files) {

                    if (file.name.contains(".zip")) {
                        file.delete()
                    }
                }
            }

            // File.delete removes a directory only when it is empty, so any non-zip file left
            // inside keeps the folder in place.
            cacheFolder.delete()
        }
    }

    /**
     * Check file-folder contains map folder
     * 只看有沒有包含 'MAP' 這個字串
     *
     * @param file Folder
     * @return true: 如果該資料夾有包含; false: 如果該資料夾沒有包含
     */
    private fun containsMapFolder(file: File): Boolean {

        // Matches only direct children: a directory named TW_MAP counts, but a MAP folder nested
        // deeper does not.
        val filterMapList = file.listFiles { childFile ->
            return@listFiles childFile.isDirectory && childFile.name.contains("MAP")
        }

        return filterMapList.isNotEmpty()
    }
}

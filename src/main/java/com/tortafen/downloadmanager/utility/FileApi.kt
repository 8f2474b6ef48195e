package com.tortafen.downloadmanager.utility

import java.io.File

/**
 * 檔案與資料夾相關函數。
 */
object FileApi {

    /**
     * 建立資料夾 (含上層資料夾)
     *
     * @param path 資料夾路徑
     */
    @JvmStatic
    fun makeDir(path: String) {
        File(path).mkdirs()
    }

    /**
     * 如果檔案的上層資料夾不存在就建立
     *
     * @param path 檔案路徑
     */
    @JvmStatic
    fun createParentFolderIfNotExist(path: String) {
        File(path).parentFile?.mkdirs()
    }
}

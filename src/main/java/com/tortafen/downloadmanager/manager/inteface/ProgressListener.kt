/*
 * Callbacks a download reports through: a start reference, progress with byte counts, and the
 * finished file's path.
 */
package com.tortafen.downloadmanager.manager.inteface

interface ProgressListener {
    fun onPreExecute(reference: Long)
    fun onProgressUpdate(progress: Int, downloadSize: Long, totalSize: Long)
    fun onDownloadDone(filePath: String)
}

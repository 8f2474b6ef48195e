/*
 * Describes a chainable download client: the URL, file name and listener setters return the
 * interface itself, then startDownload, pause/continue, cancel and onDestroy act on it.
 */
package com.tortafen.downloadmanager.manager.inteface

import android.content.Context

interface DownloadInterface {

    fun setDownloadUrl(url: String): DownloadInterface
    fun setFileName(fileName: String): DownloadInterface
    fun setListener(listener: ProgressListener?): DownloadInterface

    fun startDownload(context: Context, downloadFolderPath: String)
    fun pauseOrContinueDownloading(context: Context)
    fun cancelDownload()

    fun onDestroy(context: Context)

}

/*
 * Extends the download contract with a lifecycle setter and a way to supply another
 * DownloadInterface.
 */
package com.tortafen.downloadmanager.manager.inteface

import androidx.lifecycle.Lifecycle

interface ManagerDownloadInterface : DownloadInterface {
    fun setLifeCycle(lifecycle: Lifecycle): DownloadInterface
    fun setInterface(downloadInterface: DownloadInterface)
}

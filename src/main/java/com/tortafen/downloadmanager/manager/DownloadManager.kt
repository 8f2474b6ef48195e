/*
 * Collects the url, file name and listener, and hands them to a DownloadInterface when the
 * download starts. If no interface was set, a DefaultDownloadInterface is created. Cancel and
 * pause or continue are passed on to that interface unchanged. When a lifecycle is attached, its
 * ON_DESTROY event triggers the same cleanup as onDestroy(context). formatByUnit turns a byte
 * count into text using 1024-based units.
 */
package com.tortafen.downloadmanager.manager

import android.annotation.SuppressLint
import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import com.tortafen.downloadmanager.manager.inteface.DownloadInterface
import com.tortafen.downloadmanager.manager.inteface.ManagerDownloadInterface
import com.tortafen.downloadmanager.manager.inteface.ProgressListener

import java.text.DecimalFormat

/**
 * 控制器物件
 * @property TAG String
 * @property fileName String?
 * @property SPACE_KB Double
 * @property listener ProgressListener?
 * @property lifecycle Lifecycle?
 * @property mDownloadInterface DownloadInterface?
 * @property SPACE_MB Double
 * @property SPACE_GB Double
 * @property SPACE_TB Double
 * @property url String?
 * @constructor
 */
class DownloadManager : ManagerDownloadInterface,LifecycleObserver {
    private var TAG = DownloadManager::class.java.simpleName


    private var listener: ProgressListener? = null
    private var lifecycle: Lifecycle? =null
    private var fileName: String? = null
    private var mDownloadInterface: DownloadInterface? =null
    private var url:String? = null

    /**
     * A default is created only while none is set, so a custom interface must be set before the
     * first startDownload to be used.
     */
    override fun setInterface(downloadInterface: DownloadInterface) {
        this.mDownloadInterface =downloadInterface
    }

    /**
     * Adding this object as an observer lets ON_DESTROY reach onDestroy(owner). The observer is
     * removed again in onDestroy(context).
     */
    override fun setLifeCycle(lifecycle: Lifecycle):DownloadManager {
        this.lifecycle=lifecycle
        lifecycle.addObserver(this)
        return this
    }

    override fun setFileName(fileName: String):DownloadManager{
        this.fileName=fileName
        return this
    }

    override fun setDownloadUrl(url: String):DownloadManager {
        this.url=url
        return this
    }


    override fun setListener(listener: ProgressListener?):DownloadManager {
        this.listener = listener
        return this
    }

    /**
     * The settings are copied to the interface only here, so setter calls made after a start apply
     * only to the next start.
     */
    override fun startDownload(context: Context, downloadFolderPath: String) {
        if (mDownloadInterface==null){
            mDownloadInterface= DefaultDownloadInterface()
        }
        // The listener is passed even when null, which clears any listener the interface held
        // before.
        mDownloadInterface!!.setListener(listener)
        // A null url or file name is skipped, so the interface keeps whatever value it had before.
        url?.run {
            mDownloadInterface?.setDownloadUrl(this)
        }
        fileName?.run {
            mDownloadInterface?.setFileName(this)
        }
        mDownloadInterface?.startDownload(context, downloadFolderPath)
    }



    override fun cancelDownload() {
        mDownloadInterface?.cancelDownload()
    }

    override fun pauseOrContinueDownloading(context: Context) {
        mDownloadInterface?.pauseOrContinueDownloading(context)
    }

    /**
     * Lifecycle callbacks take only the owner, which is the Context of an activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy(owner: LifecycleOwner) {
        onDestroy(owner as Context)
    }

    /**
     * The interface's own receivers and observers are released first. Then this object stops
     * observing the lifecycle, so a later ON_DESTROY does not call it again.
     */
    override fun onDestroy(context:Context)
    {
        mDownloadInterface?.onDestroy(context)
        lifecycle?.removeObserver(this)
        listener=null
    }



    private val SPACE_KB = 1024.toDouble()
    private val SPACE_MB = 1024 * SPACE_KB
    private val SPACE_GB = 1024 * SPACE_MB
    private val SPACE_TB = 1024 * SPACE_GB
    @SuppressLint("SetTextI18n")
    fun formatByUnit(sizeInBytes: Long): String {

        val numberFormat = DecimalFormat()
        numberFormat.maximumFractionDigits = 2
        try {
            val result: String
            // The branches compare against thresholds that grow by 1024. For example, 1536 is not
            // below 1024 but is below 1048576, so it gives 1536 / 1024 = "1.5 KB". Zero and
            // negative values give "Byte(s)".
            if (sizeInBytes < SPACE_KB) {
                result = numberFormat.format(sizeInBytes) + " Byte(s)"
            } else if (sizeInBytes < SPACE_MB) {
                result = numberFormat.format(sizeInBytes / SPACE_KB) + " KB"
            } else if (sizeInBytes < SPACE_GB) {
                result = numberFormat.format(sizeInBytes / SPACE_MB) + " MB"
            } else if (sizeInBytes < SPACE_TB) {
                result = numberFormat.format(sizeInBytes / SPACE_GB) + " GB"
            } else {
                result = numberFormat.format(sizeInBytes / SPACE_TB) + " TB"
            }
            return result
        } catch (e: Exception) {
            // If formatting fails, the raw count is returned with no unit conversion.
            return "$sizeInBytes Byte(s)"
        }

    }
}

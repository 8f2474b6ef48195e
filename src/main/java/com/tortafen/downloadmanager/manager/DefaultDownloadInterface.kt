package com.tortafen.downloadmanager.manager

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Handler

import com.tortafen.downloadmanager.R
import com.tortafen.downloadmanager.manager.inteface.DownloadInterface
import com.tortafen.downloadmanager.manager.inteface.ProgressListener
import com.tortafen.yamaha.download.FileAttribute

import java.io.File

/**
 *
 * 使用 [DownloadManager] 實作檔案下載
 * @property reference Long
 * @property downloadChangeObserver DownloadChangeObserver?
 * @property downloadManager DownloadManager
 * @property downloadPath 下載路徑
 * @property downloadUrl String
 * @property fileName String
 * @property mListener ProgressListener?
 * @property receiver BroadcastReceiver?
 * @property CONTENT_URI Uri
 * @constructor
 */
class DefaultDownloadInterface : DownloadInterface {

    private var reference: Long = 0L
    private var downloadChangeObserver: DownloadChangeObserver? = null
    private lateinit var downloadManager: DownloadManager
    private lateinit var downloadPath: String
    private lateinit var downloadUrl: String
    private lateinit var fileName: String
    private var mListener: ProgressListener? = null
    private var receiver: BroadcastReceiver? = null
    private val CONTENT_URI = Uri.parse("content://downloads/my_downloads")

    /**
     * 設定下載連結
     * @param url String
     */
    override fun setDownloadUrl(url: String): DownloadInterface {
        downloadUrl = url
        return this
    }

    /**
     * 取消下載
     */
    override fun cancelDownload() {
        // Zero means nothing has been enqueued yet, so there is no id to remove.
        if (reference==0L){
            return
        }
        // downloadManager is only assigned in initDownManager, so a cancel before startDownload
        // does nothing.
        if (::downloadManager.isInitialized) {
            downloadManager.remove(reference)
        }
    }

    /**
     * 設定檔名稱
     * @param fileName String
     */
    override fun setFileName(fileName: String): DownloadInterface{
        this.fileName = fileName
        return this
    }

    /**
     * 設定下載狀態監聽器
     * @param listener ProgressListener?
     */
    override fun setListener(listener: ProgressListener?): DownloadInterface {
        mListener = listener
        return this
    }

    /**
     * 開始下載，並設定下載監聽器與資料夾路徑下載
     * @param context Context
     * @param downloadFolderPath String
     */
    override fun startDownload(
        context: Context,
        downloadFolderPath: String
    ) {
        // The url and file name are checked before anything is registered or enqueued.
        if (downloadUrl.isEmpty()) {
            throw NullPointerException("Download Url is  null , please set Download Url !")
        }
        if (fileName.isEmpty()) {
            throw NullPointerException("FileName is  null , please set FileName !")
        }
        // The observer is registered before the request is enqueued, so the first progress changes
        // of the new download are not missed.
        initListener(context)
        initDownManager(context, downloadFolderPath)
        // The path is set by initDownManager, so it is checked after it.
        if (downloadPath.isEmpty()) {
            throw NullPointerException("Download Path is  null , please set Download Path !")
        }
    }

    /**
     * 當呼叫此函式時，會解除註冊
     * @param context Context
     */
    override fun onDestroy(context:Context)
    {
        // The receiver is null before a start and after it unregistered itself.
        receiver?.let {
            context.unregisterReceiver(it)
        }
        downloadChangeObserver?.let {
            context.contentResolver?.unregisterContentObserver(it)
        }
        // Clearing the listener stops any observer events still queued on the Handler from
        // reaching the caller.
        mListener=null
        receiver=null
        downloadChangeObserver=null
    }


    @SuppressLint("WrongConstant", "Range")
    /**
     * 取得下載資訊
     * @param context Context
     * @param downloadFolderPath String
     */
    private fun initDownManager(context: Context, downloadFolderPath: String) {

        downloadManager =
            context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = Uri.parse(downloadUrl)
        val file = File(downloadFolderPath, fileName)
        // For example, folder "/sdcard/dl" and fileName "a.apk" give "/sdcard/dl/a.apk", the path
        // later passed to onDownloadDone.
        downloadPath = file.absolutePath
        val request = DownloadManager.Request(uri)
            .setDestinationUri(Uri.fromFile(file))
            .setDescription(context.getString(R.string.download_status_downloading))
            .setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
            .setMimeType("application/vnd.android.package-archive")

        // The enqueue id is used to match completion broadcasts, to filter progress queries and as
        // the target of cancel and pause.
        reference = downloadManager.enqueue(request)
        mListener?.onPreExecute(reference)
        // A receiver left from an earlier start would also match the new id.
        receiver?.let {
            context.unregisterReceiver(it)
        }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // -1 is returned when the extra is absent, and it never equals an id returned by
                // enqueue.
                val longExtra = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID,
                    -1
                )
                // The completion broadcast is not limited to one download, so only the id enqueued
                // here is handled.
                if (reference == longExtra) {
                    mListener?.onDownloadDone(downloadPath)
                    // The receiver unregisters itself after the first match, so onDownloadDone is
                    // reported once per start.
                    context.unregisterReceiver(receiver)
                    receiver = null
                }

            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        context.registerReceiver(receiver, filter)

    }

    /**
     * 初始化監聽器
     * @param context Context
     */
    private fun initListener(context:Context) {
        // Handler() binds to the calling thread's Looper, so onChange and the listener callbacks
        // run on that thread. An observer left from an earlier start is unregistered first.
        downloadChangeObserver?.let {
            context.contentResolver?.unregisterContentObserver(it)
        }
        downloadChangeObserver = DownloadChangeObserver(Handler())
        // Descendants are included so that changes to a single row, such as my_downloads/<id>,
        // reach the observer.
        context.contentResolver?.registerContentObserver(
            CONTENT_URI,
            true,
            downloadChangeObserver!!
        )
    }

    /**
     * 內部 ContentObserver
     * @param handler Handler
     * @constructor
     */
    inner class DownloadChangeObserver(handler: Handler) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            // query() yields zeros when the row is missing, so the listener then sees 0, 0, 0.
            val attribute = query()
            mListener?.onProgressUpdate(
                attribute.progress,
                attribute.downloadSize,
                attribute.totalSize
            )
        }

    }


    /**
     * 暫停或繼續下載
     * @param context Context
     */
    public override fun pauseOrContinueDownloading(context: Context){
        // Only running or paused downloads are toggled; any other status, including -1 for no row,
        // leaves it unchanged.
        val status = queryDownloadStatusById(reference)
        if (status == DownloadManager.STATUS_RUNNING||status == DownloadManager.STATUS_PAUSED) {
            try {
                val uri = ContentUris.withAppendedId(CONTENT_URI, reference)
                val value=ContentValues()
                // 193: paused by app, 192: running (download provider status codes)
                value.put(
                    "status",
                    if (status == DownloadManager.STATUS_RUNNING) {
                        193

                    } else {
                        192
                    }
                )
                // A failed update is only printed, so the caller is not told whether the toggle
                // took effect.
                context.contentResolver.update(uri,value,null,null)
            }catch (e:Exception){
                e.printStackTrace()
            }

        }
    }

    /**
     * 回傳當下狀態
     * @return FileAttribute
     */
    private fun query(): FileAttribute {
        // Index 0 holds bytes downloaded, 1 holds the total size and 2 holds the status.
        val bytesAndStatus = longArrayOf(0, 0, 0)
        val query = DownloadManager.Query().setFilterById(reference)
        var cursor: Cursor? = null
        var progress = 0
        try {
            cursor = downloadManager.query(query)
            if (cursor != null && cursor.moveToFirst()) {

                bytesAndStatus[0] =
                    cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                bytesAndStatus[1] =
                    cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                bytesAndStatus[2] =
                    cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                // For example, 512 of 2048 bytes gives 25. While the total is unknown (-1) or 0,
                // progress stays 0.
                if (bytesAndStatus[1] > 0) {
                    progress = (bytesAndStatus[0].toFloat() / bytesAndStatus[1] * 100).toInt()
                }

            }
        } finally {
            cursor?.close()
        }
        return FileAttribute(progress, bytesAndStatus[0], bytesAndStatus[1])

    }

    /**
     * 根據下載狀態 Id 回傳
     * @param downloadId Long
     * @return Int
     */
    @SuppressLint("Range")
    fun queryDownloadStatusById(downloadId: Long):Int {
        val query = DownloadManager.Query().setFilterById(downloadId)
        var cursor: Cursor? = null
        // -1 is returned when no row matches or the query throws.
        var status = -1
        try {
            // If startDownload never ran, the uninitialized downloadManager throws here, the catch
            // handles it and -1 is returned.
            cursor = downloadManager.query(query)
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                val totalSize: Long =
                    cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val bytesSoFar: Long =
                    cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                if (totalSize!=-1L || bytesSoFar <= 0L) {
                    var downloadPercent = bytesSoFar * 100 / totalSize
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
           cursor?.close()
        }
        return status
    }

}

/*
 * Receives a download URL in the launching intent's "url" extra and shows an update button when
 * one is present. A click downloads an APK into the external cache folder. Progress arrives
 * through a ProgressListener that writes sizes and a percentage into the text view. The done
 * callback hands the file path to the package installer through a FileProvider content URI. The
 * activity finishes itself whenever it stops.
 */
package com.tortafen.fleetmsinstaller

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.tortafen.downloadmanager.manager.DownloadManager
import com.tortafen.downloadmanager.manager.inteface.ProgressListener
import com.tortafen.downloadmanager.utility.DatabaseHelper
import java.io.File
import kotlin.io.deleteRecursively

class MainActivity : AppCompatActivity() {

    companion object {
        const val DOWNLOAD_FILE_NAME = "FleetMsCar.apk"
    }

    private val TAG = javaClass.simpleName

    private lateinit var button: Button
    private lateinit var textView: TextView
    /**
     * An empty value means no URL was supplied, and startDownload refuses to run in that case.
     */
    private var downloadUrl: String = ""
    /**
     * Assigned only inside startDownload, before the listener that calls formatByUnit on it is
     * registered.
     */
    private lateinit var downloadManager: DownloadManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Requests write and read external storage together when write access is denied.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), 1000)
        }

        button = findViewById(R.id.main_btn)
        // Stays hidden until onStart finds a URL in the intent.
        button.visibility = View.GONE
        textView = findViewById(R.id.main_tv)
    }

    override fun onStart() {
        super.onStart()
        DebugHelper.debugLog(TAG, "onStart")

        // Read on every start; a missing extra becomes an empty string.
        downloadUrl = intent.getStringExtra("url") ?: ""

        if (downloadUrl.isNotEmpty()) {

            Toast.makeText(this, "已取得下載連結, 請按更新按鈕！", Toast.LENGTH_LONG).show()

            button.visibility = View.VISIBLE
            // Setting the listener again replaces any previous one rather than adding a second.
            button.setOnClickListener {
                startDownload()
            }

        } else {
            Toast.makeText(this, "未取得下載連結", Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()
        DebugHelper.debugLog(TAG, "onResume")
    }

    override fun onStop() {
        super.onStop()
        DebugHelper.debugLog(TAG, "onStop")


        // Leaving the screen ends the activity, so a later launch goes through onCreate again.
        finish()
    }

    private fun startDownload() {
        // 防呆
        if (downloadUrl.isEmpty()) {
            Toast.makeText(this, "無下載連結", Toast.LENGTH_LONG).show()
            return
        }

        // 準備下載路徑
        val path = DatabaseHelper.getDownloadCachePath(this@MainActivity) ?: return
        val file = File(path)
        if (file.exists()) {
            // Deletes the whole cache folder, including earlier downloads, before the new download
            // is written under the same path.
            file.deleteRecursively()
        }

        // 下載
        downloadManager = DownloadManager()

        downloadManager
            .setDownloadUrl(downloadUrl)
            .setFileName(DOWNLOAD_FILE_NAME)
            .setListener(object : ProgressListener {
                override fun onPreExecute(reference: Long) {
                    DebugHelper.debugLog(TAG, "reference: $reference")
                }

                override fun onProgressUpdate(progress: Int, downloadSize: Long, totalSize: Long) {
                    // For 45 percent the text is the two sizes from formatByUnit, a space, then
                    // "下載: 45%".
                    val text = "${downloadManager.formatByUnit(downloadSize)}/${downloadManager.formatByUnit(totalSize)}"
                    val progress = "下載: ${progress}%"
                    val add = "$text $progress"
                    textView.text = add

                    DebugHelper.debugLog(TAG, "onProgressUpdate: $add")
                }

                override fun onDownloadDone(filePath: String) {

                    DebugHelper.debugLog(TAG, "onDownloadDone: $filePath")

                    installApk(filePath)
                }
            })
            .startDownload(this@MainActivity, path)
    }

    private fun installApk(filePath: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        val uriFile = File(filePath)
        intent.setDataAndType(
            FileProvider.getUriForFile(this, "com.tortafen.fleetmsinstaller.fileProvider", uriFile),
            "application/vnd.android.package-archive"
        )
        // Lets the installer read the content URI without needing storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }
}

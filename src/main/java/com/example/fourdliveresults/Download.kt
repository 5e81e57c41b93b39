/*
 * Shows the version passed in through the intent extras and, when the button is pressed, opens the
 * passed download URL with whatever app handles a view intent. A second path builds a
 * DownloadManager request for the same URL that saves an APK into the public Downloads folder and
 * posts a notification when it finishes. That path runs from onRequestPermissionsResult when the
 * result carries STORAGE_PERMISSION_CODE.
 */
package com.example.fourdliveresults

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class Download: AppCompatActivity() {
    /**
     * Request code that onRequestPermissionsResult compares against to decide whether to start the
     * download.
     */
    private val STORAGE_PERMISSION_CODE = 1000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.download)

        // If the extra is missing, the nullable result becomes the literal text "null" through
        // toString, so the title still renders and reads, for example, "… null".
        val ResultDownloadVersion = intent?.extras?.getString("ResultDownloadVersion").toString()
        val ResultDownloadUrl = intent?.extras?.getString("ResultDownloadUrl").toString()

        val downloadTitle: TextView = findViewById(R.id.downloadTitle)
        downloadTitle.text = resources.getString(R.string.download_download_version) + ' ' + ResultDownloadVersion

        val download: Button = findViewById(R.id.buttonDownload)
        download.setOnClickListener {
            // The download is not run here. The URL goes to an outside app through ACTION_VIEW.
            val browse = Intent(Intent.ACTION_VIEW, Uri.parse(ResultDownloadUrl))
            startActivity(browse)
        }
    }

    private fun startDownloading() {
        val ResultDownloadUrl = intent?.extras?.getString("ResultDownloadUrl").toString()
        // The URL is read again from the intent, so this method does not depend on anything
        // onCreate stored.
        val request = DownloadManager.Request(Uri.parse(ResultDownloadUrl))
        // Allows the transfer over either Wi-Fi or mobile data.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        request.setTitle("Download")
        request.setDescription(resources.getString(R.string.download_application_is_downloading) + "...")
        // The notification stays visible while the download runs and remains after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        //call my utility class and get app version dynamically
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "gdwin28-${GlobalData().appversion}.apk")
        // get download service and enqueue file
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Enqueueing returns at once, and the system download service does the transfer in the
        // background.
        manager.enqueue(request)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Any request code other than STORAGE_PERMISSION_CODE shows the permission-denied toast.
        when (requestCode) {
            STORAGE_PERMISSION_CODE -> {
                startDownloading()
            }
            else -> {
                Toast.makeText(this, resources.getString(R.string.download_permission_denied), Toast.LENGTH_LONG).show()
            }
        }
    }
}

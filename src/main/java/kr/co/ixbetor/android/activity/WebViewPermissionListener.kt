/*
 * Runs after the permission library grants access, to download the file a WebView offered through
 * DownloadManager. On API 23 and above, if write storage access is still missing, it requests that
 * permission instead and downloads nothing. Otherwise it queues a request that carries the page's
 * cookies and user agent, then shows a toast.
 */
package kr.co.ixbetor.android.activity

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.gun0912.tedpermission.PermissionListener

class WebViewPermissionListener(
    private val activity: ActivityMain,
    private val url: String,
    private val mimeType: String,
    private val userAgent: String,
    private val contentDisposition: String
) :
    PermissionListener {

    override fun onPermissionGranted() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                activity.applicationContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // This branch only asks for the permission; request code 0 identifies the result that
            // comes back to the activity.
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                0
            )
        } else {

            //DownloadManager.Request created with remote url
            val request = DownloadManager.Request(Uri.parse(url))

            request.setMimeType(mimeType)
            // Sends the WebView's cookies for the URL so that downloads needing the page's session
            // can still succeed.
            val cookies = CookieManager.getInstance().getCookie(url)
            request.addRequestHeader("cookie", cookies)

            request.addRequestHeader("User-Agent", userAgent)
            request.setDescription("Downloading file...")

            //getting file name from content disposition.

            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Same guessFileName call as the title, so the notification title and the saved file
            // name match; for example, a content disposition of attachment; filename="a.pdf" gives
            // a.pdf.
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimeType)
            )
            val dm =
                activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // enqueue hands the download to the system service and returns at once; progress and
            // completion appear in the notification set above.
            dm.enqueue(request)
            Toast.makeText(
                activity.applicationContext,
                "Downloading File",  //To notify the Client that the file is being downloaded
                Toast.LENGTH_LONG
            ).show()

        }
    }

    override fun onPermissionDenied(deniedPermissions: List<String>) {

    }
}

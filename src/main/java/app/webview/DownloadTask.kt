/*
 * Saves a file for the activity in one of two ways fixed by the constructor: mode 0 queues a URL
 * with the system DownloadManager, mode 1 decodes base64 text and writes it through the activity's
 * save helper. Being a () -> Unit, an instance can be run at once or stored and invoked later, as
 * after a permission grant.
 */
package app.webview

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.URLUtil

import uz.birinchishop.reklamachi.MainActivity
import uz.birinchishop.reklamachi.R

class DownloadTask : () -> Unit {
    /**
     * 0 for a URL download, 1 for base64 data; only the two constructors set it.
     */
    val mode: Int
    val fileName: String?
    val url: String
    val activity: MainActivity
    val userAgent: String?

    constructor(fileName: String?, url: String, activity: MainActivity, userAgent: String?) {
        mode = 0
        this.fileName = fileName
        this.url = url
        this.activity = activity
        this.userAgent = userAgent
    }

    /**
     * Saves base64-encoded data instead of downloading: [fileName] then holds the data,
     * [url] the name hint and [userAgent] the MIME type.
     */
    constructor(data: String?, activity: MainActivity, name: String, mimeType: String?) {
        mode = 1
        fileName = data
        this.activity = activity
        url = name
        userAgent = mimeType
    }

    override fun invoke() {
        when (mode) {
            0 -> {
                try {
                    val name = fileName?.takeUnless { it.isBlank() } ?: URLUtil.guessFileName(url, null, null)
                    val request = DownloadManager.Request(Uri.parse(url))
                    if (userAgent != null) {
                        request.addRequestHeader("User-Agent", userAgent)
                    }
                    // WebView's cookies for the URL are copied so the download carries the same
                    // session as the page.
                    val cookies = CookieManager.getInstance().getCookie(url)
                    if (cookies != null) {
                        request.addRequestHeader("Cookie", cookies)
                    }
                    request.setTitle(name)
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                    val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    downloadManager.enqueue(request)
                    activity.showToast(activity.getString(R.string.downloading))
                } catch (e: Exception) {
                    // Any failure hands the URL to openExternalLink instead.
                    activity.openExternalLink(Uri.parse(url))
                }
            }
            else -> {
                try {
                    // Malformed base64 throws here and ends in the save-failed toast.
                    val bytes = Base64.decode(fileName, Base64.DEFAULT)
                    val savedName = MainActivity.makeFileName(activity, url, userAgent)
                    MainActivity.saveToDownloads(activity, savedName, userAgent, bytes)
                } catch (e: Exception) {
                    activity.showToast(activity.getString(R.string.save_failed))
                }
            }
        }
    }
}

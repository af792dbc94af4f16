/*
 * Acts on the item chosen from a context menu for a URL, using the activity's WebView and
 * launchers. Saving splits by scheme: data URLs go through page JavaScript to the bridge's base64
 * save, other URLs become a DownloadTask, deferred through pendingAction when storage permission
 * is still needed.
 */
package app.webview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import org.json.JSONObject

import uz.birinchishop.reklamachi.MainActivity
import uz.birinchishop.reklamachi.R

/** Handles the context menu for a URL: 0 saves it, 1 shares it, 2 copies it. */
class ImageMenuListener(val url: String, val activity: MainActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (which) {
            0 -> {
                // DownloadManager takes only network URLs, so inline data is handled in the page;
                // the script cuts the data URL at its first comma to keep only the base64 payload,
                // with 'rasm' as the name hint and the blob type, or empty, as MIME.
                if (url.startsWith("data:")) {
                    // Data URLs are read in the page and passed to the JS bridge as base64
                    activity.webView.evaluateJavascript(
                        "(function(){try{fetch(${JSONObject.quote(url)}).then(function(r){return r.blob()}).then(function(b){var f=new FileReader();f.onload=function(){var s=String(f.result);ReklamachiBridge.saveBase64('rasm',b.type||'',s.slice(s.indexOf(',')+1))};f.readAsDataURL(b)})}catch(e){}})()",
                        null
                    )
                } else {
                    // The WebView's user agent is reused so the server sees the same client as the
                    // page.
                    val userAgent = activity.webView.settings.userAgentString
                    val task = DownloadTask(null, url, activity, userAgent)
                    // Up to API 28, writing to the public Downloads folder needs
                    // WRITE_EXTERNAL_STORAGE; later versions skip the check.
                    if (Build.VERSION.SDK_INT <= 28 &&
                        activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        // The download runs once the storage permission has been granted
                        activity.pendingAction = task
                        activity.storagePermissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    } else {
                        task()
                    }
                }
            }
            1 -> {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_TEXT, url)
                // The link is shared as plain text through a system chooser.
                activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_link)))
            }
            2 -> {
                val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copied as plain text, then confirmed with a toast.
                cm.setPrimaryClip(ClipData.newPlainText("examplestore", url))
                activity.showToast(activity.getString(R.string.link_copied))
            }
        }
    }
}

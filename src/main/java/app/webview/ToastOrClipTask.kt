package app.webview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.widget.Toast

import uz.birinchishop.reklamachi.MainActivity
import uz.birinchishop.reklamachi.R

/** Shows [message] as a toast for action 0, otherwise copies it to the clipboard. */
class ToastOrClipTask(val activity: MainActivity, val message: String, val action: Int) : Runnable {
    override fun run() {
        // Only action 0 shows a toast; every other value, including negatives, copies to the
        // clipboard.
        when (action) {
            0 -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            else -> {
                val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("examplestore", message))
                // Android 13 and later show their own confirmation
                if (Build.VERSION.SDK_INT < 33) {
                    // On older releases this toast is the only sign that the copy happened.
                    activity.showToast(activity.getString(R.string.link_copied))
                }
            }
        }
    }
}

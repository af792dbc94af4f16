/*
 * Performs a deferred UI action picked by an integer code, casting the untyped target to the type
 * that code expects: 0 prints the activity's WebView page, 1 destroys a popup WebView and 8
 * cancels a coroutine Job; any other code does nothing.
 */
package app.webview

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView

import kotlinx.coroutines.Job

import uz.birinchishop.reklamachi.MainActivity
import uz.birinchishop.reklamachi.R

/** Runs one of several posted actions on [target], chosen by [action]. */
class ActionRunnable(val action: Int, val target: Any) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                val activity = target as MainActivity
                try {
                    val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                    val jobName = activity.getString(R.string.app_name)
                    val adapter = activity.webView.createPrintDocumentAdapter("examplestore")
                    printManager.print(jobName, adapter, PrintAttributes.Builder().build())
                } catch (e: Exception) {
                    // Any failure while getting the print service or starting the print job ends
                    // in a toast rather than a crash.
                    activity.showToast(activity.getString(R.string.no_print))
                }
            }
            1 -> {
                val popup = target as WebView
                popup.destroy()
            }
            8 -> (target as Job).cancel(null)
        }
    }
}

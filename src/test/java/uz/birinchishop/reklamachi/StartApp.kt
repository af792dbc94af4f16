package uz.birinchishop.reklamachi

import android.view.View

import org.junit.Test

/**
 * Not part of the test run: starts the app in Robolectric and prints what the screen holds.
 * `mvn -q test -Dtest=StartApp [-Durl=https://store.example/...]` (see README).
 */
class StartApp : RobolectricBase() {
    @Test
    fun start() {
        val activity = launch(System.getProperty("url")?.ifBlank { null }).get()
        fun shown(view: View) = if (view.visibility == View.VISIBLE) "shown" else "hidden"
        println("WebView asked to load: ${activity.web.lastLoadedUrl}")
        println("page: ${shown(activity.swipeLayout)}, offline view: ${shown(activity.offlineView)}, " +
            "fullscreen container: ${shown(activity.fullscreenContainer)}")
    }
}

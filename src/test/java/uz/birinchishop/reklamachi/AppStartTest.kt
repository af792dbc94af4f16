/*
 * Checks what a launch sets up: the first page, the WebView settings, the user-agent suffix,
 * cookies and the JavaScript bridge. From App's startup it checks the notification channel and a
 * single unique poll job. It also checks that the token script, evaluated at page finish, carries
 * INJECT_TOKENS false.
 */
package uz.birinchishop.reklamachi

import android.webkit.CookieManager

import androidx.core.app.NotificationManagerCompat
import androidx.work.WorkManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class AppStartTest : RobolectricBase() {
    @Test
    fun launcherStartLoadsStartPageAndRunsAppStart() {
        val activity = launch().get()
        assertEquals("https://store.example/dashboard", activity.web.lastLoadedUrl)
        val settings = activity.webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertTrue(settings.userAgentString.endsWith(" StoreApp/1.2"))
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertNotNull(activity.web.getJavascriptInterface("ReklamachiBridge"))

        val app = RuntimeEnvironment.getApplication()
        assertNotNull(NotificationManagerCompat.from(app).getNotificationChannel("reklamachi_events"))
        // One entry shows the work was enqueued once under "notif_poll".
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("notif_poll").get().size)
    }

    @Test
    fun withoutDocumentStartScriptsTheScriptRunsWhenThePageFinishes() {
        val activity = launch().get()
        // The document-start script asks for token injection, while the copy evaluated when the
        // page finishes carries the flag false.
        assertTrue(activity.documentStartScriptProvider.value.contains("var INJECT_TOKENS = true;"))
        activity.pageClient.onPageFinished(activity.webView, "https://store.example/dashboard")
        assertTrue(activity.web.lastEvaluatedJavascript.contains("var INJECT_TOKENS = false;"))
    }
}

/*
 * Seeds the stub with one notification and one order, then runs the worker once to record the
 * newest ids. It adds two notifications and an order and runs the worker again. Finally it prints
 * each posted notification's title, text and the page its tap opens.
 */
package uz.birinchishop.reklamachi

import android.Manifest
import android.app.Notification
import android.app.NotificationManager

import api.ApiStub
import auth.TokenStore

import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Not part of the test run: runs NotifWorker against the API stub and prints what it posted.
 * `mvn -q test -Dtest=RunNotifWorker` (see README).
 */
class RunNotifWorker : RobolectricBase() {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val stub = ApiStub.start(0)
        val tokens = stub.issueTokens()
        TokenStore.saveTokens(app, tokens[0], tokens[1], "")
        stub.addNotification(1, "Xush kelibsiz", "Hisobingiz ochildi", null, null)
        stub.addOrder(100, "Krossovka")
        println("First run: records the newest ids the API has")
        runNotifWorker(stub.url())
        stub.addNotification(2, "Taklif tasdiqlandi", "Taklifingiz sotuvda", "/dashboard/offers/2", null)
        // This notification has an empty title, so it shows the worker's fallback title.
        stub.addNotification(3, "", "Balans to'ldirildi", null, null)
        stub.addOrder(101, "Sumka")
        println("Second run, after 2 notifications and 1 order arrived:")
        runNotifWorker(stub.url())
        // The first run posts nothing, so this lists only what the second run posted.
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            val url = shadowOf(n.contentIntent).savedIntent.getStringExtra("uz.birinchishop.reklamachi.OPEN_URL")
            println("  ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)} | opens $url")
        }
        stub.stop()
    }
}

/*
 * Tests the background poll NotifWorker under Robolectric. Each test saves tokens through
 * TokenStore, seeds a local API stub with notifications and orders, and runs the worker once
 * through WorkManager. It then inspects what was posted and the JSON the worker keeps under
 * notifState in the token preferences. That JSON holds the highest notification id and highest
 * order id seen, so a first signed-in run only records them and later runs post only newer items.
 */
package uz.birinchishop.reklamachi

import android.Manifest
import android.app.Notification
import android.app.NotificationManager

import api.ApiStub
import auth.TokenStore

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class NotifWorkerTest : RobolectricBase() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a fresh instance for each test, so every test gets its own stub, which stopStub
     * closes.
     */
    private val stub = ApiStub.start(0)
    private val prefs get() = app.getSharedPreferences("reklamachi_tokens", 0)
    /**
     * This stays null until the worker saves state. The tests read null as the worker stopping
     * before it polled.
     */
    private fun state() = prefs.getString("notifState", null)?.let { JSONObject(it) }

    @Before
    fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @After
    fun stopStub() = stub.stop()

    private fun signIn() = stub.issueTokens().also { TokenStore.saveTokens(app, it[0], it[1], "u1") }

    /** The notifications one run posted. */
    private fun run(): List<Notification> {
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The shadow manager keeps every notification posted during the test. Only those after
        // this count belong to this run.
        val before = manager.allNotifications.size
        runNotifWorker(stub.url())
        return manager.allNotifications.drop(before)
    }

    /**
     * A missing extra reads as the text "null", since Kotlin turns a null CharSequence into that
     * string.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()
    private fun Notification.url() = shadowOf(contentIntent).savedIntent.getStringExtra("uz.birinchishop.reklamachi.OPEN_URL")

    @Test
    fun nothingWithoutATokenOrWhileTheAppIsResumed() {
        stub.addNotification(1, "a", "b", null, null)
        run()
        assertNull(state())
        signIn()
        // The worker does nothing while the app is in the foreground. RobolectricBase clears this
        // flag after the test.
        MainActivity.isResumed = true
        run()
        assertNull(state())
    }

    @Test
    fun theFirstRunRecordsAndLaterRunsPostNewUnreadNotificationsAndOrders() {
        signIn()
        stub.addNotification(5, "Old", "b", null, null)
        stub.addOrder(10, "Shoes")
        // The first run only sets the baseline: ids 5 and 10 are stored and nothing is posted.
        assertTrue(run().isEmpty())
        assertEquals(listOf(5L, 10L), listOf(state()!!.getLong("lastNotifId"), state()!!.getLong("maxOrderId")))

        stub.addNotification(6, "", "Body 6", "/dashboard/offers/6", null)
        stub.addNotification(7, "Seven", "Body 7", "https://store.example.other.example/x", null)
        stub.addNotification(8, "Read", "Body 8", null, "2026-12-01T10:00:00Z")
        stub.addNotification(4, "Older", "Body 4", null, null)
        stub.addOrder(11, "Bag")
        stub.addOrder(9, "Older order")
        // Notification 6 gets the fallback title and its relative link joined to the site.
        // Notification 7 keeps its title, but its foreign link is replaced by the dashboard.
        // Notification 8 is skipped as already read, and notification 4 and order 9 are skipped as
        // not newer than 5 and 10. Order 11 is posted. Titles are the map keys, so each must
        // differ.
        val posted = run().associateBy { it.text(Notification.EXTRA_TITLE) }
        assertEquals(setOf("Bozor Market", "Seven", "🛒 Yangi buyurtma"), posted.keys)
        assertEquals("Body 6", posted.getValue("Bozor Market").text(Notification.EXTRA_TEXT))
        assertEquals("https://store.example/dashboard/offers/6", posted.getValue("Bozor Market").url())
        assertEquals("https://store.example/dashboard", posted.getValue("Seven").url())
        val order = posted.getValue("🛒 Yangi buyurtma")
        assertEquals("Buyurtma #11 — Bag", order.text(Notification.EXTRA_TEXT))
        assertEquals("https://store.example/dashboard/orders?search=11", order.url())

        // Tapping the order notification starts MainActivity, which loads the link the
        // notification carries.
        val tap = shadowOf(order.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(order.url(), Robolectric.buildActivity(MainActivity::class.java, tap).setup().get().web.lastLoadedUrl)
        // The stored ids have advanced, so the same items are not posted again.
        assertTrue(run().isEmpty())
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedOnceAndThePollRetried() {
        val old = stub.issueTokens()
        TokenStore.saveTokens(app, "expired", old[1], "u1")
        stub.addNotification(3, "a", "b", null, null)
        // The stub rejects the stored access token. The worker trades the refresh token for a new
        // pair, keeps the user, and still completes the poll, so id 3 is recorded.
        run()
        assertNotEquals(old[1], prefs.getString("refreshToken", null))
        assertNotEquals("expired", prefs.getString("accessToken", null))
        assertEquals("u1", prefs.getString("user", null))
        assertEquals(3L, state()!!.getLong("lastNotifId"))
    }

    @Test
    fun aRefusedRefreshEndsQuietly() {
        TokenStore.saveTokens(app, "expired", "unknown", "u1")
        // The stub does not know this refresh token, so the stored tokens stay as they were and no
        // state is written.
        run()
        assertEquals("expired", prefs.getString("accessToken", null))
        assertNull(state())
    }

    @Test
    fun aFailedOrdersFetchKeepsTheOldMaximum() {
        signIn()
        stub.addOrder(10, "A")
        run()
        // While orders cannot be fetched the old maximum is kept. Order 12 is then posted once the
        // endpoint works again, instead of being skipped.
        stub.ordersDown = true
        stub.addOrder(12, "B")
        assertTrue(run().isEmpty())
        assertEquals(10L, state()!!.getLong("maxOrderId"))
        stub.ordersDown = false
        assertEquals("Buyurtma #12 — B", run().single().text(Notification.EXTRA_TEXT))
    }

    @Test
    fun noNotificationWithoutThePermissionOnApi33() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        run()
        stub.addNotification(2, "a", "b", null, null)
        assertTrue(run().isEmpty())
        // Without the permission the id still advances, so notification 2 will not be posted on a
        // later run.
        assertEquals(2L, state()!!.getLong("lastNotifId"))
    }
}

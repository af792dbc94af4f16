/*
 * Polls the advertiser API in a background WorkManager job and turns new notifications and new
 * orders into system notifications that open a page in MainActivity. doWork reads the access token
 * from the "reklamachi_tokens" preferences and fetches notifications. If that fetch fails, it
 * posts the refresh token once, passes the new pair to TokenStore.saveTokens and retries. It then
 * fetches orders, compares ids with high-water marks kept as JSON under "notifState", and calls
 * showNotification for each item above them. The first run only records those marks, and each
 * return in doWork is Result.success, so WorkManager never retries a run.
 */
package uz.birinchishop.reklamachi

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

import auth.TokenStore

import java.net.HttpURLConnection
import java.net.URL

/**
 * Worker.doWork runs on a background thread, so the blocking HttpURLConnection calls here are
 * allowed.
 */
class NotifWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        val context = this.applicationContext
        // The API's address; a run or test points it elsewhere through the input data.
        val api = inputData.getString(API_URL) ?: "https://bozor.example"
        // App ochiq bo'lsa — notification yubormaymiz
        if (MainActivity.isResumed) return Result.success()
        val prefs = context.getSharedPreferences("reklamachi_tokens", Context.MODE_PRIVATE)
        // A missing or empty access token ends the run without touching notifState, so seeding
        // waits until a token exists.
        var token: String? = prefs.getString("accessToken", null)?.takeIf { it.isNotEmpty() }
            ?: return Result.success()

        // Notification polling — xato bo'lsa refresh qil va qayta sina
        var notifs: org.json.JSONObject? = fetchJson("$api/api/advertiser/notifications?limit=20", token!!)
        // A non-200 status, a network error and an unparsable body all arrive here as null, so the
        // refresh path covers each of them.
        if (notifs == null) {
            val refreshToken = prefs.getString("refreshToken", null)?.takeIf { it.isNotEmpty() }
            if (refreshToken != null) {
                token = try {
                    val conn = URL("$api/api/auth/refresh").openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.connectTimeout = 15000; conn.readTimeout = 15000; conn.doOutput = true
                    conn.outputStream.use { it.write(org.json.JSONObject().put("refreshToken", refreshToken).toString().toByteArray()) }
                    // Only a 200 response carrying both non-empty tokens counts; anything else
                    // yields null and ends the run with no state change.
                    if (conn.responseCode == 200) {
                        val body = conn.inputStream.bufferedReader().use { it.readText() }
                        val data = org.json.JSONObject(body).optJSONObject("data")
                        val newAccess = data?.optString("accessToken") ?: ""
                        val newRefresh = data?.optString("refreshToken") ?: ""
                        if (newAccess.isNotEmpty() && newRefresh.isNotEmpty()) {
                            val user = prefs.getString("user", null)?.takeIf { it.isNotEmpty() } ?: ""
                            TokenStore.saveTokens(context, newAccess, newRefresh, user)
                            newAccess
                        } else null
                    } else null
                } catch (_: Exception) { null }
                if (token == null) return Result.success()
                // Retried once with the fresh token; a second failure ends the run, so one job
                // never refreshes twice.
                notifs = fetchJson("$api/api/advertiser/notifications?limit=20", token!!)
                if (notifs == null) return Result.success()
            } else return Result.success()
        }
        // A failed orders fetch is tolerated. maxOrderId then stays at its previous value, or
        // unset on a first run, so orders stay quiet until a run has stored it.
        val orders = fetchJson("$api/api/advertiser/orders?page=1&limit=20", token!!)

        // Holatni o'qi (birinchi ishga tushishda — faqat belgilash, yubormaymiz)
        val state = try { org.json.JSONObject(prefs.getString("notifState", null) ?: "{}") } catch (_: Exception) { org.json.JSONObject() }
        val seeded = state.optBoolean("seeded", false)
        // Notification alerts need both the seeded flag and a stored lastNotifId, while orders
        // check maxOrderId separately below.
        val baseNotifId = seeded && state.has("lastNotifId")
        val lastNotifId = state.optLong("lastNotifId", 0L)
        val lastMaxOrderId = state.optLong("maxOrderId", 0L)

        // Alert ids start from the clock modulo 100000 and count up, so each alert in a run gets
        // its own id and does not replace another.
        var nextNotifId = (System.currentTimeMillis() % 100000).toInt()
        var newMaxNotif = lastNotifId

        // 1) Umumiy bildirishnomalar
        val items = notifs.optJSONObject("data")?.optJSONArray("items")
        if (items != null) {
            for (i in items.length() - 1 downTo 0) {
                val n = items.optJSONObject(i) ?: continue
                val id = n.optLong("id")
                // The mark advances even for read items and on the seeding run, so those items are
                // never shown later.
                if (id > newMaxNotif) newMaxNotif = id
                if (!baseNotifId) continue
                // With lastNotifId 40 and ids 42, 41, 39, only 41 and 42 alert, and only if their
                // readAt is null.
                if (id > lastNotifId && n.isNull("readAt")) {
                    val title = n.optString("title").ifBlank { "Bozor Market" }
                    val body = n.optString("body").ifBlank { "" }
                    val link = n.optString("link").ifBlank { null }
                    showNotification(context, nextNotifId++, title, body, link)
                }
            }
        }

        // 2) Yangi buyurtmalar
        var newMaxOrder = lastMaxOrderId
        // Orders come as a plain array under data, unlike notifications, which sit under
        // data.items.
        val orderItems = orders?.optJSONArray("data")
        if (orderItems != null) {
            for (i in 0 until orderItems.length()) {
                val o = orderItems.optJSONObject(i) ?: continue
                val id = o.optLong("id")
                if (id > newMaxOrder) newMaxOrder = id
                // Until some run has stored maxOrderId, orders only raise the mark and never
                // alert.
                if (!seeded || !state.has("maxOrderId")) continue
                if (id > lastMaxOrderId) {
                    val offer = o.optJSONObject("offer")?.optString("name") ?: ""
                    showNotification(context, nextNotifId++, "🛒 Yangi buyurtma", "Buyurtma #$id — $offer", "/dashboard/orders?search=$id")
                }
            }
        }

        val newState = org.json.JSONObject()
            .put("seeded", true)
            .put("lastNotifId", newMaxNotif)
            .put("maxOrderId", if (orders != null || state.has("maxOrderId")) newMaxOrder else null)
            .toString()
        // State is saved only after this run's alerts were posted.
        prefs.edit().putString("notifState", newState).apply()
        return Result.success()
    }

    companion object {
        /**
         * Input-data key for the API base address read at the start of doWork.
         */
        const val API_URL = "api_url"

        /**
         * Returns the parsed body only for HTTP 200; other statuses, IO errors and invalid JSON
         * all become null.
         */
        private fun fetchJson(url: String, token: String): org.json.JSONObject? = try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 15000; conn.readTimeout = 15000
            if (conn.responseCode == 200) org.json.JSONObject(conn.inputStream.bufferedReader().use { it.readText() }) else null
        } catch (_: Exception) { null }

        private fun showNotification(context: Context, id: Int, title: String, text: String?, link: String?) {
            // On Android 13 and later, without POST_NOTIFICATIONS the alert is dropped silently,
            // yet the caller still advances its marks.
            if (Build.VERSION.SDK_INT >= 33 &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return

            // Relative links are joined onto the store host, and links already on it pass
            // unchanged. Any other or blank link falls back to the dashboard. The exact-host or
            // host-plus-slash test keeps hosts that merely begin with the same text from passing.
            val url = when {
                link.isNullOrBlank() -> "https://store.example/dashboard"
                link.startsWith("/") -> "https://store.example$link"
                link == "https://store.example" || link.startsWith("https://store.example/") -> link
                else -> "https://store.example/dashboard"
            }
            val notifIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("uz.birinchishop.reklamachi.OPEN_URL", url)
            }
            // The notification id as request code gives each alert its own PendingIntent, so
            // FLAG_UPDATE_CURRENT cannot overwrite another alert's URL extra.
            val pending = PendingIntent.getActivity(
                context, id, notifIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // On Android 8 and later the alert shows only if the "reklamachi_events" channel
            // exists.
            val n = NotificationCompat.Builder(context, "reklamachi_events")
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_stat_shop)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pending)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .build()
            NotificationManagerCompat.from(context).notify(id, n)
        }
    }
}

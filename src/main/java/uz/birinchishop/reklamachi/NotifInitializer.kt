/*
 * Registered with androidx.startup, create sets up the notification channel and enqueues the
 * periodic poll, and dependencies makes WorkManager's own initializer run first, so
 * WorkManager.getInstance in create finds it configured. The returned WorkManager is this
 * component's result.
 */
package uz.birinchishop.reklamachi

import android.content.Context

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.startup.Initializer
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer

import java.util.concurrent.TimeUnit

/** Creates the channel NotifWorker posts to and schedules NotifWorker every 15 minutes. */
class NotifInitializer : Initializer<WorkManager> {
    override fun create(context: Context): WorkManager {
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(context.getString(R.string.notification_channel)).build()
        )
        // Fifteen minutes is the shortest period WorkManager allows, and each run also waits for a
        // connected network.
        val request = PeriodicWorkRequestBuilder<NotifWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        val workManager = WorkManager.getInstance(context)
        // KEEP leaves a job already queued under WORK_NAME in place, so an app start neither adds
        // a second poll nor restarts its period.
        workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        return workManager
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(WorkManagerInitializer::class.java)

    companion object {
        const val CHANNEL = "reklamachi_events"
        const val WORK_NAME = "notif_poll"
    }
}

/*
 * Tests app-side library classes one at a time: the startup component builder, the main-looper
 * coroutine dispatchers, the refresh spinner drawable and its saved state, and the WorkManager
 * task that reschedules work. Each test checks what the class leaves behind in a shared log, the
 * main looper's queue, the ring state, a Parcel or a recording Scheduler.
 */
package app

import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.os.Message
import android.os.MessageQueue
import android.os.Parcel

import androidx.core.os.bundleOf
import androidx.startup.Initializer
import androidx.startup.StartupException
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.impl.Scheduler
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.model.WorkSpec

import app.dispatch.AndroidDispatcher
import app.dispatch.DispatchedRunnable
import app.dispatch.Dispatchers
import app.dispatch.TaskContexts
import app.refresh.RefreshSpinnerDrawable
import app.refresh.RingState
import app.refresh.SavedState
import app.startup.AppInitializer
import app.webview.BackgroundTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration
import java.util.concurrent.TimeUnit

import uz.birinchishop.reklamachi.NotifWorker
import uz.birinchishop.reklamachi.R
import uz.birinchishop.reklamachi.RobolectricBase

class LibraryCopiesTest : RobolectricBase() {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Built depends on Dependency, and each appends to log when created, so the log shows both
     * build order and count.
     */
    class Built : Initializer<String> {
        override fun create(context: Context) = "built".also { log += "Built" }
        override fun dependencies() = listOf(Dependency::class.java)
    }
    class Dependency : Initializer<Unit> {
        override fun create(context: Context) { log += "Dependency" }
        override fun dependencies() = emptyList<Class<out Initializer<*>>>()
    }
    class Cycle : Initializer<Unit> {
        override fun create(context: Context) = Unit
        override fun dependencies() = listOf(Cycle::class.java)
    }
    companion object { val log = mutableListOf<String>() }

    @Test
    fun appInitializerBuildsMarkedComponentsOnceDependenciesFirst() {
        val marker = app.getString(R.string.androidx_startup)
        val initializer = AppInitializer(app)
        // Only entries whose value equals the marker string count as components, so "some.setting"
        // is skipped. String is marked but is no Initializer, and it raises nothing, as the log
        // and the missing exception show.
        initializer.discoverComponents(bundleOf(Built::class.java.name to marker, Dependency::class.java.name to marker,
            "some.setting" to "x", String::class.java.name to marker))
        assertEquals(listOf("Dependency", "Built"), log)
        // A second request returns the cached "built" without running create again, so the log
        // keeps two entries.
        assertEquals("built", initializer.initializeComponent(Built::class.java, HashSet<Any>()))
        assertEquals(2, log.size)
        // A marked name that cannot be loaded and a component that depends on itself both end in
        // StartupException.
        assertThrows(StartupException::class.java) { initializer.discoverComponents(bundleOf("no.such.Component" to marker)) }
        assertThrows(StartupException::class.java) { AppInitializer(app).discoverComponents(bundleOf(Cycle::class.java.name to marker)) }
    }

    @Test
    fun dispatchersRunCoroutinesOnTheMainLooperThroughDispatchedRunnables() {
        for (dispatcher in listOf(AndroidDispatcher.instance, Dispatchers.Main)) {
            var thread: Thread? = null
            CoroutineScope(dispatcher).launch { thread = Thread.currentThread() }
            // Walks the main looper's pending messages through MessageQueue's private linked list,
            // with mMessages as the head and next linking each message. It keeps the one whose
            // callback is a DispatchedRunnable, and single also asserts there is exactly one.
            val head = MessageQueue::class.java.getDeclaredField("mMessages").apply { isAccessible = true }
            val next = Message::class.java.getDeclaredField("next").apply { isAccessible = true }
            val queued = generateSequence(head.get(Looper.getMainLooper().queue) as Message?) { next.get(it) as Message? }
                .mapNotNull { it.callback as? DispatchedRunnable }.single()
            assertSame(TaskContexts.DEFAULT, queued.context)
            // launch queues the block instead of running it inline, so the coroutine has not run
            // before the looper idles. idle then runs it on the main thread.
            assertTrue(queued.time > 0 && thread == null)
            idle()
            assertSame(Looper.getMainLooper().thread, thread)
        }
    }

    @Test
    fun spinnerAnimatesAndDrawsItsRingAndSavedStateKeepsItsFlag() {
        val spinner = RefreshSpinnerDrawable(app)
        spinner.setSizeForType(0)
        spinner.setBounds(0, 0, 100, 100)
        spinner.start()
        assertTrue(spinner.isRunning)
        // Jumping 400 ms into the cycle must have opened the arc beyond a tenth of a turn.
        spinner.animator.currentPlayTime = 400
        val ring = spinner.state
        assertTrue(ring.endTrim - ring.startTrim > 0.1f)
        // Robolectric ends an endless animator after its first repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // After onAnimationStart reset startRotation to 0, the first repeat with no transition
        // pending adds one turn to it.
        assertEquals(1f, spinner.startRotation, 0f)
        spinner.start()
        // A second start sets transitioning. The next repeat clears it and restarts the animator
        // with the 1332 ms duration.
        assertTrue(spinner.transitioning)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(spinner.transitioning)
        ring.showArrow = true
        spinner.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888)))
        assertTrue(ring.arrowPath != null)
        spinner.stop()
        assertFalse(spinner.isRunning)
        assertEquals(listOf(0f, 0f, false), listOf(ring.startTrim, ring.endTrim, ring.showArrow))

        val colours = RingState().apply { colors = intArrayOf(Color.BLACK, Color.WHITE); setColorIndex(0) }
        RefreshSpinnerDrawable.interpolateColor(0.875f, colours)
        // Mid grey, 127 of 255, is halfway from black to white, so at progress 0.875 the ring is
        // half blended toward the next colour.
        assertEquals(Color.rgb(127, 127, 127), colours.currentColor)

        val parcel = Parcel.obtain()
        SavedState(SavedState.EMPTY_STATE, true).writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertTrue(SavedState.CREATOR.createFromParcel(parcel).pullEnabled)
    }

    @Test
    fun backgroundTaskCancelsTheWorkInEachSchedulerThenSchedulesTheList() {
        val events = mutableListOf<String>()
        val scheduler = object : Scheduler {
            override fun schedule(vararg workSpecs: WorkSpec) { events += "schedule" }
            override fun cancel(workSpecId: String) { events += "cancel $workSpecId" }
            override fun hasLimitedSchedulingSlots() = false
        }
        val workManager = WorkManagerImpl.getInstance(app)
        // Puts a pending one-time job into WorkManager's database before the task runs.
        workManager.enqueue(OneTimeWorkRequestBuilder<NotifWorker>().setInitialDelay(1, TimeUnit.HOURS).build()).result.get()
        val task = BackgroundTask(listOf(scheduler), WorkGenerationalId("w1", 0), workManager.configuration,
            workManager.workDatabase, 1)
        // The task runs on a thread of its own, and join waits for it before the recorded calls
        // are compared. The expected order is the cancel of w1 in the one scheduler, then one
        // schedule call.
        Thread(task).apply { start() }.join()
        assertEquals(listOf("cancel w1", "schedule"), events)
    }
}

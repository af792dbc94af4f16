package app.webview

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Trace
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.Logger
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.WorkConstraintsTracker
import androidx.work.impl.constraints.listen
import androidx.work.impl.workers.ConstraintTrackingWorker

import e0.z_2

import kotlinx.coroutines.Job

import l.U_2

import uz.birinchishop.reklamachi.MainActivity
import uz.birinchishop.reklamachi.R

/** Runs one of several posted actions on [target], chosen by [action]. */
class ActionRunnable(val action: Int, val target: Any) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                val activity = target as MainActivity
                // Any failure while setting up the print job only shows the no_print toast.
                try {
                    val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                    val jobName = activity.getString(R.string.app_name)
                    val adapter = activity.webView.createPrintDocumentAdapter("examplestore")
                    printManager.print(jobName, adapter, PrintAttributes.Builder().build())
                } catch (e: Exception) {
                    activity.showToast(activity.getString(R.string.no_print))
                }
            }
            1 -> {
                val w = target as WebView
                // Once destroyed, this WebView must not be used again.
                w.destroy()
            }
            2 -> {
                val executor = target as androidx.activity.k_2
                // The stored runnable runs at most once per posting, because clearing it after the
                // run means a later post finds null.
                val runnable = executor.c
                if (runnable != null) {
                    runnable.run()
                    executor.c = null
                }
            }
            3 -> h.g_2.b(target as h.g_2)
            4 -> {
                val loader = target as androidx.emoji2.text.q_2
                // The loader returns early when h is already null. Every result is then reported
                // under the lock d, so h cannot change in between.
                synchronized(loader.d) {
                    if (loader.h == null) {
                        return
                    }
                }
                try {
                    val font = loader.b()
                    val resultCode = font.e
                    if (resultCode == 2) {
                        synchronized(loader.d) {}
                    }
                    // Any fetch result other than 0 is turned into an exception so that it goes
                    // down the same failure path as other errors.
                    if (resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                    val metadataRepo = try {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val fonts = arrayOf(font)
                        z_2.a("TypefaceCompat.createFromFontInfo")
                        val typeface = try {
                            v.e.a.e(loader.a, fonts, 0)
                        } finally {
                            Trace.endSection()
                        }
                        val buffer = n0.f_2.s(loader.a, font.a)
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            n0.i(typeface, n0.f_2.w(buffer))
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    // loader.a() runs on both the success and the failure path.
                    synchronized(loader.d) {
                        loader.h?.n(metadataRepo)
                    }
                    loader.a()
                } catch (t: Throwable) {
                    synchronized(loader.d) {
                        loader.h?.m(t)
                    }
                    loader.a()
                }
            }
            5 -> {
                val owner = target as ProcessLifecycleOwner
                val registry = owner.registry
                // ON_PAUSE is sent only when no activity is resumed. ON_STOP also needs pauseSent,
                // so a stop never goes out before its pause.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }
            6 -> {
                val worker = target as CoroutineWorker
                // Cancelling the worker's future is passed on to its coroutine job.
                if (worker.future.isCancelled) {
                    worker.job.cancel(null)
                }
            }
            7 -> runConstraintTracking()
            // Posted as a listener on a worker future, this cancels the constraint-listening job
            // once that future completes in any way.
            8 -> (target as Job).cancel(null)
            9 -> {
                val activity = target as Activity
                if (!activity.isFinishing) {
                    val sdkInt = Build.VERSION.SDK_INT
                    if (sdkInt >= 28) {
                        activity.recreate()
                    } else {
                        // Older releases are recreated through the activity thread by reflection,
                        // with a plain recreate() as the fallback
                        val needsRelaunch = sdkInt == 26 || sdkInt == 27
                        val relaunchMethod = s.b_2.f
                        // The reflection path is tried only when these fields resolved. API 26 and
                        // 27 also need the relaunch method. In every other case a plain recreate()
                        // is used.
                        if ((!needsRelaunch || relaunchMethod != null) && (s.b_2.e != null || s.b_2.d != null)) {
                            try {
                                val token = s.b_2.c.get(activity)
                                if (token != null) {
                                    val activityThread = s.b_2.b.get(activity)
                                    if (activityThread != null) {
                                        val application = activity.application
                                        val callbacks = s.a_2(activity)
                                        // The callbacks are registered before the relaunch so that
                                        // they are in place for it.
                                        application.registerActivityLifecycleCallbacks(callbacks)
                                        val handler = s.b_2.g
                                        handler.post(S0.i(callbacks, token, 8, false))
                                        try {
                                            if (needsRelaunch) {
                                                relaunchMethod!!.invoke(
                                                    activityThread, token, null, null, 0, false, null, null, false, false
                                                )
                                            } else {
                                                activity.recreate()
                                            }
                                        } finally {
                                            // This is posted in finally, so it goes out even when
                                            // the relaunch throws.
                                            handler.post(S0.i(application, callbacks, 9, false))
                                        }
                                        // Returning here skips the fallback recreate(), so the
                                        // activity is recreated only once.
                                        return
                                    }
                                }
                            } catch (e: Throwable) {
                                // Falls back to a plain recreate below
                            }
                        }
                        activity.recreate()
                    }
                }
            }
            else -> target as U_2
        }
    }

    private fun runConstraintTracking() {
        val worker = target as ConstraintTrackingWorker
        // A future that is already cancelled gets no result and starts no delegate.
        if (worker.future.isCancelled) {
            return
        }
        val className = worker.inputData.getString("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME")
        val logger = Logger.get()
        // A missing or empty class name, or a factory that returns no worker, ends in failure
        // without retry.
        if (!className.isNullOrEmpty()) {
            worker.delegate = worker.workerFactory.createWorkerWithDefaultFallback(
                worker.applicationContext, className, worker.workerParameters
            )
            if (worker.delegate == null) {
                logger.debug(r0.a_2.a, "No worker to delegate to.")
                worker.future.set(ListenableWorker.Result.failure())
            } else {
                val workManagerImpl = WorkManagerImpl.getInstance(worker.applicationContext)
                val workSpecDao = workManagerImpl.workDatabase.workSpecDao()
                val workSpec = workSpecDao.getWorkSpec(worker.id.toString())
                // Without a stored WorkSpec there are no constraints to track, so the work fails.
                if (workSpec == null) {
                    worker.future.set(ListenableWorker.Result.failure())
                } else {
                    val tracker = WorkConstraintsTracker(workManagerImpl.trackers)
                    val dispatcher = workManagerImpl.workTaskExecutor.taskCoroutineDispatcher
                    val job = tracker.listen(workSpec, dispatcher, worker)
                    // The tracking job is cancelled when the outer future completes, whatever the
                    // outcome.
                    worker.future.addListener(ActionRunnable(8, job), h.n_2(1))
                    if (tracker.areAllConstraintsMet(workSpec)) {
                        logger.debug(r0.a_2.a, "Constraints met for delegate $className")
                        try {
                            val innerFuture = worker.delegate!!.startWork()
                            innerFuture.addListener(O.g_2(worker, 8, innerFuture), worker.backgroundExecutor)
                        } catch (e: Throwable) {
                            logger.debug(r0.a_2.a, "Delegated worker $className threw exception in startWork.", e)
                            // If startWork throws, the result is retry when the constraints became
                            // unmet in the meantime, and failure otherwise. The lock keeps
                            // areConstraintsUnmet steady while the choice is made.
                            synchronized(worker.lock) {
                                if (worker.areConstraintsUnmet) {
                                    logger.debug(r0.a_2.a, "Constraints were unmet, Retrying.")
                                    worker.future.set(ListenableWorker.Result.retry())
                                } else {
                                    worker.future.set(ListenableWorker.Result.failure())
                                }
                            }
                        }
                    } else {
                        logger.debug(r0.a_2.a, "Constraints not met for delegate $className. Requesting retry.")
                        // Unmet constraints ask WorkManager to retry later rather than fail.
                        worker.future.set(ListenableWorker.Result.retry())
                    }
                }
            }
        } else {
            logger.error(r0.a_2.a, "No worker to delegate to.")
            worker.future.set(ListenableWorker.Result.failure())
        }
    }
}

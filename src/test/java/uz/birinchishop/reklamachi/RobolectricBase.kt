package uz.birinchishop.reklamachi

import android.content.Intent

import androidx.work.impl.WorkManagerImpl

import app.startup.AppInitializer

import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** Runs a test in Robolectric and clears the singletons that would outlive it. */
@RunWith(RobolectricTestRunner::class)
abstract class RobolectricBase {
    @After
    fun resetSingletons() {
        AppInitializer.instance = null
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        MainActivity.isResumed = false
    }

    companion object {
        /** MainActivity started by the launcher intent, or with the given deep link. */
        fun launch(url: String? = null): ActivityController<MainActivity> {
            val intent = if (url == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
            return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        }

        val MainActivity.web: ShadowWebView get() = shadowOf(webView)
    }
}

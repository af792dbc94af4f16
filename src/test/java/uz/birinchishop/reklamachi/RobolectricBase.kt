package uz.birinchishop.reklamachi

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient

import androidx.core.content.FileProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import androidx.work.impl.WorkManagerImpl

import app.startup.AppInitializer
import app.webview.WebAppBridge

import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/** Runs a test in Robolectric and clears the singletons that would outlive it. */
@RunWith(RobolectricTestRunner::class)
abstract class RobolectricBase {
    @After
    fun resetSingletons() {
        AppInitializer.instance = null
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        MainActivity.isResumed = false
        // FileProvider keeps each test's cache folder, which the next test no longer has.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        sdk(35)
    }

    companion object {
        /** MainActivity started by the launcher intent, or with the given deep link. */
        fun launch(url: String? = null): ActivityController<MainActivity> {
            val intent = if (url == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW, Uri.parse(url))
            return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        }

        /** Makes the code see another API level, for its branches on older releases. */
        fun sdk(level: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Runs NotifWorker once through the app's WorkManager, its API pointed at api. */
        fun runNotifWorker(api: String) {
            val request = OneTimeWorkRequestBuilder<NotifWorker>().setInputData(workDataOf(NotifWorker.API_URL to api)).build()
            val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
            workManager.enqueue(request)
            val deadline = System.currentTimeMillis() + 20_000
            while (workManager.getWorkInfoById(request.id).get()?.state?.isFinished != true) {
                check(System.currentTimeMillis() < deadline) { "NotifWorker did not finish" }
                idle()
                Thread.sleep(10)
            }
        }

        fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

        val MainActivity.web: ShadowWebView get() = shadowOf(webView)
        val MainActivity.pageClient: WebViewClient get() = web.webViewClient
        val MainActivity.bridge: WebAppBridge get() = web.getJavascriptInterface("ReklamachiBridge") as WebAppBridge

        /** The WebView starts loading url, as it reports it to the page client. */
        fun MainActivity.openPage(url: String) = pageClient.onPageStarted(webView, url, null)
    }
}

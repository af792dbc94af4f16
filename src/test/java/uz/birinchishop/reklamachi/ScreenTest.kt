/*
 * Drives MainActivity, a WebView screen, under Robolectric. It checks how deep links and
 * notification extras pick the page, how site links stay inside while other links go to outside
 * apps, and how load errors swap in an offline view. It also covers the chrome client's fullscreen
 * video, popups, file choosing with camera capture and web permission requests. Tests call the
 * activity's page and chrome clients directly, using the fake requests and helpers from
 * RobolectricBase, and read the results from Robolectric shadows: started intents, WebView load
 * and history records, and toasts.
 */
package uz.birinchishop.reklamachi

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.core.content.FileProvider
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

import java.io.File

/**
 * ShadowFileChooserParams stands in for the platform file-chooser parameters in every test of this
 * class.
 */
@Config(shadows = [ShadowFileChooserParams::class])
class ScreenTest : RobolectricBase() {
    /**
     * This is the same extra that NotifWorker puts on the intents its notifications start when
     * tapped.
     */
    private val openUrl = "uz.birinchishop.reklamachi.OPEN_URL"

    @Test
    fun deepLinksOpenSitePagesAtStartAndOnNewIntent() {
        // A deep link given at launch is loaded as the first page.
        val controller = launch("https://store.example/dashboard/orders")
        assertEquals("https://store.example/dashboard/orders", controller.get().web.lastLoadedUrl)
        // The user goes on to another page (Robolectric's WebView keeps history only as told).
        listOf("orders", "offers").forEach { controller.get().web.pushEntryToHistory("https://store.example/dashboard/$it") }
        // After recreation the activity loads the last history entry, the offers page, instead of
        // the deep link that started it.
        val activity = controller.recreate().get()
        assertEquals("https://store.example/dashboard/offers", activity.web.lastLoadedUrl)
        // The activity is put offline first, so the next step shows that a new intent clears the
        // offline view as well as loading the page.
        activity.pageClient.onReceivedError(activity.webView, request("https://store.example/"), null)
        controller.newIntent(Intent(activity, MainActivity::class.java).putExtra(openUrl, "https://m.store.example/p"))
        assertEquals("https://m.store.example/p", activity.web.lastLoadedUrl)
        assertEquals(View.GONE, activity.offlineView.visibility)
        assertFalse(activity.isOffline)
        // A view link to another host is ignored when it arrives as a new intent, so the current
        // page stays. At launch the same link falls back to the dashboard page.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/")))
        assertEquals("https://m.store.example/p", activity.web.lastLoadedUrl)
        assertEquals("https://store.example/dashboard", launch("https://other.example/").get().web.lastLoadedUrl)
    }

    @Test
    fun urlFromIntentRules() {
        // Builds an intent that has the extra, the data, both, or neither.
        fun url(extra: String?, data: String?) = MainActivity.getUrlFromIntent(Intent().apply {
            if (extra != null) putExtra(openUrl, extra)
            if (data != null) setData(Uri.parse(data))
        })
        // When an intent has both, the extra wins over the data.
        assertEquals("https://store.example/a", url("https://store.example/a", "https://store.example/b"))
        // An extra on a foreign host gives null, even though the data points at the site, so the
        // data is not used as a fallback.
        assertNull(url("https://other.example/a", "https://store.example/b"))
        // Subdomains and plain http are accepted, while other schemes are rejected. A host that
        // only ends with the site's name, with no dot before it, is also rejected.
        assertEquals("http://shop.store.example/b", url(null, "http://shop.store.example/b"))
        assertNull(url(null, "ftp://store.example/b"))
        assertNull(url(null, "https://mystore.example/b"))
        assertNull(url(null, null))
        assertNull(MainActivity.getUrlFromIntent(null))
    }

    @Test
    fun siteLinksStayInTheWebViewAndOthersOpenOutside() {
        val activity = launch().get()
        // Returning false lets the WebView load the site link itself. Returning true means the
        // activity handled the link by starting a view intent for it.
        assertFalse(activity.pageClient.shouldOverrideUrlLoading(activity.webView, request("https://store.example/x")))
        assertTrue(activity.pageClient.shouldOverrideUrlLoading(activity.webView, request("https://other.example/x")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://other.example/x", started.dataString)
    }

    @Test
    fun intentLinksLoseTheirComponentAndFallBackToTheBrowserUrl() {
        val activity = launch().get()
        // This link names a component and a fallback URL, the fallback percent-encoded inside the
        // intent string.
        val link = "intent://scan/#Intent;scheme=app;component=com.other/.Main;" +
            "S.browser_fallback_url=https%3A%2F%2Fother.example%2Fapp;end"
        // With activity checks off, the parsed intent is started even though nothing resolves it.
        // Its component has been removed, so the page cannot target one app directly.
        activity.pageClient.shouldOverrideUrlLoading(activity.webView, request(link))
        val parsed = shadowOf(activity).nextStartedActivity
        assertNull(parsed.component)
        assertEquals("app://scan/", parsed.dataString)

        // From here on, Robolectric refuses to start intents that no activity resolves. This
        // forces the activity onto its fallback URL, and then onto the toast.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/app")), resolveInfo())
        activity.pageClient.shouldOverrideUrlLoading(activity.webView, request(link))
        assertEquals("https://other.example/app", shadowOf(activity).nextStartedActivity.dataString)

        // This link has no fallback and nothing resolves it, so the only result is the no-app
        // toast.
        activity.pageClient.shouldOverrideUrlLoading(activity.webView, request("intent://scan/#Intent;scheme=app;end"))
        assertEquals(activity.getString(R.string.no_app_to_open), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun mainFrameErrorShowsOfflineViewAndRetryReloads() {
        val activity = launch().get()
        // An error on a subresource (not the main frame) leaves the page visible.
        activity.pageClient.onReceivedError(activity.webView, request("https://store.example/a.png", false), null)
        assertEquals(View.GONE, activity.offlineView.visibility)
        activity.pageClient.onReceivedError(activity.webView, request("https://store.example/"), null)
        assertEquals(View.VISIBLE, activity.offlineView.visibility)
        assertEquals(View.GONE, activity.swipeLayout.visibility)
        // Retry reloads the WebView exactly once and swaps the offline view back for the page.
        activity.findViewById<View>(R.id.btn_retry)!!.performClick()
        assertEquals(1, activity.web.reloadInvocations)
        assertEquals(View.GONE, activity.offlineView.visibility)
        assertEquals(View.VISIBLE, activity.swipeLayout.visibility)
    }

    @Test
    fun progressBarShowsWhileAPageLoads() {
        val activity = launch().get()
        activity.openPage("https://store.example/")
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        // The bar hides when progress reaches 100, or when the page reports it finished, whichever
        // comes first.
        activity.chromeClient.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, activity.progressBar.visibility)
        activity.openPage("https://store.example/b")
        activity.pageClient.onPageFinished(activity.webView, "https://store.example/b")
        assertEquals(View.GONE, activity.progressBar.visibility)
    }

    /**
     * Records whether the activity told the fullscreen view to close.
     */
    private class Hidden : WebChromeClient.CustomViewCallback {
        var hidden = false
        override fun onCustomViewHidden() { hidden = true }
    }

    @Test
    fun backClosesTheVideoThenGoesBackThenFinishes() {
        val activity = launch().get()
        val callback = Hidden()
        activity.chromeClient.onShowCustomView(View(activity), callback)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(callback.hidden)
        assertNull(activity.customView)
        activity.web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, activity.web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fullscreenVideoCoversThePageAndHidingRestoresIt() {
        val activity = launch().get()
        // This orientation is the value the activity must restore once fullscreen ends.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val video = View(activity)
        val callback = Hidden()
        activity.chromeClient.onShowCustomView(video, callback)
        assertSame(video, activity.fullscreenContainer.getChildAt(0))
        assertEquals(View.VISIBLE, activity.fullscreenContainer.visibility)
        assertEquals(View.GONE, activity.swipeLayout.visibility)
        val keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        // The screen is kept on while the video plays.
        assertEquals(keepOn, activity.window.attributes.flags and keepOn)
        val second = Hidden()
        // A second fullscreen request, made while one is showing, is turned away at once through
        // its own callback. The container keeps only the first view.
        activity.chromeClient.onShowCustomView(View(activity), second)
        assertTrue(second.hidden)
        assertEquals(1, activity.fullscreenContainer.childCount)

        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // Hiding restores the orientation that was set before showing, portrait, not the landscape
        // set in between. It also clears the keep-on flag.
        activity.chromeClient.onHideCustomView()
        assertTrue(callback.hidden)
        assertEquals(0, activity.fullscreenContainer.childCount)
        assertEquals(View.GONE, activity.fullscreenContainer.visibility)
        assertEquals(View.VISIBLE, activity.swipeLayout.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(0, activity.window.attributes.flags and keepOn)
    }

    @Test
    fun popupsHandTheirFirstLinkOnAndAreDestroyed() {
        val activity = launch().get()
        // Opens a popup through onCreateWindow. The activity returns true and hands back a new
        // WebView through the transport.
        fun popup(): WebView {
            val transport = activity.webView.WebViewTransport()
            val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
            assertTrue(activity.chromeClient.onCreateWindow(activity.webView, false, true, message))
            return transport.webView!!
        }
        val site = popup()
        // The popup's first link is claimed. A site link then loads in the main WebView, and the
        // popup is destroyed.
        assertTrue(shadowOf(site).webViewClient.shouldOverrideUrlLoading(site, request("https://store.example/help")))
        // The hand-off runs on the main looper, so the test idles before checking the result.
        idle()
        assertEquals("https://store.example/help", activity.web.lastLoadedUrl)
        assertTrue(shadowOf(site).wasDestroyCalled())
        val other = popup()
        // A link to another host from a popup opens in an outside app. The popup is destroyed in
        // this case too.
        shadowOf(other).webViewClient.shouldOverrideUrlLoading(other, request("https://other.example/"))
        idle()
        assertEquals("https://other.example/", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(shadowOf(other).wasDestroyCalled())
    }

    private class Params(private val accept: Array<String>) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = accept
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        /**
         * The intent joins the accept types as its MIME type, so an empty accept list gives an
         * empty type.
         */
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(accept.joinToString())
    }

    /**
     * Counts the answers, so tests can check that the page's callback is answered exactly once.
     */
    private class Answer : ValueCallback<Array<Uri>> {
        var calls = 0
        var value: Array<Uri>? = null
        override fun onReceiveValue(value: Array<Uri>?) { calls++; this.value = value }
    }

    /**
     * Describes an outside activity. Registering it for an action makes the package manager report
     * an app that can handle that action.
     */
    private fun resolveInfo() = ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = "com.other"; name = "com.other.Main" }
    }

    /**
     * Opens the chooser for one accept type and returns the intent the activity started for a
     * result.
     */
    private fun choose(activity: MainActivity, accept: String, answer: Answer): Intent {
        assertTrue(activity.chromeClient.onShowFileChooser(activity.webView, answer, Params(arrayOf(accept))))
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun fileChooserOffersTheCameraAndReturnsThePickedFile() {
        val activity = launch().get()
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), resolveInfo())
        val answer = Answer()
        // An image accept type, together with a camera app, gives a chooser whose initial intent
        // is an image capture.
        val chooser = choose(activity, "image/*", answer)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The capture is written to a FileProvider URI under the captures path, not to a public
        // folder.
        assertEquals("uz.birinchishop.reklamachi.fileprovider", output.authority)
        assertTrue(output.path!!.startsWith("/captures/"))
        val picked = Uri.parse("content://files/1")
        // A picked file comes back as the result data and is passed to the page unchanged.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answer.value)

        // A video accept type offers video capture instead.
        val video = choose(activity, "video/*", Answer())
        val videoCapture = video.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, videoCapture.action)
        val cancelled = Answer()
        // A cancelled chooser still answers its callback, once, with null, so the page is never
        // left waiting.
        shadowOf(activity).receiveResult(choose(activity, "", cancelled), Activity.RESULT_CANCELED, null)
        assertEquals(1, cancelled.calls)
        assertNull(cancelled.value)
    }

    @Test
    fun aCaptureIsReturnedOnlyWhenTheCameraWroteIt() {
        val activity = launch().get()
        // Android creates the manifest's providers at the start; Robolectric leaves that to the test.
        Robolectric.buildContentProvider(FileProvider::class.java).create(activity.packageManager
            .resolveContentProvider("uz.birinchishop.reklamachi.fileprovider", PackageManager.GET_META_DATA)!!)
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), resolveInfo())
        fun capture(bytes: ByteArray): Answer {
            val answer = Answer()
            val chooser = choose(activity, "image/png", answer)
            val uri = activity.cameraImageUri!!
            // Writes the capture file where the provider keeps it, under the cache folder, as a
            // camera app would.
            File(activity.cacheDir, uri.path!!).writeBytes(bytes)
            // The camera returns no data, so the activity has to fall back to its own capture URI.
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
            assertEquals(1, answer.calls)
            return answer
        }
        val written = capture(byteArrayOf(1, 2))
        assertEquals("/captures/", written.value!![0].path!!.substringBeforeLast('/') + "/")
        // An empty capture file counts as nothing captured, and the page gets null.
        assertNull(capture(ByteArray(0)).value)

        val pending = Answer()
        choose(activity, "", pending)
        // Opening a second chooser while one is pending answers the first with null, so it is
        // never left unanswered.
        choose(activity, "", Answer())
        assertEquals(1, pending.calls)
        assertNull(pending.value)
    }

    /**
     * Records what the activity grants or denies.
     */
    private class Request(private val wanted: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://store.example/")
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun webPermissionRequestsGetOnlyWhatTheAppHolds() {
        val activity = launch().get()
        // The app holds CAMERA but not RECORD_AUDIO.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val request = Request(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE,
            PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, PermissionRequest.RESOURCE_MIDI_SYSEX))
        activity.chromeClient.onPermissionRequest(request)
        // Video capture is granted because CAMERA is held, and protected media id is granted
        // without any app permission. Audio capture and MIDI sysex are dropped.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID), request.granted)
        val refused = Request(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        activity.chromeClient.onPermissionRequest(refused)
        // A request with nothing grantable is denied outright rather than granted empty.
        assertTrue(refused.denied)
    }

    @Test
    fun insetsPadTheContentAndSizeTheScrimsThatBarColoursPaint() {
        val activity = launch().get()
        // Applies system bars of 1, 40, 2 and 30 pixels (left, top, right, bottom) plus a keyboard
        // of the given height.
        fun apply(imeBottom: Int) = ViewCompat.dispatchApplyWindowInsets(activity.rootView, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 40, 2, 30))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, imeBottom)).build())
        apply(0)
        val content = activity.contentRoot
        // The system bars pad the content on every side. The top and bottom scrims take the status
        // and navigation bar heights.
        assertEquals(listOf(1, 40, 2, 30), listOf(content.paddingLeft, content.paddingTop, content.paddingRight, content.paddingBottom))
        assertEquals(40, activity.topScrim.layoutParams.height)
        assertEquals(30, activity.bottomScrim.layoutParams.height)

        activity.openPage("https://store.example/")
        // Both rgb() and hex colours are accepted. Each colour paints its own scrim and also picks
        // light or dark bar icons.
        activity.bridge.setBarColors("rgb(255, 255, 255)", "#000000")
        assertEquals(Color.WHITE, (activity.topScrim.background as ColorDrawable).color)
        assertEquals(Color.BLACK, (activity.bottomScrim.background as ColorDrawable).color)
        val controller = WindowCompat.getInsetsController(activity.window, activity.rootView)
        // White is light, so the status bar gets dark icons. Black is not light, so the navigation
        // bar keeps light icons.
        assertTrue(controller.isAppearanceLightStatusBars)
        assertFalse(controller.isAppearanceLightNavigationBars)

        // With a keyboard 300 high, the bottom padding follows the keyboard, and the bottom scrim
        // shrinks to 0 because the keyboard covers the bar.
        apply(300)
        assertEquals(300, content.paddingBottom)
        assertEquals(0, activity.bottomScrim.layoutParams.height)
    }

    @Test
    fun cssColourRules() {
        fun parse(value: String) = MainActivity.parseCssColor(value, null)
        assertEquals(Color.rgb(0x12, 0x34, 0x56), parse("#123456"))
        // Surrounding spaces, rgba(), and space syntax with a slash alpha are all accepted, and
        // the alpha is dropped.
        assertEquals(Color.rgb(10, 20, 30), parse(" rgb(10, 20, 30) "))
        assertEquals(Color.rgb(10, 20, 30), parse("rgba(10, 20, 30, 0.5)"))
        assertEquals(Color.rgb(10, 20, 30), parse("rgb(10 20 30 / 50%)"))
        // Components are clamped into 0 to 255 and the fraction is discarded, so 300.7 becomes
        // 255.
        assertEquals(Color.rgb(255, 128, 0), parse("rgba(300.7, 128, 0, 0.5)"))
        // Every entry here must parse to null.
        for (junk in listOf("", "transparent", "#12345z", "rgb(1, 2)", "rgb(a, 2, 3)")) assertNull(junk, parse(junk))
        assertTrue(MainActivity.isLightColor(Color.YELLOW))
        // A mid grey of 128 on every channel does not count as light, while yellow does.
        assertFalse(MainActivity.isLightColor(Color.rgb(128, 128, 128)))
    }

    @Test
    fun notificationPermissionIsAskedAndACrashedRendererRecreatesTheActivity() {
        val controller = launch()
        val activity = controller.get()
        // On first launch the activity asks for the notification permission.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        // The activity reports the crashed renderer as handled. After the looper idles, the
        // activity has been recreated as a new instance.
        assertTrue(activity.pageClient.onRenderProcessGone(activity.webView, null))
        idle()
        assertTrue(controller.get() !== activity)

        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once the permission is held, a new launch asks for nothing.
        assertNull(shadowOf(launch().get()).lastRequestedPermission)
    }
}

/*
 * Tests MainActivity's ReklamachiBridge calls and WebView hooks under Robolectric, each on a
 * shop-host page opened by site. Helpers read results back from Robolectric shadows: the newest
 * DownloadManager request, the clipboard's first item and the intent wrapped in the next started
 * chooser. The tests cover downloads, sharing, copying, token storage, file saving and naming. The
 * last test shows that on another host only setPullEnabled still acts.
 */
package uz.birinchishop.reklamachi

import android.Manifest
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.util.Base64
import android.util.Pair
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ListView

import androidx.appcompat.app.AlertDialog

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

import java.io.ByteArrayOutputStream

class BridgeTest : RobolectricBase() {
    private val pdf = "https://store.example/files/report.pdf"

    private fun MainActivity.downloads(): ShadowDownloadManager = shadowOf(getSystemService(DownloadManager::class.java))
    /**
     * Takes the request whose id is requestCount − 1 as the newest.
     */
    private fun MainActivity.lastDownload() = shadowOf(downloads().getRequest(downloads().requestCount - 1L))
    /**
     * Gives null when the clipboard is empty, which the other-host test relies on.
     */
    private fun MainActivity.clip() = getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text
    /**
     * Consumes the next started activity, checks that it is a chooser and returns the intent it
     * wraps.
     */
    private fun MainActivity.startedChooser(): Intent {
        val chooser = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }
    /** The WebView engine, which Robolectric lacks, hands a long press to the view's listener. */
    private fun MainActivity.longPress() = shadowOf(webView).onLongClickListener.onLongClick(webView)
    /**
     * Notification permission is granted before launch, and the dashboard page puts the bridge on
     * the shop's host.
     */
    private fun site(): MainActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return launch().get().apply { openPage("https://store.example/dashboard") }
    }

    @Test
    fun webViewDownloadsGoToDownloadManagerWithCookiesAndUserAgent() {
        val activity = site()
        CookieManager.getInstance().setCookie("https://store.example/", "sid=42")
        // The Content-Disposition filename becomes the title. The page's cookie for the URL and
        // the given user agent go out as headers.
        activity.web.downloadListener.onDownloadStart(pdf, "UA/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val request = activity.lastDownload()
        assertEquals(pdf, request.uri.toString())
        assertEquals("report.pdf", request.title)
        assertTrue(request.requestHeaders.containsAll(listOf(Pair("User-Agent", "UA/1"), Pair("Cookie", "sid=42"))))
        assertEquals(activity.getString(R.string.downloading), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onApi28ADownloadWaitsForTheStoragePermission() {
        val activity = site()
        // Switches to API 28 after launch, where writing to Downloads needs the legacy storage
        // permission.
        sdk(28)
        // Answers the latest permission request with its own request code, after checking that it
        // asked only for WRITE_EXTERNAL_STORAGE.
        fun answer(granted: Boolean) {
            val asked = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
        }
        activity.web.downloadListener.onDownloadStart(pdf, "UA/1", null, "application/pdf", 10)
        // The download waits for the answer. A grant sends it, while a denial for the bridge's
        // download sends nothing and shows the denied toast.
        assertEquals(0, activity.downloads().requestCount)
        answer(true)
        assertEquals(1, activity.downloads().requestCount)
        activity.bridge.downloadUrl(pdf, "")
        answer(false)
        assertEquals(1, activity.downloads().requestCount)
        assertEquals(activity.getString(R.string.storage_permission_denied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun longPressOnAnImageOffersSaveShareAndCopyLink() {
        val activity = site()
        val image = "https://store.example/p.png"
        // Reports an image hit test to the WebView, long-presses, and returns the list of the
        // dialog that opened.
        fun menu(url: String): ListView {
            activity.web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url))
            assertTrue(activity.longPress())
            return (ShadowDialog.getLatestDialog() as AlertDialog).listView
        }
        fun pick(url: String, item: Int) = menu(url).let { it.performItemClick(it, item, item.toLong()) }
        val items = menu(image).adapter
        assertEquals(listOf(R.string.image_save, R.string.image_share, R.string.image_copy_link).map { activity.getString(it) },
            (0..2).map { items.getItem(it) })
        pick(image, 0)
        assertEquals(image, activity.lastDownload().uri.toString())
        // Saving an image from the menu sends the WebView's own user agent, unlike the bridge's
        // downloadUrl.
        assertTrue(activity.lastDownload().requestHeaders.contains(Pair("User-Agent", activity.webView.settings.userAgentString)))
        pick(image, 1)
        assertEquals(image, activity.startedChooser().getStringExtra(Intent.EXTRA_TEXT))
        pick(image, 2)
        assertEquals(image, activity.clip())
        // A data URL does not go to DownloadManager. Instead the menu evaluates JavaScript that
        // passes it back through saveBase64 with the hint 'rasm'.
        pick("data:image/png;base64,AAAA", 0)
        assertTrue(activity.web.lastEvaluatedJavascript.contains("ReklamachiBridge.saveBase64('rasm'"))

        activity.web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, image))
        // An anchor hit is left unhandled, so the long press returns false.
        assertFalse(activity.longPress())
    }

    @Test
    fun tokensAreStoredAndGivenBackAsJson() {
        val activity = site()
        val bridge = activity.bridge
        val prefs = activity.getSharedPreferences("reklamachi_tokens", 0)
        // An empty user is still stored, and savedAt records when the save happened.
        bridge.saveTokens("a1", "r1", "")
        assertTrue(prefs.getLong("savedAt", 0) > 0)
        var tokens = JSONObject(bridge.getTokens())
        assertEquals(listOf("a1", "r1", ""), listOf("accessToken", "refreshToken", "user").map { tokens.getString(it) })
        // user is stored as text, so JSON put in it comes back as a string, not an object.
        bridge.saveTokens("a1", "r1", "{\"id\":7}")
        tokens = JSONObject(bridge.getTokens())
        assertEquals("{\"id\":7}", tokens.getString("user"))
        // An empty refresh token makes getTokens return an empty string and removes the stored
        // access token. An access token put back alone still gives an empty string.
        bridge.saveTokens("a2", "", "u")
        assertEquals("", bridge.getTokens())
        assertNull(prefs.getString("accessToken", null))
        prefs.edit().putString("accessToken", "a3").commit()
        assertEquals("", bridge.getTokens())
    }

    @Test
    fun shareTextJoinsTextAndUrlUnderTheTitle() {
        val activity = site()
        // Text and URL are joined by a newline, and the title becomes the subject.
        activity.bridge.shareText("Offer", "Hi", "https://store.example/r")
        var shared = activity.startedChooser()
        assertEquals("Hi\nhttps://store.example/r", shared.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Offer", shared.getStringExtra(Intent.EXTRA_SUBJECT))
        // A blank title and text leave only the URL with no subject, and the chooser's title falls
        // back to share_title. With blank text and a blank URL, nothing starts.
        activity.bridge.shareText(" ", " ", "u")
        val chooser = shadowOf(activity).peekNextStartedActivity()
        assertEquals(activity.getString(R.string.share_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        shared = activity.startedChooser()
        assertEquals("u", shared.getStringExtra(Intent.EXTRA_TEXT))
        assertFalse(shared.hasExtra(Intent.EXTRA_SUBJECT))
        activity.bridge.shareText("Offer", "", " ")
        assertNull(shadowOf(activity).nextStartedActivity)

        // Makes Robolectric fail to start intents that no activity resolves, which the bridge
        // turns into the no_app_to_share toast.
        shadowOf(activity.application).checkActivities(true)
        activity.bridge.shareText("Offer", "Hi", "")
        assertEquals(activity.getString(R.string.no_app_to_share), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun copyTextFillsTheClipboardAndToastsOnlyBelowApi33() {
        val activity = site()
        activity.bridge.copyText("REF-1")
        assertEquals("REF-1", activity.clip())
        // At the launch's API level the copy shows no toast, and an empty string leaves the
        // clipboard as it was. At API 32 the copy is toasted.
        assertEquals(0, ShadowToast.shownToastCount())
        activity.bridge.copyText("")
        assertEquals("REF-1", activity.clip())
        sdk(32)
        activity.bridge.copyText("REF-2")
        assertEquals("REF-2", activity.clip())
        assertEquals(activity.getString(R.string.link_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun printPageWithoutAPrintAdapterShowsTheNoPrintToast() {
        site().let {
            it.bridge.printPage()
            assertEquals(it.getString(R.string.no_print), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun downloadUrlGuessesABlankNameAndSendsNoUserAgent() {
        val activity = site()
        // A blank name is replaced by one guessed from the URL, here pic.png, and the request
        // carries no User-Agent header.
        activity.bridge.downloadUrl("https://store.example/files/pic.png", " ")
        val request = activity.lastDownload()
        assertEquals("pic.png", request.title)
        assertTrue(request.requestHeaders.none { it.first == "User-Agent" })
        activity.bridge.downloadUrl(pdf, "Hisobot.pdf")
        assertEquals("Hisobot.pdf", activity.lastDownload().title)
    }

    @Test
    fun saveBase64WritesTheBytesIntoDownloads() {
        val activity = site()
        val resolver = shadowOf(activity.contentResolver)
        val saved = ByteArrayOutputStream()
        // The bridge's bytes reach the stream registered for Downloads id 1, the URI the insert is
        // expected to return.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved)
        activity.bridge.saveBase64("docs/check:1", "application/pdf", Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.DEFAULT))
        val values = resolver.insertStatements.single().contentValues
        // The hint's folder is dropped, ':' becomes '_', and the MIME type adds .pdf.
        assertEquals("check_1.pdf", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("application/pdf", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertArrayEquals(byteArrayOf(1, 2, 3), saved.toByteArray())
        assertEquals(activity.getString(R.string.file_saved, "check_1.pdf"), ShadowToast.getTextOfLatestToast())
        // "A" is not valid Base64, so the save fails with the save_failed toast.
        activity.bridge.saveBase64("x", "text/plain", "A")
        assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileNameRules() {
        fun name(hint: String, mime: String) = MainActivity.makeFileName(null, hint, mime)
        // These cases cover the naming rules. The folder is dropped and ':' replaced, a hint with
        // a dot keeps its own extension, a blank result falls back to fayl_ plus digits, and an
        // unknown MIME type adds no extension.
        assertEquals("report_v1.pdf", name("docs/report:v1", "application/pdf"))
        assertEquals("a.b", name("a.b", "application/pdf"))
        assertTrue(name(" / ", "image/png").matches(Regex("fayl_\\d+\\.png")))
        assertEquals("notes", name("notes", "application/x-unknown"))
    }

    @Test
    fun onAnotherHostOnlySetPullEnabledWorks() {
        val activity = site()
        activity.getSharedPreferences("reklamachi_tokens", 0).edit().putString("accessToken", "a")
            .putString("refreshToken", "r").commit()
        // On another host, every bridge call below except setPullEnabled leaves no trace, and the
        // stored token survives the empty saveTokens.
        activity.openPage("https://other.example/")
        val bridge = activity.bridge
        bridge.saveTokens("", "", "")
        assertEquals("", bridge.getTokens())
        bridge.shareText("t", "x", "u")
        bridge.copyText("x")
        bridge.downloadUrl(pdf, "")
        bridge.saveBase64("x", "text/plain", "AAAA")
        bridge.printPage()
        bridge.setBarColors("#ffffff", "#ffffff")
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(activity.clip())
        assertEquals(0, activity.downloads().requestCount)
        assertEquals(0, ShadowToast.shownToastCount())
        assertEquals(activity.getColor(R.color.app_status_bar), activity.topScrimColor)
        activity.getSharedPreferences("reklamachi_tokens", 0).let { assertEquals("a", it.getString("accessToken", null)) }
        bridge.setPullEnabled(false)
        assertFalse(activity.pullEnabled)
    }
}

/*
 * Routes WebView chrome events into the owning activity's shared state: permission requests, load
 * progress, file choosing, fullscreen video and new windows. Activity fields such as
 * filePathCallback, customView, customViewCallback and originalOrientation are written here and
 * read back later, so show and hide must pair up: onShowCustomView stores what onHideCustomView
 * removes and restores.
 */
package app.webview

import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

import uz.birinchishop.reklamachi.MainActivity
import uz.birinchishop.reklamachi.R

class BrowserChromeClient(val activity: MainActivity) : WebChromeClient() {

    /**
     * Grants only the resources backed by an app permission already held; protected media IDs pass
     * without a check and other resource types are dropped. Example: camera and microphone
     * requested with only CAMERA held grants just video capture.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        val toGrant = mutableListOf<String>()
        for (res in request.resources) {
            when (res) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                    if (activity.checkSelfPermission(android.Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        toGrant.add(res)
                    }
                }
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                    if (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        toGrant.add(res)
                    }
                }
                PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID -> toGrant.add(res)
            }
        }
        // An empty list is denied rather than granted, since nothing requested is allowed.
        if (toGrant.isEmpty()) {
            request.deny()
        } else {
            request.grant(toGrant.toTypedArray())
        }
    }

    override fun onProgressChanged(view: WebView, progress: Int) {
        activity.progressBar.progress = progress
        // The bar is hidden at 100 but is not made visible again here.
        if (progress >= 100) {
            activity.progressBar.visibility = View.GONE
        }
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // A chooser still waiting is answered with null first, so the page is not left pending
        // when its callback is replaced.
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = filePathCallback
        return try {
            activity.fileChooserLauncher.launch(MainActivity.createFileChooserIntent(activity, fileChooserParams))
            true
        } catch (e: ActivityNotFoundException) {
            // Returning false tells WebView no chooser opened, so the stored callback is dropped
            // as well.
            activity.filePathCallback = null
            activity.showToast(activity.getString(R.string.no_file_manager))
            false
        }
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Only one custom view at a time: a second request is dismissed at once through its own
        // callback.
        if (activity.customView != null) {
            callback.onCustomViewHidden()
            return
        }
        activity.customView = view
        activity.customViewCallback = callback
        // Kept so onHideCustomView can put the requested orientation back.
        activity.originalOrientation = activity.requestedOrientation
        activity.fullscreenContainer.addView(
            view,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        activity.fullscreenContainer.visibility = View.VISIBLE
        activity.swipeLayout.visibility = View.GONE
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onHideCustomView() {
        val view = activity.customView ?: return
        activity.fullscreenContainer.removeView(view)
        activity.fullscreenContainer.visibility = View.GONE
        // The swipe layout stays hidden while the activity is marked offline.
        if (!activity.isOffline) {
            activity.swipeLayout.visibility = View.VISIBLE
        }
        activity.customView = null
        activity.customViewCallback?.onCustomViewHidden()
        activity.customViewCallback = null
        activity.requestedOrientation = activity.originalOrientation
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        val newWebView = WebView(activity)
        newWebView.settings.javaScriptEnabled = true
        newWebView.webViewClient = UrlInterceptClient(activity, view, newWebView)

        // The new WebView reaches the opener through the message's transport; sendToTarget
        // delivers it, and returning true tells WebView a window was created.
        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.webView = newWebView
        resultMsg.sendToTarget()
        return true
    }
}

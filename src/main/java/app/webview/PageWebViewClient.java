/*
 * Keeps the main activity's progress bar, pull-to-refresh and offline screen in step with its
 * WebView's page loads. Each started and finished URL is passed to updateOwnSiteFlag. A main-frame
 * error sets isOffline and swaps the refresh layout for the offline view, and onPageFinished
 * restores the layout only while that flag is clear. Links that are not site URIs are handed to
 * openExternalLink instead of loading in the view.
 */
package app.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewFeature;

import uz.birinchishop.reklamachi.MainActivity;

/** Asosiy WebView mijozi: sahifa yuklanishi, xatolar va yuklama holatini boshqaradi. */
public final class PageWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public PageWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        MainActivity.updateOwnSiteFlag(url, this.activity);
        this.activity.progressBar.setVisibility(View.VISIBLE);
        // Each page start turns pull-to-refresh back on, so a page that disabled it through the
        // bridge has to disable it again.
        this.activity.pullEnabled = true;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        MainActivity activity = this.activity;
        MainActivity.updateOwnSiteFlag(url, activity);
        activity.progressBar.setVisibility(View.GONE);
        activity.swipeLayout.setRefreshing(false);

        // After a failed load the flag stays set, so the offline view remains until something
        // clears it, such as the refresh path before reload.
        if (!activity.isOffline) {
            activity.offlineView.setVisibility(View.GONE);
            activity.swipeLayout.setVisibility(View.VISIBLE);
        }

        // Hujjat boshidagi skript qo'llab-quvvatlanmasa, skriptni shu yerda ishga tushiramiz.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            view.evaluateJavascript(activity.fallbackScriptProvider.getValue(), null);
        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failing subresources are ignored; only a main-document error switches to the offline
        // view.
        if (request.isForMainFrame()) {
            MainActivity activity = this.activity;
            activity.isOffline = true;
            activity.swipeLayout.setVisibility(View.GONE);
            activity.offlineView.setVisibility(View.VISIBLE);
            activity.progressBar.setVisibility(View.GONE);
            activity.swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true tells WebView the crash was handled, and recreating the activity replaces
        // the dead view with a new one.
        this.activity.recreate();
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        MainActivity activity = this.activity;
        if (MainActivity.isSiteUri(url)) {
            // Returning false lets the WebView load site URLs itself.
            return false;
        }
        activity.openExternalLink(url);
        return true;
    }
}

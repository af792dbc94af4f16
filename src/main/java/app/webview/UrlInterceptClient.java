/*
 * Handles links opened from a secondary WebView. Site URLs are loaded into the activity's main
 * WebView and all others go to openExternalLink, so the secondary view itself never navigates.
 */
package app.webview;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import uz.birinchishop.reklamachi.MainActivity;

/** Ikkinchi WebView uchun mijoz: ichki havola asosiy webView'da yuklanadi,
 *  boshqasi openExternalLink'ga beriladi. */
public final class UrlInterceptClient extends WebViewClient {
    public final MainActivity activity;
    public final WebView primaryView;
    public final WebView secondaryView;

    public UrlInterceptClient(MainActivity activity, WebView primary, WebView secondary) {
        this.activity = activity;
        this.primaryView = primary;
        this.secondaryView = secondary;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
        Uri uri = request.getUrl();
        MainActivity activity = this.activity;
        if (MainActivity.isSiteUri(uri)) {
            WebView webView = activity.webView;
            webView.loadUrl(uri.toString());
        } else {
            activity.openExternalLink(uri);
        }
        // secondaryView bilan bog'liq ishni primaryView navbatida bajaramiz.
        primaryView.post(new ActionRunnable(1, secondaryView));
        // Returns true for every URL, both site and external, which stops the secondary view from
        // loading it. The ActionRunnable above is posted in both cases.
        return true;
    }
}

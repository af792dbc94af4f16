package app.webview;

import android.webkit.WebView;

import uz.birinchishop.reklamachi.MainActivity;

public final class BackPressCallback implements E0.l_2 {
    public final MainActivity activity;

    public BackPressCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * Back-press order: close a fullscreen custom view first, then step back in web history, and
     * only when there is none finish the activity.
     */
    @Override
    public final Object h(Object obj) {
        MainActivity mainActivity = this.activity;
        if (mainActivity.customView != null) {
            BrowserChromeClient browserChromeClient = this.activity.chromeClient;
            if (browserChromeClient != null) {
                browserChromeClient.onHideCustomView();
            } else {
                F0.i.g("chromeClient");
                throw null;
            }
        } else {
            WebView webView = this.activity.webView;
            if (webView == null) {
                F0.i.g("webView");
                throw null;
            }
            if (webView.canGoBack()) {
                WebView webView2 = this.activity.webView;
                if (webView2 != null) {
                    webView2.goBack();
                } else {
                    F0.i.g("webView");
                    throw null;
                }
            } else {
                this.activity.finish();
            }
        }
        // Every branch returns t0.g_2.a.
        return t0.g_2.a;
    }
}

package app.webview;

import android.webkit.WebView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import uz.birinchishop.reklamachi.MainActivity;

public final class BackPressCallback implements Function1 {
    public final MainActivity activity;

    public BackPressCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * Back-press order: close a fullscreen custom view first, then step back in web history, and
     * only when there is none finish the activity.
     */
    @Override
    public final Object invoke(Object obj) {
        MainActivity mainActivity = this.activity;
        if (mainActivity.customView != null) {
            BrowserChromeClient browserChromeClient = this.activity.chromeClient;
            if (browserChromeClient != null) {
                browserChromeClient.onHideCustomView();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("chromeClient");
                throw null;
            }
        } else {
            WebView webView = this.activity.webView;
            if (webView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            }
            if (webView.canGoBack()) {
                WebView webView2 = this.activity.webView;
                if (webView2 != null) {
                    webView2.goBack();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
            } else {
                this.activity.finish();
            }
        }
        // Every branch returns Unit.
        return Unit.INSTANCE;
    }
}

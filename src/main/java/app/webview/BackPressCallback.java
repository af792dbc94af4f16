/*
 * Handles a back press for MainActivity. If a fullscreen custom view is showing, it is closed
 * first. Otherwise the WebView steps back in its history, and the activity finishes only when no
 * history is left.
 */
package app.webview;

import android.webkit.WebView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import uz.birinchishop.reklamachi.MainActivity;

public final class BackPressCallback implements Function1 {
    public final MainActivity activity;

    public BackPressCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        MainActivity mainActivity = this.activity;
        if (mainActivity.customView != null) {
            mainActivity.chromeClient.onHideCustomView();
        } else {
            WebView webView = mainActivity.webView;
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                mainActivity.finish();
            }
        }
        // Every branch returns Unit.
        return Unit.INSTANCE;
    }
}

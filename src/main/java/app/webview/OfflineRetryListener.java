package app.webview;

import android.view.View;
import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;

import uz.birinchishop.reklamachi.MainActivity;

public final class OfflineRetryListener implements View.OnClickListener {
    public final MainActivity activity;

    public OfflineRetryListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        // Returns the UI to the online state: flag cleared, offline view GONE (8), swipe layout
        // VISIBLE (0), then the page reloads.
        mainActivity.isOffline = false;
        View offlineView = mainActivity.offlineView;
        if (offlineView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("offlineView");
            throw null;
        }
        offlineView.setVisibility(8);
        View swipeRefresh = mainActivity.swipeLayout;
        if (swipeRefresh == null) {
            Intrinsics.throwUninitializedPropertyAccessException("swipe");
            throw null;
        }
        swipeRefresh.setVisibility(0);
        WebView webView = mainActivity.webView;
        if (webView != null) {
            webView.reload();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
    }
}

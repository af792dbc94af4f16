package app.webview;

import android.view.View;
import android.webkit.WebView;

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
        offlineView.setVisibility(8);
        View swipeRefresh = mainActivity.swipeLayout;
        swipeRefresh.setVisibility(0);
        WebView webView = mainActivity.webView;
        webView.reload();
    }
}

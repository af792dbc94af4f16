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
        // Returns the UI to the online state: flag cleared, offline view gone, swipe layout
        // visible, then the page reloads.
        mainActivity.isOffline = false;
        View offlineView = mainActivity.offlineView;
        offlineView.setVisibility(View.GONE);
        View swipeRefresh = mainActivity.swipeLayout;
        swipeRefresh.setVisibility(View.VISIBLE);
        WebView webView = mainActivity.webView;
        webView.reload();
    }
}

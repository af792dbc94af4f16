/*
 * Connects MainActivity's layout, pull-to-refresh, file chooser and permission flows to system
 * callbacks by reading and writing the activity's fields directly. The insets handler pads the
 * content root and sizes the top and bottom scrim views. The refresh handlers reload the WebView.
 * The result handler either completes a pending file chooser request or runs an action that was
 * waiting for a permission answer.
 */
package app.webview;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.InputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import uz.birinchishop.reklamachi.MainActivity;

/**
 * One class serves several callbacks. onApplyWindowInsets handles window insets, kind 1 the swipe
 * refresh, kind 2 the swipe's scroll check, and in onActivityResult, kind 3 handles the file chooser
 * result while every other kind handles a permission result.
 */
public final class MainActivityCallbacks implements OnApplyWindowInsetsListener, SwipeRefreshLayout.OnRefreshListener,
        SwipeRefreshLayout.OnChildScrollUpCallback, ActivityResultCallback {
    /**
     * Only onActivityResult reads kind. The other callbacks behave the same for every kind.
     */
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallbacks(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // System bars and the display cutout are combined, so the padding clears both.
        Insets systemInsets = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
        int imeBottom = imeInsets.bottom;
        // The bottom padding takes the larger of the bar inset and the keyboard inset. For
        // example, a bar of 48 and a keyboard of 800 gives 800, so an open keyboard lifts the
        // content.
        int biggestInset = Math.max(systemInsets.bottom, imeBottom);
        View contentRoot = this.activity.contentRoot;
        contentRoot.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, biggestInset);
        View topScrim = this.activity.topScrim;
        int topHeight = systemInsets.top;
        // The layout params are written only when the height changes, which avoids requesting a
        // layout on every insets pass.
        if (topScrim.getLayoutParams().height != topHeight) {
            ViewGroup.LayoutParams layoutParams = topScrim.getLayoutParams();
            layoutParams.height = topHeight;
            topScrim.setLayoutParams(layoutParams);
        }
        View bottomScrim = this.activity.bottomScrim;
        // The bottom scrim covers the navigation bar only while the keyboard is hidden. Any
        // keyboard inset above 0 collapses it to 0.
        int bottomHeight = imeBottom <= 0 ? systemInsets.bottom : 0;
        if (bottomScrim.getLayoutParams().height != bottomHeight) {
            ViewGroup.LayoutParams layoutParams = bottomScrim.getLayoutParams();
            layoutParams.height = bottomHeight;
            bottomScrim.setLayoutParams(layoutParams);
        }
        this.activity.updateSystemBars();
        // The insets are returned unchanged.
        return insets;
    }

    @Override
    public void onRefresh() {
        activity.isOffline = false;
        activity.webView.reload();
    }

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        // Returning true blocks the refresh gesture. This happens when pulling is disabled or the
        // page is scrolled down at all, so a refresh starts only at scrollY 0 with pullEnabled
        // set.
        return !activity.pullEnabled || activity.webView.getScrollY() > 0;
    }

    @Override
    public void onActivityResult(Object obj) {
        switch (this.kind) {
            case 3: {
                ActivityResult result = (ActivityResult) obj;
                Intent data = result.getData();
                int resultCode = result.getResultCode();
                Uri[] uris = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                MainActivity mainActivity = this.activity;
                if (uris == null || uris.length == 0) {
                    // On RESULT_OK, fall back to the captured file if it has any data
                    if (resultCode == Activity.RESULT_OK) {
                        // A camera capture can return no URIs. In that case the stored
                        // cameraImageUri is used only if reading one byte from it succeeds, so an
                        // empty or unreadable file gives null instead.
                        Uri captured = mainActivity.cameraImageUri;
                        boolean hasContent = false;
                        if (captured != null) {
                            try (InputStream stream = mainActivity.getContentResolver().openInputStream(captured)) {
                                hasContent = stream != null && stream.read() != -1;
                            } catch (Exception e) {
                                hasContent = false;
                            }
                        }
                        if (hasContent) {
                            uris = new Uri[]{captured};
                        } else {
                            uris = null;
                        }
                    } else {
                        uris = null;
                    }
                }
                // The WebView callback gets null on cancel or on an empty capture. Both fields are
                // then cleared, so each callback is answered at most once and a later chooser
                // starts fresh.
                ValueCallback callback = mainActivity.filePathCallback;
                if (callback != null) {
                    callback.onReceiveValue(uris);
                }
                mainActivity.filePathCallback = null;
                mainActivity.cameraImageUri = null;
                return;
            }
            default: {
                boolean granted = (Boolean) obj;
                MainActivity mainActivity = this.activity;
                Function0<Unit> pendingAction = mainActivity.pendingAction;
                // The action is cleared before it runs, so it fires at most once, and a denial
                // discards it.
                mainActivity.pendingAction = null;
                if (granted) {
                    if (pendingAction != null) {
                        pendingAction.invoke();
                    }
                } else {
                    // On denial, a toast built from a string resource is shown instead.
                    mainActivity.showToast(mainActivity.getString(2131558439));
                }
                return;
            }
        }
    }
}

package app.webview;

import D.b0_2;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.InputStream;

import uz.birinchishop.reklamachi.MainActivity;

/**
 * One class serves several callbacks. b handles window insets, and in a, kind 3 handles the file
 * chooser result while every other kind handles a permission result.
 */
public final class MainActivityCallbacks implements D.q_2, Y.j_2, Y.i, d.b_2 {
    public final int kind;
    public final MainActivity activity;

    public MainActivityCallbacks(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public b0_2 b(View view, b0_2 insets) {
        // 135: system bars together with the display cutout
        v.c_2 systemInsets = insets.a.f(135);
        // 8: the keyboard
        v.c_2 imeInsets = insets.a.f(8);
        int imeBottom = imeInsets.d;
        // Bottom padding uses the taller of keyboard and bottom system bar, so content stays above
        // both.
        int biggestInset = Math.max(systemInsets.d, imeBottom);
        View contentRoot = this.activity.contentRoot;
        // Each view field must already be set. A null field goes to F0.i.g and then throws.
        if (contentRoot == null) {
            F0.i.g("contentRoot");
            throw null;
        }
        contentRoot.setPadding(systemInsets.a, systemInsets.b, systemInsets.c, biggestInset);
        View topScrim = this.activity.topScrim;
        if (topScrim == null) {
            F0.i.g("topScrim");
            throw null;
        }
        int topHeight = systemInsets.b;
        // Layout params are reassigned only on a real change, which avoids a relayout on every
        // inset dispatch.
        if (topScrim.getLayoutParams().height != topHeight) {
            ViewGroup.LayoutParams layoutParams = topScrim.getLayoutParams();
            layoutParams.height = topHeight;
            topScrim.setLayoutParams(layoutParams);
        }
        View bottomScrim = this.activity.bottomScrim;
        if (bottomScrim == null) {
            F0.i.g("bottomScrim");
            throw null;
        }
        // While the keyboard is up, the bottom scrim collapses to 0. Otherwise it matches the
        // bottom system inset.
        int bottomHeight = imeBottom <= 0 ? systemInsets.d : 0;
        if (bottomScrim.getLayoutParams().height != bottomHeight) {
            ViewGroup.LayoutParams layoutParams2 = bottomScrim.getLayoutParams();
            layoutParams2.height = bottomHeight;
            bottomScrim.setLayoutParams(layoutParams2);
        }
        this.activity.updateSystemBars();
        // Insets are passed on unconsumed.
        return insets;
    }

    @Override
    public void a(Object obj) {
        switch (this.kind) {
            case 3: {
                d.a_2 result = (d.a_2) obj;
                Intent data = result.b;
                int resultCode = result.a;
                Uri[] uris = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                MainActivity mainActivity = this.activity;
                // An empty or missing pick is treated like a cancel unless a camera capture can
                // stand in.
                if (uris == null || uris.length == 0) {
                    // -1 is RESULT_OK: fall back to the captured file if it has any data
                    if (resultCode == -1) {
                        Uri captured = mainActivity.cameraImageUri;
                        boolean hasContent = false;
                        if (captured != null) {
                            try {
                                InputStream stream = mainActivity.getContentResolver().openInputStream(captured);
                                if (stream != null) {
                                    boolean notEmpty;
                                    try {
                                        // Reading one byte tells a capture file the camera
                                        // actually wrote apart from an empty placeholder.
                                        notEmpty = stream.read() != -1;
                                    } catch (Throwable e) {
                                        a.a_2.f(stream, e);
                                        throw e;
                                    }
                                    a.a_2.f(stream, null);
                                    hasContent = notEmpty;
                                }
                            } catch (Exception e) {
                                // Any failure while opening the capture counts as no content.
                                hasContent = false;
                            }
                        }
                        if (hasContent) {
                            Uri uri = mainActivity.cameraImageUri;
                            F0.i.b(uri);
                            uris = new Uri[]{uri};
                        } else {
                            uris = null;
                        }
                    } else {
                        uris = null;
                    }
                }
                // WebView expects one reply per chooser request, with null meaning cancelled. Both
                // fields are then cleared so the next request starts fresh.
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
                MainActivity mainActivity2 = this.activity;
                E0.a_2 pendingAction = mainActivity2.pendingAction;
                // Cleared before running, so a pending action fires at most once. Denial drops it
                // and shows a toast.
                mainActivity2.pendingAction = null;
                if (granted) {
                    if (pendingAction != null) {
                        pendingAction.a();
                    }
                } else {
                    mainActivity2.showToast(mainActivity2.getString(2131558439));
                }
                return;
            }
        }
    }
}

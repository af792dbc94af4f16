/*
 * Shows a three-item dialog on a long press over an image in the WebView. The chosen item goes to
 * ImageMenuListener together with the image URL. Long presses anywhere else are left unconsumed.
 */
package app.webview;

import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import uz.birinchishop.reklamachi.MainActivity;

public final class LongClickHandler implements View.OnLongClickListener {
    public final MainActivity activity;

    public LongClickHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        MainActivity mainActivity = this.activity;
        WebView webView = mainActivity.webView;
        WebView.HitTestResult hitTestResult = webView.getHitTestResult();
        int type = hitTestResult.getType();
        // Only plain images and images inside links qualify. Returning false lets the view's
        // default long-press handling run.
        if (type != WebView.HitTestResult.IMAGE_TYPE && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            return false;
        }
        String imageUrl = hitTestResult.getExtra();
        // A hit with no URL is also left unconsumed.
        if (imageUrl == null) {
            return false;
        }
        String[] items = {mainActivity.getString(2131558443), mainActivity.getString(2131558444), mainActivity.getString(2131558442)};
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        ImageMenuListener listener = new ImageMenuListener(imageUrl, mainActivity);
        builder.setItems(items, listener);
        builder.create().show();
        // Returning true consumes the event, so no other long-press handling runs.
        return true;
    }
}

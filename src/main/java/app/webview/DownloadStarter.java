/*
 * Starts a WebView download. It guesses a file name from the URL, Content-Disposition and MIME
 * type, wraps everything in a DownloadTask, and runs that task either at once or after the storage
 * permission is granted.
 */
package app.webview;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import uz.birinchishop.reklamachi.MainActivity;

public final class DownloadStarter implements DownloadListener {
    public final MainActivity activity;

    public DownloadStarter(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        MainActivity mainActivity = this.activity;
        DownloadTask task = new DownloadTask(fileName, url, mainActivity, userAgent);
        // Writing to shared storage needs the permission only up to API 28
        if (Build.VERSION.SDK_INT <= 28 && mainActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Only one action can wait in pendingAction, so a newer request replaces any earlier
            // one that was never answered.
            mainActivity.pendingAction = task;
            mainActivity.storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            task.invoke();
        }
    }
}

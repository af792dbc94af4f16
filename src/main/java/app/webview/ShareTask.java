/*
 * Runs one of two user actions for MainActivity. Kind 0 opens a system share sheet for plain text.
 * Any other kind downloads a file through DownloadTask, with text as the suggested name and
 * subject passed in the second DownloadTask slot, the slot DownloadStarter fills with the URL.
 */
package app.webview;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import kotlin.text.StringsKt;

import uz.birinchishop.reklamachi.MainActivity;

public final class ShareTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String subject;
    public final String text;

    public ShareTask(MainActivity mainActivity, String subject, String text, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.subject = subject;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = this.activity;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String title = this.subject;
                // The subject extra is added only when the title is not blank. In that case the chooser
                // title falls back to a string resource.
                if (!StringsKt.isBlank(title)) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                }
                intent.putExtra(Intent.EXTRA_TEXT, this.text);
                try {
                    // The blank check is repeated here on the same value. For example, a subject
                    // of "   " adds no EXTRA_SUBJECT and gets the resource title.
                    if (StringsKt.isBlank(title)) {
                        title = mainActivity.getString(2131558452);
                    }
                    // If no activity can handle the chooser, the ActivityNotFoundException is
                    // caught and a toast is shown instead of a crash.
                    mainActivity.startActivity(Intent.createChooser(intent, title));
                } catch (ActivityNotFoundException e) {
                    String string = mainActivity.getString(2131558445);
                    mainActivity.showToast(string);
                }
                return;
            }
            default: {
                String suggestedName = this.text;
                // A blank name becomes null, leaving naming to DownloadTask.
                String fileName = StringsKt.isBlank(suggestedName) ? null : suggestedName;
                MainActivity mainActivity = this.activity;
                // The null last argument fills the slot where DownloadStarter passes the user
                // agent.
                DownloadTask task = new DownloadTask(fileName, this.subject, mainActivity, null);
                // Writing to shared storage needs the permission only up to API 28
                if (Build.VERSION.SDK_INT <= 28
                        && mainActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // This is the same waiting step as in DownloadStarter. The task sits in
                    // pendingAction, replacing any earlier one, until the permission answer
                    // arrives.
                    mainActivity.pendingAction = task;
                    mainActivity.storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    task.invoke();
                }
                return;
            }
        }
    }
}

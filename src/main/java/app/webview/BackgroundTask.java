package app.webview;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.work.Configuration;
import androidx.work.impl.Scheduler;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkGenerationalId;

import java.util.List;

import uz.birinchishop.reklamachi.MainActivity;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public BackgroundTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        // Kind 0 saves base64 data into Downloads. Any other kind runs the scheduler branch.
        switch (this.kind) {
            case 0: {
                String name = (String) this.third;
                String mimeType = (String) this.fourth;
                String data = (String) this.second;
                MainActivity activity = (MainActivity) this.first;
                DownloadTask task = new DownloadTask(data, activity, name, mimeType);
                // Writing to shared storage needs the permission only up to API 28
                if (Build.VERSION.SDK_INT <= 28) {
                    if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // The save is parked and runs only after the permission is granted.
                        activity.pendingAction = task;
                        activity.storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        return;
                    }
                }
                task.invoke();
                return;
            }
            default: {
                List list = (List) this.first;
                // Every scheduler cancels the same work spec id before Schedulers.schedule gets the
                // same list.
                for (Scheduler scheduler : (List<Scheduler>) list) {
                    scheduler.cancel(((WorkGenerationalId) this.second).getWorkSpecId());
                }
                Schedulers.schedule((Configuration) this.third, (WorkDatabase) this.fourth, list);
                return;
            }
        }
    }
}

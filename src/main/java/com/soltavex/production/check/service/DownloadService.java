/*
 * DownloadService starts a download through DownloadUtil and shows a notification at 0% right
 * away. The listener's three callbacks each repost their work through mainHandler, so notification
 * updates, the EventBus post and the toast all run on the main thread. Success and failure both
 * remove the notification and call stopSelf with this start's id. Every start uses the same
 * notification id, so two downloads at once share one notification.
 */
package com.soltavex.production.check.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.soltavex.production.check.R;
import com.soltavex.production.check.event.DownloadApkEvent;
import com.soltavex.production.check.utils.DownloadUtil;
import com.soltavex.production.check.utils.ToastUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

/**
 * Downloads the new app from the "apkUrl" extra into the app's downloads folder, shows the
 * progress on the "use" notification channel, then posts a DownloadApkEvent with the file's path
 * on the main thread.
 */
public class DownloadService extends Service {
    private static final int NOTIFICATION_ID = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or an empty URL ends this start at once and downloads nothing.
        String apkUrl = intent == null ? null : intent.getStringExtra("apkUrl");
        if (TextUtils.isEmpty(apkUrl)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The file is named after the URL's last path segment, so ".../app/check.apk" saves as
        // "check.apk". A URL with no path segment gets "update.apk".
        String name = Uri.parse(apkUrl).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            name = "update.apk";
        }
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "use")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.download))
                .setOnlyAlertOnce(true)
                .setProgress(100, 0, false);
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // The listener captures startId, so each download stops only the start that began it.
        // stopSelf(startId) stops the service only when no later start has arrived.
        DownloadUtil.get().download(apkUrl, dir.getAbsolutePath(), name, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                mainHandler.post(() -> {
                    manager.cancel(NOTIFICATION_ID);
                    EventBus.getDefault().post(new DownloadApkEvent(file.getAbsolutePath()));
                    stopSelf(startId);
                });
            }

            @Override
            public void onDownloading(int progress) {
                // The one builder is updated on each call. Progress is drawn against a maximum of
                // 100, so it is expected as a percent.
                mainHandler.post(() -> notifyProgress(manager, builder.setProgress(100, progress, false)));
            }

            @Override
            public void onDownloadFailed(Exception e) {
                e.printStackTrace();
                mainHandler.post(() -> {
                    manager.cancel(NOTIFICATION_ID);
                    ToastUtil.showShortToast(getString(R.string.hint_download_fail));
                    stopSelf(startId);
                });
            }
        });
        // Shows the first, 0% notification after the download has been handed off.
        notifyProgress(manager, builder);
        // The service is not restarted if its process is killed mid-download.
        return START_NOT_STICKY;
    }

    private void notifyProgress(NotificationManagerCompat manager, NotificationCompat.Builder builder) {
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

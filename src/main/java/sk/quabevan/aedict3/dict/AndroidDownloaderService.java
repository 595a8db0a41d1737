/*
 * Keeps the process in the foreground with an ongoing notification that cannot be cleared while
 * dictionaries download, and tapping it opens DownloadActivity. It does no work itself.
 * onStartCommand returns START_STICKY, so the system restarts the service after killing it, and
 * onBind returns null, so it cannot be bound.
 */
package sk.quabevan.aedict3.dict;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict3.DownloadActivity;
import sk.quabevan.aedict3.R;

public class AndroidDownloaderService extends Service {
    private static final Logger log = LoggerFactory.getLogger(AndroidDownloaderService.class);

    /**
     * A fixed id, so the same ongoing notification is reused by startForeground.
     */
    private static final int ONGOING_NOTIFICATION_ID = 25;

    @Override public void onCreate() {
        super.onCreate();

        final Notification notification = new Notification(R.drawable.notification, "Aedict: Downloading Dictionaries", System.currentTimeMillis());
        final Intent notificationIntent = new Intent(this, DownloadActivity.class);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.setLatestEventInfo(this, "Aedict", "Downloading Dictionaries", pendingIntent);
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        startForeground(ONGOING_NOTIFICATION_ID, notification);

        log.info("Service started as foreground service");
    }

    @Override public int onStartCommand(final @Nullable Intent intent, final int flags, final int startId) {
        return START_STICKY;
    }

    @Override public IBinder onBind(final @Nullable Intent intent) {
        return null;
    }

    @Override public void onDestroy() {
        log.info("Service destroyed");

        super.onDestroy();
    }
}

/*
 * Keeps the app running as a foreground service with an ongoing notification while dictionaries
 * download, and does no downloading itself. On creation it registers a notification channel where
 * the platform supports channels, builds a notification whose tap opens
 * DictionaryDownloadActivity, and promotes the service to the foreground. It offers no binding,
 * and onStartCommand only tells the system to recreate the service if it is killed.
 */
package sk.quabevan.aedict3.dict.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import org.jetbrains.anko.notificationManager
import org.slf4j.LoggerFactory
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R

/**
 * Android service implementation to download dictionaries.
 */
class AndroidDownloaderService : Service() {
    /**
     * Returning null means clients cannot bind, so the service can only be started.
     */
    override fun onBind(intent: Intent): IBinder? = null

    companion object {
        private val log = LoggerFactory.getLogger(AndroidDownloaderService::class.java)
        /**
         * Used as the id of the foreground notification; Android rejects an id of 0 for
         * startForeground.
         */
        private val ONGOING_NOTIFICATION_ID = 25
    }

    override fun onCreate() {
        super.onCreate()

        // Immutable, so whoever fires this intent cannot fill in or change its contents.
        val pendingIntent = PendingIntent.getActivity(this, 0,
                Intent(this, DictionaryDownloadActivity::class.java), PendingIntent.FLAG_IMMUTABLE)

        val notificationChannel = getNotificationChannel()
        val notification = NotificationCompat.Builder(this, notificationChannel)
                .setSmallIcon(R.drawable.notification)
                .setTicker("Aedict: Downloading Dictionaries")
                .setWhen(System.currentTimeMillis())
                .setContentTitle("Aedict")
                .setContentText("Downloading Dictionaries")
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build()

        // Foreground status makes the system much less likely to kill the process, and it shows
        // the notification until the service stops.
        startForeground(ONGOING_NOTIFICATION_ID, notification)

        log.info("Service started as foreground service")
    }

    override fun onDestroy() {
        log.info("Service destroyed")
        super.onDestroy()
    }

    /**
     * Creates the channel on every call; the platform keeps one channel per id, so repeated
     * creation does not duplicate it. Below API 26 the returned id plays no part, because channels
     * do not exist there.
     */
    private fun getNotificationChannel(): String {
        // notification channels only exist on Android 8.0+
        if (Build.VERSION.SDK_INT >= 26) {
            val notificationChannelId = "aedict-downloader-service"
            val channel = NotificationChannel(notificationChannelId,
                    "Aedict Downloader Service", NotificationManager.IMPORTANCE_DEFAULT)
            channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            channel.description = "Popped when Aedict updates dictionaries"
            val notificationManager = AedictApp.getApp().notificationManager
            notificationManager.createNotificationChannel(channel)
            return notificationChannelId
        } else {
            return ""
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after killing it for memory, so the
        // notification comes back.
        return START_STICKY
    }
}

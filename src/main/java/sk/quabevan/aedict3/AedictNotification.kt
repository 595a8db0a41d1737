/*
 * Keeps a persistent, low-priority notification and a daily alarm in step with one on/off switch,
 * and setVisible toggles both. The notification either describes the dictionary or shows a Word of
 * the Day taken from the notepad. The chosen word is stored in the config, so rebuilding the
 * notification keeps the same word until updateNotification clears it. Tapping the notification
 * opens that entry's detail screen when the config asks for it, and otherwise opens the main
 * search screen. The alarm is found again through a PendingIntent with a fixed request code, so
 * scheduling and cancelling must build identical intents.
 */
package sk.quabevan.aedict3

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.app.NotificationCompat
import org.jetbrains.anko.notificationManager
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.dict.getJapaneseOneLiner
import sk.quabevan.aedict3.search.MainActivity
import sk.quabevan.aedictkanjidrawpractice.util.android.postUI

internal object AedictNotification {
    private const val NOTIFICATION_ID = 1
    private val log = LoggerFactory.getLogger(javaClass)

    fun setVisible(visible: Boolean) {
        setNotificationVisible(visible)
        setupAlarm(visible)
    }

    private fun setNotificationVisible(visible: Boolean) {
        // User data may not be loaded yet, so the call reposts itself via postUI and retries until
        // it is, because the notepad below needs that data.
        if (AedictApp.getUserData() == null) {
            postUI { setNotificationVisible(visible) }
            return
        }
        if (!visible) {
            AedictApp.getApp().notificationManager.cancel(NOTIFICATION_ID)
        } else {
            // A stored word is reused. A random notepad entry is picked and saved only when none
            // is stored, and an empty notepad leaves entry null.
            var entry = AedictApp.getConfig().wordOfTheDay
            if (entry == null) {
                entry = AedictApp.getUserData().notepad.getRandomEntry()
            }
            if (entry != null && AedictApp.getConfig().wordOfTheDay == null) {
                AedictApp.getConfig().wordOfTheDay = entry
            }

            val intent: Intent
            if (entry != null && AedictApp.getConfig().isOpenWOTD) {
                intent = Intent(AedictApp.getApp(), EdictEntryDetailActivity::class.java)
                intent.putExtra("entry", entry)
            } else {
                intent = Intent(AedictApp.getApp(), MainActivity::class.java)
                intent.putExtra("notification", true)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent so that the new extras take
            // effect. FLAG_IMMUTABLE is required from API 31.
            val contentIntent = PendingIntent.getActivity(AedictApp.getApp(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            // -2 matches NotificationCompat.PRIORITY_MIN, the lowest priority.
            val prioTranslate = -2
            val builder = NotificationCompat.Builder(AedictApp.getApp(), notificationChannel).apply {
                setContentIntent(contentIntent)
                setSmallIcon(R.drawable.notification)
                setLargeIcon(BitmapFactory.decodeResource(AedictApp.getApp().resources, R.drawable.ic_aedict_white))
                setWhen(System.currentTimeMillis())
                setOngoing(true)
                setAutoCancel(false)
                setPriority(prioTranslate)

                if (entry == null) {
                    setContentTitle("Aedict")
                    setContentText("A japanese dictionary")
                } else {
                    setContentTitle("Aedict Word Of The Day (from your Notepad)")
                    setContentText(entry.getJapaneseOneLiner(AedictApp.getConfig().displayRomanization) + ": " + entry.getSenseOneLiner(AedictApp.getConfig().dictLang, false))
                }
            }

            val notification = builder.build().apply {
                // This turns off the default sound, vibration and lights, and FLAG_NO_CLEAR keeps
                // the notification when the user clears all notifications.
                defaults = 0
                flags = flags or Notification.FLAG_NO_CLEAR
            }
            AedictApp.getApp().notificationManager.notify(NOTIFICATION_ID, notification)
        }
    }

    /** @param alarm true if we should start the Alarm, false if we should stop it.
     */
    private fun setupAlarm(alarm: Boolean) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, which is how the code
        // checks whether the alarm is already scheduled. Request code 25 and the intent must match
        // the ones used when scheduling.
        val alarmIntent = PendingIntent.getBroadcast(AedictApp.getApp(), 25, alarmIntent(), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = AedictApp.getApp().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (alarm) {
            if (alarmIntent != null) {
                log.warn("Word-of-the-Day Alarm already scheduled, not rescheduling")
            } else {
                val freq = AlarmManager.INTERVAL_DAY
                val alarmIntentUpdate = PendingIntent.getBroadcast(AedictApp.getApp(), 25, alarmIntent(), PendingIntent.FLAG_IMMUTABLE)
                log.info("Word-of-the-Day: Scheduling Daily Alarm")
                // RTC does not wake the device. The first alarm fires about a day from now and
                // then roughly daily, since the system may shift inexact alarms.
                alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + freq, freq.toLong(), alarmIntentUpdate)
            }
        } else {
            if (alarmIntent != null) {
                alarmManager.cancel(alarmIntent)
                // Cancelling the PendingIntent as well makes the FLAG_NO_CREATE lookup return null
                // afterwards, so a later enable schedules the alarm again.
                alarmIntent.cancel()
                log.info("Word-of-the-Day: Canceled Alarm")
            }
        }
    }

    /** Explicit, so that the broadcast reaches WordOfTheDayAlarmReceiver on API 26 and up. */
    private fun alarmIntent() = Intent("sk.quabevan.aedict3.UPDATE_WORD_OF_THE_DAY").setClass(AedictApp.getApp(), WordOfTheDayAlarmReceiver::class.java)

    internal fun updateNotification() {
        // Clearing the stored word forces a fresh random pick. This also shows the notification
        // even if it was hidden.
        AedictApp.getConfig().wordOfTheDay = null
        setNotificationVisible(true)
    }

    private val notificationChannel: String
        get() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return ""
            }
            val name = "aedict";
            AedictApp.getApp().notificationManager.createNotificationChannel(NotificationChannel(name, "Aedict Word-of-the-Day", NotificationManager.IMPORTANCE_MIN).apply {
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                description = "The 'Always Available' notification icon; optionally shows Word-of-the-Day if Aedict is so configured"
            })
            return name
        }
}

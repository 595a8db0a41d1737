/*
 * Refreshes the word-of-the-day notification whenever this alarm broadcast arrives, without using
 * the context or intent it receives.
 */
package sk.quabevan.aedict3

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Word of the day alarm.
 */
public class WordOfTheDayAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        AedictNotification.updateNotification()
    }
}

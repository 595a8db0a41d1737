/*
 * Checks the word-of-the-day notification end to end under Robolectric. The always-available
 * setting posts notification 1, whose content intent is read back, and schedules a repeating daily
 * alarm. Sending the alarm's broadcast by hand stands for a day passing. The receiver then picks a
 * notepad word, stores it in the config and points the notification at that word's detail screen.
 */
package sk.quabevan.aedict3

import android.app.AlarmManager
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.quabevan.aedict.userdatastorage.word
import sk.quabevan.aedict3.search.MainActivity

/** The always-available notification shows a word of the day from the notepad, renewed by the daily alarm. */
@RunWith(RobolectricTestRunner::class)
class WordOfTheDayTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AedictApp.config = null
    }

    /**
     * Unwraps the PendingIntent of notification 1 to the intent a tap would send. It is read again
     * after each change.
     */
    private fun tapped() = shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1).contentIntent).savedIntent

    @Test
    fun notificationOpensARandomNotepadEntryAndTheDailyAlarmRenewsIt() {
        // the app finishes starting: it applies the settings once its user data is open
        idle()
        AedictApp.getConfig().isAlwaysAvailable = true
        idle()
        // the notepad is empty: the notification opens the main screen
        assertEquals(MainActivity::class.java.name, tapped().component!!.className)
        val ka = word("か")
        // The word goes into the first notepad category, so the random pick has exactly one
        // choice.
        AedictApp.getUserData().notepad.categories[0].addEntries(listOf(ka), false)
        // single() asserts that exactly one alarm is scheduled.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        val renew = shadowOf(alarm.operation).savedIntent
        assertEquals(WordOfTheDayAlarmReceiver::class.java.name, renew.component!!.className)
        // Sending the alarm's intent directly runs the receiver without waiting a day.
        app.sendBroadcast(renew)
        idle()
        assertEquals(ka, AedictApp.getConfig().wordOfTheDay)
        assertEquals(EdictEntryDetailActivity::class.java.name, tapped().component!!.className)
        assertEquals(ka, tapped().getSerializableExtra("entry"))
    }
}

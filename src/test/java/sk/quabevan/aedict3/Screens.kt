/*
 * Helpers shared by the Robolectric screen tests. They open the settings screen, click its
 * preferences, walk view trees for their views and texts, and run the main looper until a
 * condition or a value appears. Background work posts its results to the main looper, so the waits
 * idle it in a loop with short sleeps. They stop after 20 seconds of wall time, then assert or
 * throw.
 */
package sk.quabevan.aedict3

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The settings screen, as the drawer's Settings opens it. */
fun settings(): ConfigActivity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()

/** Clicks the settings entry [key] and returns the intent it started, if any. */
fun ConfigActivity.click(key: String): Intent? {
    // The preference must exist under this key. A wrong key fails here with a
    // NullPointerException.
    val pref = findPreference(key)!!
    // Calls the click listener directly instead of clicking a view, so the preference list need
    // not be laid out first.
    pref.onPreferenceClickListener.onPreferenceClick(pref)
    // Takes the next started intent from Robolectric's queue, so a later call sees only what came
    // after. It is null if the click started nothing.
    return shadowOf(this).nextStartedActivity
}

/** All views under [v]. */
fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** The texts under [v], with the rows of lists made from their adapters. */
fun texts(v: View): List<String> = when (v) {
    is ListView -> (0 until (v.adapter?.count ?: 0)).flatMap { texts(v.adapter.getView(it, null, v)) }
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    is TextView -> listOf(v.text.toString())
    else -> emptyList()
}

/** Runs the main looper until [done] holds, for at most 20 s. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20000
    while (!done() && System.currentTimeMillis() < end) {
        // Idling runs the posted tasks. The sleep gives background threads time to post their
        // results before the next turn.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // Checked once more after the loop, so a timeout fails as an assertion.
    assertTrue(done())
}

/** Idles the main looper until [what] gives non-null. */
fun <T> waitForValue(what: () -> T?): T {
    val end = System.currentTimeMillis() + 20000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        // The first non-null value ends the wait. Null keeps it looping.
        what()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** The dialog shown last, once the main looper has run. */
fun latestDialog(): AlertDialog {
    // Idling first lets a dialog that was posted to the looper be shown before the latest one is
    // taken.
    shadowOf(Looper.getMainLooper()).idle()
    return ShadowAlertDialog.getLatestAlertDialog()
}

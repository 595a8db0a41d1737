/*
 * Checks that a `ResultActivity` whose search ends in a single result opens that result's detail
 * at once and finishes. `start` launches the screen from a plain host through the same `launch` or
 * `launchForResult` calls a caller uses. It marks the host as the caller when a result is wanted.
 * It then pumps the main looper for up to 20 seconds until the activity finishes.
 */
package sk.quabevan.aedict3.search

import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.search.Dictionaries
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict3.EdictEntryDetailActivity

@RunWith(RobolectricTestRunner::class)
class ResultActivityTest {
    @Before
    fun setUp() = Dictionaries.use()

    /** Launches the results of resolving [kanji] as a caller does, and waits until the search has finished them. */
    private fun start(kanji: String, forResult: Boolean): ResultActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val query = KanjidicQuery.resolve(listOf(Kanji(kanji)), null, null)
        // Request code 1 is passed to `launchForResult`. The intent the host starts is the one the
        // screen is then built from.
        if (forResult) ResultActivity.launchForResult(host, query, true, 1) else ResultActivity.launch(host, query, true)
        val controller = Robolectric.buildActivity(ResultActivity::class.java, shadowOf(host).nextStartedActivity)
        // The calling activity must be set before `setup`, so the screen already sees a caller
        // while it is created.
        if (forResult) shadowOf(controller.get()).setCallingActivity(host.componentName)
        val activity = controller.setup().get()
        // If the activity never finishes, the loop gives up after 20 seconds and returns it
        // unfinished. The test's assertions then report the failure.
        val end = System.currentTimeMillis() + 20000
        while (!activity.isFinishing && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // Sleeping between idles gives the background search time to post its result to the
            // main looper.
            Thread.sleep(10)
        }
        return activity
    }

    @Test
    fun singleResultOpensTheDetail() {
        // Resolving 本 yields one result, so the screen goes straight to its detail and finishes.
        val activity = start("本", false)
        assertTrue(activity.isFinishing)
        assertEquals(EdictEntryDetailActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}

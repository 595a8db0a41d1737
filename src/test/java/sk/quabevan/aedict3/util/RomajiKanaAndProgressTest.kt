/*
 * Tests the romaji display toggle on MainActivity's menu, and the path a background task takes
 * through ProgressActivity. runInProgress starts a task the way the app does, catches the intent
 * that opens ProgressActivity, builds that activity from it, and then polls its visible texts
 * until the running message is replaced. texts walks the view tree to gather what the user can
 * see.
 */
package sk.quabevan.aedict3.util

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.quabevan.aedict.search.Dictionaries
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.search.MainActivity

/** The romaji/kana switch of the main screen, and a long task run through ProgressActivity. */
@RunWith(RobolectricTestRunner::class)
class RomajiKanaAndProgressTest {
    @Before
    fun setUp() {
        AedictApp.config = null
        Dictionaries.use()
        // The storage write permission is granted before any test builds MainActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
    }

    @Test
    fun theSwitchTurnsKanaIntoRomajiAndBack() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Checks that MainActivity did not finish right after setup.
        assertFalse(main.isFinishing)
        val config = AedictApp.getConfig()
        assertFalse(config.isDisplayRomaji)
        // While romaji display is off, toRomaji returns the kana unchanged.
        assertEquals("ひらがな", config.displayRomanization.toRomaji("ひらがな"))
        // clickMenuItem returns true when the menu item is handled, and each click turns the
        // setting the other way.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_showromaji))
        assertTrue(config.isDisplayRomaji)
        assertEquals("hiragana", config.displayRomanization.toRomaji("ひらがな"))
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_showromaji))
        assertFalse(config.isDisplayRomaji)
        assertEquals("ひらがな", config.displayRomanization.toRomaji("ひらがな"))
    }

    @Test
    fun aLongTaskShowsProgressUntilDoneOrFailed() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var ran = false
        // The 200 ms sleep keeps the task running for a moment while the progress screen is shown.
        assertTrue(runInProgress(main, "Copying") { Thread.sleep(200); ran = true }.contains("Copying: Done!"))
        assertTrue(ran)
        // When the task throws, the screen shows the message, a blank line, and then "Error
        // encountered: " followed by the exception's toString().
        assertTrue(runInProgress(main, "Copying") { throw IllegalStateException("disk full") }
            .contains("Copying\n\nError encountered: java.lang.IllegalStateException: disk full"))
    }

    /** Starts [task] as the app's callers do, and returns the texts ProgressActivity shows once the task has ended. */
    private fun runInProgress(main: MainActivity, message: String, task: () -> Unit): List<String> {
        // The task is not run here; the method only starts ProgressActivity, as the next two lines
        // check.
        asyncWithActivity(main, message, task)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ProgressActivity::class.java.name, intent.component!!.className)
        val root = Robolectric.buildActivity(ProgressActivity::class.java, intent).setup().get().window.decorView
        val end = System.currentTimeMillis() + 10000
        // contains() checks for a whole text equal to the message, so "Copying: Done!" does not
        // match and ends the loop. The loop stops once the bare message is gone, or when the
        // ten-second deadline passes.
        while (texts(root).contains(message) && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // Runs what the background task posted to the main thread, so the shown texts can
            // change.
            shadowOf(Looper.getMainLooper()).idle()
        }
        return texts(root)
    }

    /**
     * Gathers texts depth-first and skips blank ones. An invisible view hides its whole subtree.
     */
    private fun texts(v: View): List<String> =
        if (v.visibility != View.VISIBLE) emptyList()
        else (if (v is TextView) listOf(v.text.toString()).filter { it.isNotBlank() } else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList())
}

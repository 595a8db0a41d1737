/*
 * Checks that each drawer entry of MainActivity starts the right screen and that the main screen
 * starts under both a light and a dark theme. click finds the drawer's TextView by its caption and
 * taps its parent row. The views walk here lists every descendant, hidden ones included.
 */
package sk.quabevan.aedict3

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.quabevan.aedict.search.Dictionaries
import sk.quabevan.aedict3.jlptquiz.QuizLaunchActivity
import sk.quabevan.aedict3.search.MainActivity
import sk.quabevan.aedict3.unitedkanjisearch.UnitedKanjiSearchActivity
import sk.quabevan.aedictkanjidrawpractice.TutorialActivity

/** The main screen's navigation drawer opens each screen it lists, and the main screen starts in both themes. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Dictionaries.use()
        AedictApp.config = null
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
    }

    @Test
    fun drawerOpensEachScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screens = mapOf(
                "Kanji Search" to UnitedKanjiSearchActivity::class.java,
                "Notepad" to NotepadActivity::class.java,
                "JLPT Quiz" to QuizLaunchActivity::class.java,
                "Show kana table" to KanaTableActivity::class.java,
                "Kanji Drawing" to TutorialActivity::class.java,
                "Settings" to ConfigActivity::class.java)
        // mapOf keeps insertion order, so the screens are clicked in the order listed. Each
        // started intent is built into its activity, which must not finish on start.
        for ((caption, screen) in screens) {
            click(main, caption)
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(caption, screen.name, intent.component!!.className)
            val opened = Robolectric.buildActivity(screen, intent).setup().get()
            assertFalse(caption, opened.isFinishing)
        }
        // the current screen is not started again
        click(main, "Word Search")
        // Word Search is the screen already shown, so tapping it starts nothing.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun mainScreenStartsInBothThemes() {
        for ((theme, light) in listOf("Holo Light" to true, "Holo Dark" to false)) {
            // The theme is written with commit, which writes at once, into the default preferences
            // file named after the package, before MainActivity is built.
            app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE).edit().putString("theme", theme).commit()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            assertEquals(light, AedictApp.getConfig().isLightTheme)
            assertFalse(theme, main.isFinishing)
            // Only the dark theme is checked for its context bar colour, a ColorDrawable of
            // 0xff111111.
            if (!light) assertEquals(0xff111111.toInt(), (main.findViewById<View>(R.id.action_context_bar)!!.background as ColorDrawable).color)
        }
    }

    /** Clicks the drawer button that shows [caption]. */
    private fun click(activity: Activity, caption: String) =
        (views(NavigationDrawerFragment.get(activity as MainActivity).view!!).filterIsInstance<TextView>().single { it.text == caption }.parent as View).performClick()

    /**
     * Unlike a visibility-filtered walk, this keeps hidden views too, so drawer entries are found
     * whatever their visibility.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}

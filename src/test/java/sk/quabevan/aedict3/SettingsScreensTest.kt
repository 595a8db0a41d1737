package sk.quabevan.aedict3

import android.preference.ListPreference
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import sk.quabevan.aedict.kanji.RomanizationEnum
import sk.quabevan.aedict.search.Dictionaries

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    /** The config is made once per process, from the app of the test that ran first. */
    @Before
    fun freshConfig() {
        AedictApp.config = null
    }

    @Test
    fun aChangedSettingIsWhatTheConfigReads() {
        val controller = Robolectric.buildActivity(ConfigActivity::class.java).setup()
        assertTrue(AedictApp.configActivityCreated)
        (controller.get().findPreference("romanization") as ListPreference).value = RomanizationEnum.KunreiShiki.name
        assertEquals(RomanizationEnum.KunreiShiki, AedictApp.getConfig().inputRomanization)
        controller.destroy()
        assertFalse(AedictApp.configActivityCreated)
    }

    @Test
    fun theKanaTableSwitchesBetweenHiraganaAndKatakana() {
        val activity = Robolectric.buildActivity(KanaTableActivity::class.java).setup().get()
        fun textsIn(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { textsIn(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())
        fun texts() = textsIn(activity.window.decorView)
        assertTrue("か" in texts())
        activity.onOptionsItemSelected(RoboMenuItem().setTitle("Katakana"))
        assertTrue("カ" in texts() && "か" !in texts())
    }

    @Test
    fun theSelfTestPassesOnTheInstalledDictionaries() {
        Dictionaries.use()
        val items = SelfTestLoader().loadItemsInBackground(AtomicBoolean()).items
        assertEquals("All 3 tests ran OK", items[0])
        assertEquals(4, items.size)
    }
}

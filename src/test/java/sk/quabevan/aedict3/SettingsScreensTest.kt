/*
 * Robolectric tests that drive the settings screen and the screens it opens. They cover a changed
 * preference read back from the config, the kana table's menu switch, moving user data from file
 * storage to UMN, the self test, the about and purchase screens, the user data report, and the
 * external dictionary editor as seen through an entry's menu. Most tests open ConfigActivity and
 * click a preference with the shared helpers. They then build the activity for the started intent
 * and idle the main looper until the expected texts or state appear.
 */
package sk.quabevan.aedict3

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.preference.ListPreference
import android.support.v7.widget.RecyclerView
import android.view.View.MeasureSpec
import android.widget.CheckBox
import android.widget.EditText
import com.anjlab.android.iab.v3.BillingProcessor
import java.util.concurrent.atomic.AtomicBoolean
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
import org.robolectric.fakes.RoboMenuItem
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.kanji.RomanizationEnum
import sk.quabevan.aedict.search.Dictionaries
import sk.quabevan.aedict.search.JMDictQuery
import sk.quabevan.aedict.userdatastorage.word
import sk.quabevan.aedict3.dict.external.EditExternalDictionaryListActivity
import sk.quabevan.aedict3.dict.external.ExternalDictionary
import sk.quabevan.aedict3.util.ProgressActivity
import sk.quabevan.aedict3.util.UsernamePassword
import sk.quabevan.aedict3.util.android.InAppPurchases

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
        // The flag is set while the activity lives and is cleared by destroy, as the assert after
        // destroy checks.
        assertTrue(AedictApp.configActivityCreated)
        (controller.get().findPreference("romanization") as ListPreference).value = RomanizationEnum.KunreiShiki.name
        // Setting the ListPreference value writes through, and the config reads the new value
        // without a restart.
        assertEquals(RomanizationEnum.KunreiShiki, AedictApp.getConfig().inputRomanization)
        controller.destroy()
        assertFalse(AedictApp.configActivityCreated)
    }

    @Test
    fun theKanaTableSwitchesBetweenHiraganaAndKatakana() {
        val activity = Robolectric.buildActivity(KanaTableActivity::class.java).setup().get()
        // A local function, so each call reads the current view tree after the menu has changed
        // it.
        fun shown() = texts(activity.window.decorView)
        assertTrue("か" in shown())
        // The item is matched by its title alone, so a RoboMenuItem with just a title switches the
        // table.
        activity.onOptionsItemSelected(RoboMenuItem().setTitle("Katakana"))
        assertTrue("カ" in shown() && "か" !in shown())
    }

    @Test
    fun switchingTheStorageFromFileToUMNCopiesTheUserData() {
        val type = settings().findPreference("userDataStorageType") as ListPreference
        // Starting from file storage means the later switch to UMN has data to copy.
        type.value = "File"
        val ka = word("か")
        AedictApp.getUserData().recentlyViewed.add(ka)
        type.value = "UMN"
        // The switch starts a ProgressActivity. Building it from that intent runs the copy, which
        // ends in the background, hence the wait.
        Robolectric.buildActivity(ProgressActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()
        waitFor { AedictApp.getUserData().recentlyViewed.get() == listOf(ka) }
    }

    @Test
    fun theSelfTestPassesOnTheInstalledDictionaries() {
        Dictionaries.use()
        val selfTest = Robolectric.buildActivity(SelfTestActivity::class.java, settings().click("selfTest")).setup().get()
        // The self test runs off the main thread. The wait polls the screen's texts until the
        // summary line appears.
        waitFor { "All 3 tests ran OK" in texts(selfTest.window.decorView) }
    }

    /**
     * Opens AboutActivity from the intent that the settings' about entry started, and returns
     * every text under its window.
     */
    private fun about(settings: ConfigActivity) = texts(Robolectric.buildActivity(AboutActivity::class.java, settings.click("about")).setup().get().window.decorView)

    @Test
    fun aboutShowsTheVersionMemoryAndPurchaseState() {
        val texts = about(settings())
        assertTrue("Aedict v" + AedictApp.getVersion() in texts)
        // The memory figure varies by environment, so only its form is matched.
        assertTrue(texts.any { it.matches(Regex("Android gives \\d+ MB of memory to Aedict")) })
        assertTrue(texts.any { it.endsWith("Unlocked Aedict Ultimate: false") })
    }

    @Test
    fun thePurchaseAnswersUnpaidUntilATestSetsItPaid() {
        val settings = settings()
        // While unpaid, the purchase screen stays open.
        assertFalse(Robolectric.buildActivity(PurchaseActivity::class.java, settings.click("purchase")).setup().get().isFinishing)
        assertFalse(AedictApp.isAedictUltimate())
        // Makes the billing processor report the product as bought. The finally block resets it,
        // so later tests in the process see it unpaid.
        BillingProcessor.setPaidForTest(InAppPurchases.AEDICT_ULTIMATE, true)
        try {
            // Once paid, the purchase screen finishes itself at once, and the about screen shows
            // the unlock.
            assertTrue(Robolectric.buildActivity(PurchaseActivity::class.java, settings.click("purchase")).setup().get().isFinishing)
            assertTrue(about(settings).any { it.endsWith("Unlocked Aedict Ultimate: true") })
        } finally {
            BillingProcessor.setPaidForTest(InAppPurchases.AEDICT_ULTIMATE, false)
        }
    }

    @Test
    fun theUserDataReportNamesTheAccountStorageAndFiles() {
        // An account is set so that the report's first line names the user.
        AedictApp.getConfig().aedictOnlineUserPass = UsernamePassword.create("u", "p")
        settings().click("userDataInfo")
        val message = shadowOf(latestDialog()).message.toString()
        // The message is passed as the assertion text, so a failure shows the whole report.
        // Nothing in this test changes the storage, yet the report must read UMN.
        assertTrue(message, message.startsWith("Aedict Online user: u\n\nYour data is stored as UMN") && message.contains("Total file size: "))
    }

    @Test
    fun externalDictionariesAreToggledEditedCreatedAndReset() {
        Dictionaries.use()
        val activity = Robolectric.buildActivity(EditExternalDictionaryListActivity::class.java, settings().click("externalDictionaries")).setup().get()
        val list = views(activity.window.decorView).filterIsInstance<RecyclerView>().single()
        // Measured and laid out by hand at 480 by 800 so that its rows get view holders to click.
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        // Unticks the entry at adapter position 1, which is the one missing from the list of
        // offered dictionaries below.
        views(list.findViewHolderForAdapterPosition(1)!!.itemView).first { it is CheckBox }.performClick()
        // Fills the first edit text with the name and the second with the URL, then confirms with
        // the positive button.
        fun dialog(name: String, url: String) = latestDialog().apply {
            val (n, u) = views(window!!.decorView).filterIsInstance<EditText>()
            n.setText(name)
            u.setText(url)
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // Tapping row 0 opens its edit dialog, and the dialog call renames it Goo.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        dialog("Goo", "https://goo.example/%s")
        // createNew opens the same dialog empty. The %s in the URL marks where the looked-up term
        // goes.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.createNew))
        dialog("Mine", "https://mine.example/?q=%s")
        // an entry's "show in external dictionary" offers the enabled ones: Goo edited, ALC off, Mine new
        val entry = JMDictQuery.forJpTerm("日本", MatcherEnum.Exact, linkedSetOf(DictionaryID.EDICT_JB)).search(AtomicBoolean())[0].ref
        val detail = Robolectric.buildActivity(EdictEntryDetailActivity::class.java, Intent().putExtra("entry", entry)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(detail.onOptionsItemSelected(RoboMenuItem(R.id.action_external)))
        // Item 0 of the first dialog leads to the dictionary choice that is read next.
        shadowOf(latestDialog()).clickOnItem(0)
        val where = shadowOf(latestDialog())
        assertEquals(listOf("Goo", "Yahoo Dictionary", "Aedict Online", "Mine"), where.items.map { it.toString() })
        where.clickOnItem(3)
        // The term is UTF-8 percent-encoded into %s: 日 is E6 97 A5 and 本 is E6 9C AC.
        assertEquals("https://mine.example/?q=%E6%97%A5%E6%9C%AC", shadowOf(detail).nextStartedActivity.dataString)
        activity.onOptionsItemSelected(RoboMenuItem(R.id.reset))
        // Confirms the reset. Idling then lets the listener's posted work finish before the config
        // is read.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ExternalDictionary.default, AedictApp.getConfig().externalDictionaryList)
    }
}

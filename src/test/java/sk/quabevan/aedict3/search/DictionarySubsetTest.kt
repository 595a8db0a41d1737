/*
 * Checks the dictionary-subset control of the search filter, which matters only once a second word
 * dictionary is present. The test publishes the JMnedict sample on the test dictionary server,
 * downloads it, and waits for the download to finish. It then opens the main screen with the
 * advanced panel visible and searches through the omnibox. `search` waits for a fresh result
 * object. `toggle` opens the `MultiSpinner` dialog and clicks one dictionary by its caption. Each
 * toggle is followed by searches whose results show which dictionaries are included.
 */
package sk.quabevan.aedict3.search

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.search.Dictionaries
import sk.quabevan.aedict.search.await
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.dict.download.DownloaderService
import sk.quabevan.aedict3.util.android.MultiSpinner
import sk.quabevan.aedict3.views
import sk.quabevan.aedict3.waitForValue

/** The search filter's dictionary subset, offered once a second word dictionary is installed (a class of its own: it installs one). */
@RunWith(RobolectricTestRunner::class)
class DictionarySubsetTest {
    @Before
    fun setUp() {
        Dictionaries.use()
        AedictApp.config = null
        // Marks write access to external storage as granted for the app under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
    }

    @Test
    fun theSubsetChoosesTheWordDictionariesSearched() {
        Dictionaries.server.publish(DictionaryID.JMNEDICT)
        // `await` blocks until the download started here has finished, so the new dictionary
        // exists before the screen is built.
        DownloaderService().apply { download(DictionaryID.JMNEDICT, false) }.await()
        // The subset spinner belongs to the advanced panel, so the panel must be visible for
        // `toggle` to find the spinner.
        AedictApp.getConfig().isAdvancedPanelVisible = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // `ui` is a private field of `MainActivity`, read by reflection to reach the omnibox and
        // the result list.
        val ui = MainActivity::class.java.getDeclaredField("ui").apply { isAccessible = true }.get(main) as MainActivityUI
        val list = ui.searchResultsView.listView as SearchResultView
        fun search(text: String): List<String> {
            val old = list.data
            ui.omnibox.setText(text)
            // Accepts only a data object that is a different instance from the one present before
            // typing. This keeps the previous search's results from being read as the answer.
            return waitForValue { list.data?.takeIf { it !== old } }.items.mapNotNull { it.kanjis.firstOrNull() }
        }
        fun toggle(name: String) {
            // Only one `MultiSpinner` may be shown, so `single` fails loudly if the layout ever
            // shows more than one.
            views(main.window.decorView).filterIsInstance<MultiSpinner>().single { it.isShown }.performClick()
            // Idling the main looper lets the spinner's dialog appear before it is read.
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            // Finds the dialog row whose adapter item equals the caption and clicks it. `single`
            // fails if the caption is missing or duplicated.
            shadowOf(dialog).clickOnItem((0 until dialog.listView.adapter.count).single { dialog.listView.adapter.getItem(it) == name })
            dialog.dismiss()
            // Idles again so the changed selection reaches the search before the next query.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The names dictionary starts outside the subset, so a surname reading finds nothing.
        assertEquals(listOf<String>(), search("たなか"))
        toggle("JMnedict names (sample)")
        assertEquals(listOf("田中"), search("たなか"))
        assertEquals(listOf("食べる"), search("たべる"))
        // Turning JMdict off leaves only the names dictionary, so the ordinary verb is no longer
        // found.
        toggle("JMdict (sample)")
        assertEquals(listOf<String>(), search("たべる"))
    }
}

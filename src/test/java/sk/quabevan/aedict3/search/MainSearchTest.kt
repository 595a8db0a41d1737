/*
 * Exercises the main search screen end to end under Robolectric. Each test starts `MainActivity`
 * with a fresh config and drives it through the private `ui` field, read by reflection. The
 * omnibox is the input, `SearchResultView` is the output, and other panels appear depending on the
 * box's content. `search` types a query and waits for a new result object. `action` opens or
 * reuses the list's action mode and runs one menu item. Results are produced asynchronously, so
 * every check waits with `waitForValue` rather than reading the list at once.
 */
package sk.quabevan.aedict3.search

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.inputmethod.EditorInfo
import android.support.v7.view.ActionMode
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.baoyz.swipemenulistview.SwipeMenuAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.atomic.AtomicBoolean
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.search.Dictionaries
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.dict.EntryDetailWithExamplesView
import sk.quabevan.aedict3.listitems.LargerKanjiDictListItem
import sk.quabevan.aedict3.listitems.UniversalDictListItem
import sk.quabevan.aedict3.util.android.list.CheckableListView
import sk.quabevan.aedictkanjidrawpractice.util.android.clipboardManager2
import sk.quabevan.aedictkanjidrawpractice.util.android.textSafe
import sk.quabevan.aedict3.waitForValue

/** The main screen: live and explicit search, the search filter, the omnibox, recently viewed and multi-select. */
@RunWith(RobolectricTestRunner::class)
class MainSearchTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Dictionaries.use()
        AedictApp.config = null
        // Marks write access to external storage as granted for the app under Robolectric.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
    }

    /** On a wide screen a click shows the entry in the preview pane beside the list. */
    @Test
    @Config(qualifiers = "w800dp-h600dp")
    fun liveSearchFindsWordsAndKanji() {
        val main = start()
        // The same word must be found from kana, romaji, kanji and English input. The assertion
        // message names whichever input failed.
        for (text in listOf("たべる", "taberu", "食べる", "eat"))
            assertTrue(text, "食べる" in search(main, text).flatMap { it.kanjis })
        assertTrue(row(main) is UniversalDictListItem)
        // On this wide configuration the click shows the entry in the preview pane, so the next
        // assertions expect no activity to be started.
        list(main).listView.performItemClick(null, 0, 0)
        assertEquals(list(main).data!!.items[0], views<EntryDetailWithExamplesView>(main).single().entry)
        assertNull(shadowOf(main).nextStartedActivity)
        // Switching the searched dictionary to KANJIDIC2 changes the kind of result and the row
        // view used for it.
        AedictApp.getConfig().searchIn = DictionaryMeta.DictionaryClass.KANJIDIC2
        assertEquals("本", search(main, "本").single().kanjidicEntry!!.kanji.kanji())
        assertTrue(row(main) is LargerKanjiDictListItem)
    }

    @Test
    fun explicitSearchOpensResultsAndIsRecalled() {
        // With live search off, typing does not search. Only the search button or the keyboard's
        // search action does.
        AedictApp.getConfig().isLiveSearch = false
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // A query of spaces only must start nothing.
        box(main).setText("  ")
        ui(main).omnisearch.performClick()
        assertNull(shadowOf(main).nextStartedActivity)
        box(main).setText("本")
        box(main).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The results open in a separate `ResultActivity`, built here from the intent the main
        // screen started.
        val results = Robolectric.buildActivity(ResultActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = views<ResultListView>(results).single()
        assertEquals(listOf("本", "本日"), waitForValue { list.data }.items.map { it.kanjis.first() })
        // After a pause and resume, the omnibox's suggestion list must hold the query just made as
        // its first item.
        controller.pause().resume()
        assertEquals("本", box(main).adapter.getItem(0))
    }

    @Test
    fun eachFilterChangesTheResults() {
        // The filter controls belong to the advanced panel, which is hidden unless this flag is
        // set.
        AedictApp.getConfig().isAdvancedPanelVisible = true
        val main = start()
        fun kanjis(text: String) = search(main, text).map { it.kanjis.firstOrNull() ?: it.kanjidicEntry!!.kanji.kanji() }
        assertEquals(listOf("本", "本日"), kanjis("本").sorted())
        // The "..本.." match mode finds 本 anywhere in a word, which adds 日本 and 日本刀 to the two
        // exact matches.
        click(main, "..本..")
        assertEquals(listOf("日本", "日本刀", "本", "本日"), kanjis("本").sorted())
        click(main, "N5")
        check(main, "JLPT")
        assertEquals(listOf("日本", "本"), kanjis("本").sorted())
        // Unchecking JLPT and checking "Common Words Only" gives the same two words, so both
        // filters are shown to narrow the results.
        check(main, "JLPT")
        check(main, "Common Words Only")
        assertEquals(listOf("日本", "本"), kanjis("本").sorted())
        // Picks the third entry of the word-kind spinner, which is recognised by its first item
        // "All words". After that, the English "to" finds only the listed verbs.
        views<Spinner>(main).single { it.adapter?.getItem(0) == "All words" }.setSelection(2)
        assertEquals(listOf("休む", "書く", "来る", "行く", "見る", "食べる", "飲む"), kanjis("to").sorted())
        click(main, "Kanjidic")
        assertEquals(listOf("体", "大"), kanjis("タイ").sorted())
        // Uses the last spinner whose first item is "All", and its third entry narrows タイ from 体
        // and 大 to 体 alone.
        views<Spinner>(main).last { it.adapter?.getItem(0) == "All" }.setSelection(2)
        assertEquals(listOf("体"), kanjis("タイ"))
    }

    @Test
    fun omniboxPrefillPasteFixBackAndVoice() {
        // Default shared-preferences file of the app, where the prefill mode is stored.
        val prefs = app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE)
        AedictApp.getConfig().lastOmnisearch = "neko"
        // `commit` writes synchronously, so the next `start` already reads the new prefill mode.
        prefs.edit().putString("prefillOmnisearch", "LastSearch").commit()
        assertEquals("neko", box(start()).text.toString())
        app.clipboardManager2.setPrimaryClip(ClipData.newPlainText(null, "たべる"))
        prefs.edit().putString("prefillOmnisearch", "Clipboard").commit()
        val main = start()
        assertEquals("たべる", box(main).text.toString())
        // a paste after a space, on Android 9 where the clipboard can be read
        val sdk = Build.VERSION.SDK_INT
        // `SDK_INT` is forced to 28 only around this `setText` and restored at once. In that
        // window the space before the pasted text is removed: "taberu たべる" becomes "taberuたべる".
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        box(main).setText("taberu たべる")
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        assertEquals("taberuたべる", box(main).text.toString())

        // With `clearOmnisearchOnBack` set, Back empties the box. The assertion that follows
        // checks that the box ends up empty.
        AedictApp.getConfig().clearOmnisearchOnBack = true
        main.onBackPressed()
        assertEquals("", box(main).text.toString())

        // Registers an activity for the speech-recognition intent so that the microphone button
        // has something to start.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "recognizer"; name = "Recognizer" } })
        ui(main).speechRecognition.performClick()
        val voice = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals("ja", voice.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // Returns "ねこ" as the recogniser's result, and the screen must put it into the box.
        shadowOf(main).receiveResult(voice, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("ねこ")))
        assertEquals("ねこ", box(main).text.toString())
    }

    @Test
    fun recentlyViewedShowsWhileTheBoxIsEmpty() {
        // Records every result of a search for 本 as recently viewed, which gives the two entries 本
        // and 本日.
        AedictApp.getConfig().newQuery("本")!!.search(AtomicBoolean()).forEach { RecentlyViewedListView.recentlyViewed(it.ref) }
        val main = start()
        assertEquals(View.VISIBLE, ui(main).recentlyViewed.visibility)
        val list = ui(main).recentlyViewedFragment
        // Waits until both recorded entries are listed, since the list loads asynchronously.
        assertEquals(2, waitForValue { list.data?.takeIf { it.items.size == 2 } }.items.size)
        // Deletes row 1 through the action mode, leaving one stored entry.
        action(list, 1, R.id.action_delete_selected)
        assertEquals(1, AedictApp.getUserData().recentlyViewed.get().size)
        shadowOf(main).clickMenuItem(R.id.action_clear_recently_viewed)
        // Clearing all entries asks for confirmation. The positive button confirms, and the idle
        // lets the clear take effect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AedictApp.getUserData().recentlyViewed.isEmpty())
        // Once nothing is recently viewed, the intro panel takes the list's place.
        assertEquals(View.VISIBLE, ui(main).intro.visibility)
    }

    @Test
    fun selectedEntriesAreCopiedSearchedAndAdded() {
        val main = start()
        search(main, "本")
        val list = list(main)
        // Select all checks both results of the 本 search.
        action(list, 0, R.id.action_select_all)
        assertEquals(2, list.checkedItems.size)
        action(list, 0, R.id.action_copy_to_clipboard)
        // The copy action asks what to copy through a list dialog, and item 0 is chosen here.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertTrue(app.clipboardManager2.textSafe, app.clipboardManager2.textSafe.contains("本日"))
        action(list, 0, R.id.action_buddy_search)
        assertEquals(ResultActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Selects all again before adding. The notepad's first category must then hold both
        // entries.
        action(list, 0, R.id.action_select_all)
        action(list, 0, R.id.action_add_to_notepad)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(2, AedictApp.getUserData().notepad.categories[0].getContent().size)
    }

    /** Long-presses row [row] of [list] unless in action mode already, and picks [item] from the action mode. */
    private fun action(list: CheckableListView<*, *>, row: Int, item: Int) {
        // `actionMode` is private to `CheckableListView`, so it is read by reflection.
        val mode = CheckableListView::class.java.getDeclaredField("actionMode").apply { isAccessible = true }
        // A long-press starts the action mode only when none is active. Later calls reuse the open
        // mode instead of long-pressing again.
        if (mode.get(list) == null) list.listView.onItemLongClickListener.onItemLongClick(list.listView, null, row, 0)
        // `performIdentifierAction` returns true only if the menu handled the item, so an id
        // missing from the menu fails the test.
        assertTrue((mode.get(list) as ActionMode).menu.performIdentifierAction(item, 0))
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Types [text] into the box and waits for the new live search results. */
    private fun search(main: MainActivity, text: String): List<EntryRef> {
        val old = list(main).data
        box(main).setText(text)
        // Compares by identity with the data present before typing, so only results of this query
        // are returned.
        return waitForValue { list(main).data?.takeIf { it !== old } }.items
    }

    /** Clicks the radio button of [caption], which a narrow group puts in a text below the button. */
    private fun click(main: MainActivity, caption: String) =
        views<TextView>(main).single { it.text == caption }.let { it as? RadioButton ?: (it.parent as ViewGroup).getChildAt(0) }.performClick()

    private fun ui(main: MainActivity) = MainActivity::class.java.getDeclaredField("ui").apply { isAccessible = true }.get(main) as MainActivityUI

    private fun box(main: MainActivity) = ui(main).omnibox

    private fun list(main: MainActivity) = ui(main).searchResultsView.listView as SearchResultView

    /**
     * The list's adapter is a `SwipeMenuAdapter` wrapper, so row 0 is built from the wrapped
     * adapter to get the bare item view and check its type.
     */
    private fun row(main: MainActivity) = list(main).listView.let { (it.adapter as SwipeMenuAdapter).wrappedAdapter.getView(0, null, it) }

    private fun check(main: MainActivity, caption: String) = views<CheckBox>(main).single { it.text == caption }.performClick()

    /**
     * Collects every view under the activity's decor view and keeps those of type `T`.
     */
    private inline fun <reified T> views(main: Activity) = sk.quabevan.aedict3.views(main.window.decorView).filterIsInstance<T>()
}

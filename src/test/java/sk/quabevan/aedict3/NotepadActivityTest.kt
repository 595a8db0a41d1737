/*
 * Tests the notepad: adding entries from the detail screen, its category tabs and tab menu,
 * sorting, restoring position, and moving, deleting and finding entries. The internal top-level
 * helpers are visible to other tests in the module. They idle the main looper, look up real
 * dictionary entries, act on the newest dialog, open screens and long-press list rows. Notepad
 * data is set up through AedictApp.getUserData before a screen opens. Most UI steps are followed
 * by idle or waitFor, because the lists load after the screen starts.
 */
package sk.quabevan.aedict3

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.IntentFilter
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.search.JMDictQuery
import sk.quabevan.aedict.search.Dictionaries
import sk.quabevan.aedict.userdatastorage.EntryRefSort
import sk.quabevan.aedict.userdatastorage.named
import sk.quabevan.aedict.userdatastorage.names
import sk.quabevan.aedict.userdatastorage.refs
import sk.quabevan.aedict.userdatastorage.word
import sk.quabevan.aedict3.jlptquiz.QuizActivity
import sk.quabevan.aedict3.util.android.list.CheckableListView

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()
/** A word of the stand-in dictionary: unlike mocked entries, it can be checked in lists. */
internal fun real(word: String) = JMDictQuery.forJpTerm(word, MatcherEnum.Exact, linkedSetOf(DictionaryID.EDICT_JB)).search(AtomicBoolean())[0].ref
internal fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
/** Taps the dialog's list item showing [label]. */
internal fun AlertDialog.pick(label: String) = shadowOf(this).clickOnItem(shadowOf(this).items.indexOfFirst { it.toString() == label }).also { idle() }
/**
 * Presses the positive button unless another is given, then idles so work posted by the click
 * runs.
 */
internal fun AlertDialog.press(button: Int = DialogInterface.BUTTON_POSITIVE) = getButton(button).performClick().also { idle() }
/**
 * The dialog's view must be an EditText; its text is set and the positive button pressed.
 */
internal fun AlertDialog.enter(text: String) { (shadowOf(this).view as EditText).setText(text); press() }
/** Installs another app's activity that handles [action] for [type]. */
internal fun installHandler(action: String, type: String? = null) {
    val c = ComponentName("org.example.handler", "org.example.handler.Handler")
    shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
        addActivityIfNotPresent(c)
        // CATEGORY_DEFAULT is added because implicit intents passed to startActivity only match
        // filters that carry it; a data type is added only when one is given.
        addIntentFilterForActivity(c, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); if (type != null) addDataType(type) })
    }
}
/**
 * Built directly from an intent with the "entry" extra, without a host activity.
 */
internal fun detail(entry: EntryRef): EdictEntryDetailActivity = Robolectric.buildActivity(EdictEntryDetailActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), EdictEntryDetailActivity::class.java).putExtra("entry", entry)).setup().get()
/** Opens the notepad with [words] in its first category, and returns its list. */
internal fun openNotepad(vararg words: EntryRef): Pair<NotepadActivity, NotepadListView> {
    AedictApp.getUserData().notepad.categories[0].addEntries(words.toList(), false, false)
    val np = Robolectric.buildActivity(NotepadActivity::class.java).setup().get()
    // The list's data loads after the screen starts, so the test waits until the first page holds
    // it.
    waitFor { (np.pager.getChildAt(0) as? NotepadListView)?.data != null }
    return np to np.pager.getChildAt(0) as NotepadListView
}
/** Long-presses row [row] of [list] and returns the action mode that starts. */
internal fun longPress(list: CheckableListView<*, *>, row: Int): ActionMode {
    // The long-click listener is called directly with a null view; the action mode it started is
    // then read from the private actionMode field.
    list.listView.onItemLongClickListener.onItemLongClick(list.listView, null, row, 0)
    return CheckableListView::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(list) as ActionMode
}

/** The notepad: adding to it, its screen, its categories, and moving, deleting and finding entries. */
@RunWith(RobolectricTestRunner::class)
class NotepadActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notepad get() = AedictApp.getUserData().notepad
    /**
     * JUnit makes a new test instance for each test, so this list is built again every time.
     */
    private val words = (0 until 40).map { word("w$it") }

    @Before
    fun setUp() {
        Dictionaries.use()
        AedictApp.config = null
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
    }

    /**
     * Holds the last opened screen so a test can pause it before opening the notepad again.
     */
    private lateinit var controller: ActivityController<NotepadActivity>

    private fun open(scrollTo: EntryRef? = null): NotepadActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        NotepadActivity.launch(host, scrollTo)
        controller = Robolectric.buildActivity(NotepadActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val np = controller.get()
        // Waits until the current category's data is loaded and rows are laid out, so scroll
        // positions can be read.
        waitFor { list(np)?.data != null && list(np)!!.listView.childCount > 0 }
        return np
    }

    /**
     * The pager's children are not kept in tab order, so the list is found by the id of the
     * category behind the current tab; the result is null while that page does not exist.
     */
    private fun list(np: NotepadActivity) = (0 until np.pager.childCount).map { np.pager.getChildAt(it) as NotepadListView }
            .firstOrNull { it.cat.id == notepad.categories[np.pager.currentItem].id }
    private fun tabs(np: AppCompatActivity) = np.supportActionBar!!.run { (0 until tabCount).map { getTabAt(it)!!.text.toString() } }
    private fun shown(np: NotepadActivity) = list(np)?.data?.items
    private fun tabMenu(np: NotepadActivity, item: String, taps: Int = 1) {
        // Selecting the already selected tab again is the tap that opens the tab menu; taps
        // repeats it when one tap is not enough.
        repeat(taps) { np.supportActionBar!!.run { selectTab(selectedTab) } }
        dialog().pick(item)
    }

    @Test
    fun addsFromTheDetailScreenToAPickedOrNewCategory() {
        val entry = word("さ")
        val detail = detail(entry)
        assertTrue(shadowOf(detail).clickMenuItem(R.id.action_add_to_notepad))
        // Creating a category asks for its name in a second dialog.
        dialog().pick("Create new ...")
        dialog().enter("verbs")
        assertEquals(listOf(entry), notepad.named("verbs").refs())
        shadowOf(detail).clickMenuItem(R.id.action_add_to_notepad)
        dialog().pick("default")
        assertEquals(listOf(entry), notepad.named("default").refs())
    }

    @Test
    fun showsCategoryTabsSortedJumpsToAnEntryAndRestoresThePosition() {
        notepad.categories[0].addEntries(words + word("か") + word("あ"), false, false)
        notepad.createCategoryAfter("b", notepad.categories[0]).addEntries(listOf(word("き")), false)
        // The notepad opens scrolled to words[30]: that row must be visible while the list is not
        // at its top.
        var np = open(words[30])
        assertEquals(listOf("default", "b"), tabs(np))
        val lv = list(np)!!.listView
        assertTrue(lv.firstVisiblePosition in 1..30 && lv.lastVisiblePosition >= 30)
        shadowOf(np).clickMenuItem(R.id.notepad_sort)
        dialog().pick(EntryRefSort.ByFirstCommonReading.caption)
        // Sorting by first common reading puts あ before か at the top.
        waitFor { shown(np)?.take(2) == listOf(word("あ"), word("か")) }
        // the shown row and tab come back when the notepad is opened again
        val top = list(np)!!.listView.firstVisiblePosition
        controller.pause()
        np = open()
        assertEquals(top, list(np)!!.listView.firstVisiblePosition)
        np.supportActionBar!!.setSelectedNavigationItem(1)
        idle()
        controller.pause()
        np = open()
        assertEquals(1, np.supportActionBar!!.selectedNavigationIndex)
        assertEquals(listOf(word("き")), shown(np))
    }

    @Test
    fun managesCategoriesFromTheMenuAndTheTab() {
        notepad.categories[0].addEntries(listOf(word("か")), false)
        val np = open()
        assertTrue(shadowOf(np).clickMenuItem(R.id.action_add_category))
        dialog().enter("b")
        shadowOf(np).clickMenuItem(R.id.action_add_category)
        dialog().enter("c")
        // New categories are put first, so c comes before b and default.
        assertEquals(listOf("c", "b", "default"), tabs(np))
        shadowOf(np).clickMenuItem(R.id.action_reverse_category_list)
        assertEquals(listOf("default", "b", "c"), tabs(np))
        fun select(tab: Int) { np.supportActionBar!!.setSelectedNavigationItem(tab); idle() }
        select(2)
        tabMenu(np, "Rename this category")
        dialog().enter("c2")
        tabMenu(np, "Reorder this category")
        // Tab 2 is c, renamed c2 and then moved first, giving c2, default, b.
        dialog().pick("[As first]")
        assertEquals(listOf("c2", "default", "b"), tabs(np))
        select(1)
        tabMenu(np, "Quiz from this category")
        assertEquals(QuizActivity::class.java.name, shadowOf(np).nextStartedActivity.component!!.className)
        // Default is merged into b: its tab disappears and its entry か moves to b.
        tabMenu(np, "Merge Into Category")
        dialog().pick("b")
        assertEquals(listOf("c2", "b"), tabs(np))
        assertEquals(listOf(word("か")), notepad.named("b").refs())
        select(1)
        tabMenu(np, "Delete all entries from this category")
        // Confirming empties b while keeping the category itself.
        dialog().press()
        assertEquals(0, notepad.named("b").size())
        // the list changed: the next tap on the tab only re-arms the menu
        tabMenu(np, "Delete this category", 2)
        assertEquals(listOf("c2"), tabs(np))
    }

    @Test
    fun movesDeletesAndFindsEntries() {
        val (nihon, ki, hon) = listOf(real("日本"), real("木"), real("本"))
        notepad.categories[0].addEntries(listOf(nihon, ki, hon), false, false)
        notepad.createCategoryAfter("b", notepad.categories[0]).addEntries(listOf(real("学校"), ki), false, false)
        val np = open()
        longPress(list(np)!!, 0).menu.performIdentifierAction(R.id.action_move_to_category, 0)
        dialog().pick("b")
        // Row 0 is 日本, so b now holds it beside 学校 and 木.
        assertEquals(setOf(nihon, real("学校"), ki), notepad.named("b").refs().toSet())
        waitFor { shown(np) == listOf(ki, hon) }
        // Row 1 is now 本, so deleting it leaves only 木.
        longPress(list(np)!!, 1).menu.performIdentifierAction(R.id.action_delete_selected, 0)
        waitFor { shown(np) == listOf(ki) }
        // find next walks through the matches of all categories
        val search = np.findViewById<Toolbar>(R.id.action_bar)!!.menu.findItem(R.id.action_search).actionView as SearchView
        search.setQuery("木", true)
        // The first submit finds 木 in the current category and stays on tab 0; submitting again
        // moves on to the match in b on tab 1.
        assertEquals(0, np.supportActionBar!!.selectedNavigationIndex)
        search.setQuery("木", true)
        idle()
        assertEquals(1, np.supportActionBar!!.selectedNavigationIndex)
    }
}

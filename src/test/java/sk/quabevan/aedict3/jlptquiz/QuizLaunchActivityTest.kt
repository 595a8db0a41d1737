/*
 * Holds the shared quiz-test helpers and the tests of the JLPT quiz launch screen. The helpers
 * reset global settings and the paid flag, reach private fields through reflection, and resolve
 * kanji into dictionary refs. They also click dialog buttons, run the main looper until background
 * work is done, and build the activity behind a recorded intent. The test class covers checking
 * categories and saving them across instances, the quiz type menu, and the Ultimate gate on levels
 * above N4. It also covers the SRS and tag-colour filters, adding to the notepad, CSV export, and
 * the learning progress grid.
 */
package sk.quabevan.aedict3.jlptquiz

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import com.anjlab.android.iab.v3.BillingProcessor
import java.util.concurrent.atomic.AtomicBoolean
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
import org.robolectric.shadows.ShadowAlertDialog
import sk.quabevan.aedict.EntryVariable
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.search.Dictionaries
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.EdictEntryDetailActivity
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.InAppPurchases
import sk.quabevan.aedict3.views

/** Prepares a quiz test: the default dictionaries, fresh settings and an unpaid app. */
internal fun quizSetUp() {
    Dictionaries.use()
    // With the config cleared, the next `getConfig` call builds it anew, so a quiz type or SRS
    // flag set by an earlier test is not carried over.
    AedictApp.config = null
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
    BillingProcessor.setPaidForTest(InAppPurchases.AEDICT_ULTIMATE, false)
}


/**
 * The walk goes from the runtime class up through its superclasses and returns the first field
 * with that name, so a field declared in a parent is found too. `firstNotNullOf` throws when no
 * class declares the field. The cast is unchecked, so a wrong T fails only where the value is
 * used.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.field(name: String): T = generateSequence<Class<*>>(javaClass) { it.superclass }
    .firstNotNullOf { c -> c.declaredFields.firstOrNull { it.name == name } }.apply { isAccessible = true }.get(this) as T

/**
 * The first kanjidic hit is taken, so a kanji missing from the dictionary ends in an out-of-bounds
 * error.
 */
internal fun kanjiRef(kanji: String): EntryRef = KanjidicQuery.resolve(listOf(Kanji(kanji)), null, null).search(AtomicBoolean())[0].ref

internal fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog()
internal fun latestDialogText() = shadowOf(latestDialog()).message.toString()
/**
 * After the click, the looper is idled so that work posted by the button's handler runs before the
 * next assertion.
 */
internal fun clickLatestDialogButton() = latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { idle() }
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [done], as background loaders need. */
internal fun idleUntil(done: () -> Boolean) {
    // The condition is polled every 10 ms for at most 10 seconds. A timeout returns quietly and
    // leaves the failure to the caller's next assertion.
    val end = System.currentTimeMillis() + 10000
    while (!done() && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
}

/** The kanji the started quiz asks, sorted. */
@Suppress("UNCHECKED_CAST")
internal fun kanjiOf(quiz: Intent) = (quiz.getSerializableExtra("entryRefList") as List<EntryRef>).map { it.kanjidicEntry!!.kanji.kanji() }.sorted().joinToString("")

/** Builds the activity that [host] started last. */
internal fun <T : Activity> open(host: Activity, cls: Class<T>): T = Robolectric.buildActivity(cls, shadowOf(host).nextStartedActivity).setup().get()

/** Drawer -> JLPT Quiz: the categories, the quiz type, the launch and its purchase check, the notepad, the export and the learning progress. */
@RunWith(RobolectricTestRunner::class)
class QuizLaunchActivityTest {
    @Before
    fun setUp() = quizSetUp()

    private val RED = EntryVariable.Context.COLOR_TAG_RED
    private fun start() = Robolectric.buildActivity(QuizLaunchActivity::class.java).setup()
    private val Activity.ui get() = field<QuizLaunchUI>("ui")
    // `box` searches the whole window for the caption, while `categories` looks only inside the
    // category container.
    private fun Activity.box(caption: String) = views(window.decorView).filterIsInstance<CheckBox>().single { it.text == caption }
    private fun Activity.categories() = views(ui.checkboxes).filterIsInstance<CheckBox>()

    @Test
    fun categoriesAreCheckedAllOrNoneFilteredByColourAndSaved() {
        AedictApp.getUserData().notepad.createCategoryAfter("Verbs", null)
        val c = start()
        val a = c.get()
        val captions = a.categories().map { it.text.toString() }
        assertTrue(captions.containsAll(listOf("JLPT N5", "JLPT N1", "500 most frequent in newspapers", "Grade 1", "Junior high school", "Lesson 56", "Verbs")))
        // The all/none button toggles, so the first click checks every category and the second
        // unchecks them all. N4 then leaves exactly one checked.
        a.ui.checkAllNone.performClick()
        assertTrue(a.categories().all { it.isChecked })
        a.ui.checkAllNone.performClick()
        a.box("JLPT N4").performClick()
        assertEquals("Checked: 1 category", a.ui.checkedCount.text.toString())
        a.ui.filterTagColor.performClick()
        a.ui.colors.checkedColor = RED
        // The first instance is fully torn down, and a fresh one must restore both the checked N4
        // and the red filter.
        c.pause().stop().destroy()

        val b = start().get()
        assertEquals(listOf("JLPT N4"), b.categories().filter { it.isChecked }.map { it.text.toString() })
        assertEquals(RED, b.ui.colors.checkedColor)
    }

    @Test
    fun theQuizTypeIsChosenFromTheMenu() {
        val a = start().get()
        shadowOf(a).clickMenuItem(R.id.action_quiz_type)
        val dialog = latestDialog()
        // the contour types need the drawing practice screen, which comes with Ultimate
        assertEquals(QuizType.values().size - 2, dialog.listView.adapter.count)
        shadowOf(dialog).clickOnItem(QuizType.GuessReading.ordinal)
        assertEquals(QuizType.GuessReading, AedictApp.getConfig().quizType)
        assertEquals(QuizType.GuessReading.caption, a.supportActionBar!!.title)
    }

    @Test
    fun onlyN5AndN4AreFreeAndTheCheckedSetsFilteredByColourAreQuizzed() {
        val a = start().get()
        // N3 alone with Ultimate unpaid: the launch starts nothing and shows the subscription
        // message instead.
        a.box("JLPT N3").performClick()
        a.ui.launch.performClick()
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(latestDialogText().contains("requires the 'Aedict Ultimate' subscription"))

        // N3 and N5 are now both checked and Ultimate is paid, so the quiz holds the union of the
        // two sets.
        a.box("JLPT N5").performClick()
        BillingProcessor.setPaidForTest(InAppPurchases.AEDICT_ULTIMATE, true)
        a.ui.launch.performClick()
        // the sample kanji dictionary holds eight N5 kanji and no N3 ones
        assertEquals("一人休口大日木本", kanjiOf(shadowOf(a).nextStartedActivity))
        // with SRS on, the quiz order comes from the SRS boxes
        AedictApp.getConfig().isSRS = true
        // This click unchecks N5, so N3 and Lesson 1 remain, which sort to 一口日.
        a.box("JLPT N5").performClick()
        a.box("Lesson 1").performClick()
        a.ui.launch.performClick()
        assertEquals("一口日", kanjiOf(shadowOf(a).nextStartedActivity))

        // 日 is tagged red, and with the red filter on only 日 of the checked set is quizzed.
        AedictApp.getUserData().tags.save(listOf(kanjiRef("日")), RED, null)
        a.ui.filterTagColor.performClick()
        a.ui.colors.checkedColor = RED
        a.ui.launch.performClick()
        assertEquals("日", kanjiOf(shadowOf(a).nextStartedActivity))
    }

    @Test
    fun theQuizSetIsAddedToTheNotepadOrExported() {
        val a = start().get()
        a.box("JLPT N4").performClick()
        shadowOf(a).clickMenuItem(R.id.action_add_to_notepad)
        // The first category in the chooser receives the N4 set, which holds 体 and 林 in the sample
        // data.
        shadowOf(latestDialog()).clickOnItem(0)
        assertEquals(listOf("体", "林"), AedictApp.getUserData().notepad.categories[0].getContent().map { it.first.kanjidicEntry!!.kanji.kanji() }.sorted())

        // A fake target for ACTION_SEND with text/csv is registered so the export has an app to
        // send to. The intent arrives only after background work, hence `idleUntil`.
        val csvApp = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "anki"; name = "Import" } }
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/csv"), csvApp)
        shadowOf(a).clickMenuItem(R.id.action_export_anki_csv)
        clickLatestDialogButton()
        var sent: Intent? = null
        idleUntil { shadowOf(a).nextStartedActivity?.also { sent = it } != null }
        val csv = sent!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(csv, csv.contains("体") && csv.contains("林"))
    }

    @Test
    fun theProgressGridIsColouredBySrsBoxFilteredSortedAndOpensTheDetail() {
        // One right guess puts 日 into the SRS, and the grid colours its cell with SRS_COLOR[2].
        AedictApp.getUserData().srs.guess(kanjiRef("日"), true)
        val launch = start().get()
        shadowOf(launch).clickMenuItem(R.id.action_review_learning_progress)
        val a = open(launch, ProgressReviewGridActivity::class.java)
        val ui = a.field<ProgressReviewGridActivityUI>("ui")
        // JLPT N5 is shown first, least strokes first
        assertTrue(ui.grid.kanjis.length == 8 && ui.grid.kanjis.startsWith("一") && ui.grid.kanjis.endsWith("休"))
        // The idle lets the grid settle before the Commonality sort is chosen, and that sort puts
        // 日 first.
        idle()
        // on a narrow screen the caption stands under its radio button
        val commonality = views(ui.sorting).filterIsInstance<TextView>().single { it.text == "Commonality" }
        (commonality as? RadioButton ?: (commonality.parent as ViewGroup).getChildAt(0)).performClick()
        assertEquals("日一人大本口木休", ui.grid.kanjis)
        val cell = views(ui.grid).filterIsInstance<TextView>().single { it.text == "日" }
        assertEquals(ProgressReviewGridActivity.SRS_COLOR[2], (cell.background as ColorDrawable).color)
        // Tapping a cell selects it, and the entry button then opens that kanji's detail screen.
        cell.performClick()
        ui.entry.performClick()
        assertEquals(EdictEntryDetailActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // The level chooser is a multi-choice dialog, and toggling its first two items leaves only
        // the N4 kanji, 体 and 林.
        ui.kanjiLevel.performClick()
        idle()
        val levels = latestDialog()
        shadowOf(levels).clickOnItem(0)
        shadowOf(levels).clickOnItem(1)
        levels.dismiss()
        idle()
        assertEquals("体林", ui.grid.kanjis)
    }
}

package sk.quabevan.aedict3.jlptquiz

import android.app.Activity
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.support.v7.view.ActionMode
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.search.JMDictQuery
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.EdictEntryDetailActivity
import sk.quabevan.aedict3.NotepadActivity
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.listitems.EntryRefListActivity
import sk.quabevan.aedict3.util.android.list.CheckableListView

/** The quiz started from the notepad and from a list selection, the learning progress grid and the inflection quiz. */
@RunWith(RobolectricTestRunner::class)
class QuizEntryPointsTest {
    @Before
    fun setUp() = quizSetUp()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun <T : Activity> open(host: Activity, cls: Class<T>) = Robolectric.buildActivity(cls, shadowOf(host).nextStartedActivity).setup().get()
    private fun kanjiOf(intent: android.content.Intent) = quizOf(intent).map { it.kanjidicEntry!!.kanji.kanji() }.sorted()

    @Test
    fun aNotepadCategoryIsQuizzed() {
        AedictApp.getUserData().notepad.categories[0].addEntries(listOf(kanjiRef("日"), kanjiRef("本")), false)
        val notepad = Robolectric.buildActivity(NotepadActivity::class.java).setup().get()
        shadowOf(notepad).clickMenuItem(R.id.action_quiz)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("日", "本"), kanjiOf(shadowOf(notepad).nextStartedActivity))
    }

    @Test
    fun entriesSelectedInAListAreQuizzed() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        EntryRefListActivity.launch(host, "Incorrectly Answered", arrayListOf(kanjiRef("日"), kanjiRef("本"), kanjiRef("人")))
        val list = open(host, EntryRefListActivity::class.java)
        val listView = views(list.window.decorView).filterIsInstance<ListView>().single()
        val end = System.currentTimeMillis() + 10000
        while (listView.adapter.count < 3 && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
        listView.onItemLongClickListener.onItemLongClick(listView, null, 0, 0)
        listView.performItemClick(null, 2, 2)
        val owner = views(list.window.decorView).filterIsInstance<CheckableListView<*, *>>().single()
        owner.field<ActionMode>("actionMode").menu.performIdentifierAction(R.id.action_quiz, 0)
        assertEquals(listOf("人", "日"), kanjiOf(shadowOf(list).nextStartedActivity))
    }

    @Test
    fun theProgressGridIsColouredBySrsBoxFilteredSortedAndOpensTheDetail() {
        val srs = AedictApp.getUserData().srs
        srs.guess(kanjiRef("日"), true)
        val launch = Robolectric.buildActivity(QuizLaunchActivity::class.java).setup().get()
        shadowOf(launch).clickMenuItem(R.id.action_review_learning_progress)
        val a = open(launch, ProgressReviewGridActivity::class.java)
        val ui = a.field<ProgressReviewGridActivityUI>("ui")
        // JLPT N5 is shown first, least strokes first
        assertEquals(8, ui.grid.kanjis.length)
        assertTrue(ui.grid.kanjis.startsWith("一") && ui.grid.kanjis.endsWith("休"))
        idle()
        // on a narrow screen the caption stands under its radio button
        val commonality = views(ui.sorting).filterIsInstance<TextView>().single { it.text == "Commonality" }
        (commonality as? RadioButton ?: (commonality.parent as ViewGroup).getChildAt(0)).performClick()
        assertEquals("日一人大本口木休", ui.grid.kanjis)
        val cell = views(ui.grid).filterIsInstance<TextView>().single { it.text == "日" }
        assertEquals(ProgressReviewGridActivity.SRS_COLOR[2], (cell.background as ColorDrawable).color)
        cell.performClick()
        ui.entry.performClick()
        assertEquals(EdictEntryDetailActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        ui.kanjiLevel.performClick()
        idle()
        val levels = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(levels).clickOnItem(0)
        shadowOf(levels).clickOnItem(1)
        levels.dismiss()
        idle()
        assertEquals("体林", ui.grid.kanjis)
    }

    @Test
    fun theInflectionQuizIsOpenedFromTheVerbsMenu() {
        val taberu = JMDictQuery.forJpTerm("食べる", MatcherEnum.Exact, linkedSetOf(DictionaryID.EDICT_JB)).search(AtomicBoolean())[0].ref
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        EdictEntryDetailActivity.launch(host, taberu)
        val detail = open(host, EdictEntryDetailActivity::class.java)
        shadowOf(detail).clickMenuItem(R.id.action_inflection_quiz)
        val quiz = open(detail, InflectionQuizActivity::class.java)
        fun button(caption: String) = views(quiz.window.decorView).filterIsInstance<Button>().single { it.text == caption }
        val texts = views(quiz.findViewById<android.view.View>(android.R.id.content)!!).filterIsInstance<TextView>().filter { it !is Button }
        val answers = HashMap<String, String>()
        while (button("Show answer").visibility == android.view.View.VISIBLE) {
            button("Show answer").performClick()
            answers[texts[0].text.toString().substringAfter(": ").removeSuffix("?")] = texts[1].text.toString()
            button("No").performClick()
        }
        assertEquals("You scored 0 out of ${answers.size} questions", latestDialogText())
        assertTrue(answers.toString(), answers["te form"] in setOf("たべて", "tabete") && answers["negative"] in setOf("たべない", "tabenai"))
    }
}

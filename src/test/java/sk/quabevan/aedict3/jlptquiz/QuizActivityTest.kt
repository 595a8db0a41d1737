/*
 * Robolectric tests that drive QuizActivity and the screens that launch quizzes. Each quiz test
 * writes a QuizType into the global config, starts QuizActivity from a bare host activity, and
 * builds the started intent into a real activity. The test then clicks the private `ui` views,
 * which it reads through reflection. Config, user data (tags, SRS, notepad) and the paid flag are
 * shared globals, which `quizSetUp` resets before each test and the tests change on purpose. The
 * last tests start quizzes from a notepad category, from a list selection in action mode, and from
 * a verb's detail screen.
 */
package sk.quabevan.aedict3.jlptquiz

import android.app.Activity
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.support.v7.view.ActionMode
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.anjlab.android.iab.v3.BillingProcessor
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import sk.quabevan.aedict.EntryVariable
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.search.JMDictQuery
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.EdictEntryDetailActivity
import sk.quabevan.aedict3.NotepadActivity
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.listitems.EntryRefListActivity
import sk.quabevan.aedict3.util.android.ColorRadioView
import sk.quabevan.aedict3.util.android.InAppPurchases
import sk.quabevan.aedict3.util.android.list.CheckableListView
import sk.quabevan.aedict3.views

/** Taking a quiz in QuizActivity; the quiz of a notepad category or a list selection; the inflection quiz of a verb. */
@RunWith(RobolectricTestRunner::class)
class QuizActivityTest {
    @Before
    fun setUp() = quizSetUp()

    /**
     * The quiz type has to be in the config before `open` builds the activity, because only the
     * launch intent exists until then. The kanji are resolved to kanjidic refs in the order given.
     */
    private fun start(type: QuizType, vararg kanji: String): QuizActivity {
        AedictApp.getConfig().quizType = type
        val host = host()
        QuizActivity.launch(host, kanji.map { kanjiRef(it) })
        return open(host, QuizActivity::class.java)
    }

    /**
     * A plain activity that serves only as a place for the quiz intent to be recorded.
     */
    private fun host() = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * The UI object lives in a private field, so it is read through reflection.
     */
    private val QuizActivity.ui get() = field<QuizActivityUI>("ui")
    /**
     * The yes and no buttons stay hidden until the answer is shown, so an answer always needs the
     * reveal click first.
     */
    private fun QuizActivity.answer(right: Boolean) {
        ui.showAnswer.performClick()
        (if (right) ui.yes else ui.no).performClick()
    }

    @Test
    fun revealAnswerUndoWithBackAndShowTheFailedAnswers() {
        val a = start(QuizType.ShowKanjiOnly, "日", "本", "人")
        // Before the reveal, only the show-answer button can be used.
        assertEquals(View.GONE, a.ui.yes.visibility)
        a.ui.showAnswer.performClick()
        assertEquals(View.VISIBLE, a.ui.yes.visibility)
        assertEquals("[1/3] If you guessed right, press the 'yes' button.", a.ui.help.text.toString())
        a.ui.showDetailed.performClick()
        assertEquals(EdictEntryDetailActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // This `yes` is the answer to question 1 (日), and `answer(true)` then answers question 2
        // (本).
        a.ui.yes.performClick()
        a.answer(true)
        // back hides nothing here, so it steps back to the second question and forgets its answer
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals("[2/3] Touch the bottom button to see the answer", a.ui.help.text.toString())
        // Worked trace: 日 right, then 本 answered again and wrong, then 人 right, giving 2 of 3 with
        // only 本 in the failed list.
        a.answer(false)
        a.answer(true)
        assertEquals("You scored 2 out of 3 questions", latestDialogText())
        // The positive button of the score dialog opens the list of failed entries.
        clickLatestDialogButton()
        val failed = shadowOf(a).nextStartedActivity
        assertEquals(EntryRefListActivity::class.java.name, failed.component!!.className)
        assertEquals(listOf(kanjiRef("本")), failed.getSerializableExtra("list"))
    }

    @Test
    fun guessedReadingsAreMarkedRightOrWrong() {
        val a = start(QuizType.GuessReading, "日")
        // The readings layout holds one EditText for each guess, and only the first two are filled
        // here.
        val fields = views(a.ui.guessReadingsLL).filterIsInstance<EditText>()
        fields[0].setText("nichi")
        fields[1].setText("tsuki")
        a.ui.showAnswer.performClick()
        // After the reveal, exactly one TextView in that layout is visible. It lists the guesses
        // in typed order, each followed by a space.
        val result = views(a.ui.guessReadingsLL).filterIsInstance<TextView>().single { it.visibility == View.VISIBLE }.text as Spanned
        assertEquals("nichi tsuki ", result.toString())
        val colors = result.getSpans(0, result.length, ForegroundColorSpan::class.java).map { it.foregroundColor }
        // Each guess carries one colour span, and the order of the spans follows the order of the
        // guesses. 'nichi' must get the first colour and 'tsuki' the second.
        assertEquals(listOf(0xff99cc00.toInt(), 0xffff4444.toInt()), colors)
    }

    @Test
    fun drawTheKanjiWithTheStrokeOrderAndTheNextStrokeHint() {
        val a = start(QuizType.DrawKanji, "日")
        // The stroke order view is INVISIBLE rather than GONE before the reveal, and the reveal
        // makes it VISIBLE.
        assertEquals(View.VISIBLE, a.ui.strokePainterView.visibility)
        assertEquals(View.INVISIBLE, a.ui.sod.visibility)
        a.ui.showAnswer.performClick()
        assertEquals(View.VISIBLE, a.ui.sod.visibility)

        // drawing over the stroke contours needs the practice screen, which comes with Ultimate
        BillingProcessor.setPaidForTest(InAppPurchases.AEDICT_ULTIMATE, true)
        // With Ultimate paid, the contour variant shows its own view, and the next-stroke button
        // animates one stroke as a hint.
        val b = start(QuizType.DrawKanjiContours, "日")
        assertEquals(View.VISIBLE, b.ui.kanjidrawContours.visibility)
        b.ui.playNextStroke.performClick()
        assertTrue(b.ui.kanjidrawContours.isStrokeAnimationPlaying)
    }

    @Test
    fun theAudioQuizPronouncesTheEntry() {
        // The shadow engine has to report Japanese as available before the activity asks for it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE)
        val a = start(QuizType.PlayTTSOnly, "本")
        assertEquals(View.VISIBLE, a.ui.tts.visibility)
        // The first idle lets the activity create its engine. The test then calls the init
        // listener by hand to report success, and the second idle lets the queued speech run.
        idle()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
        assertEquals("本", shadowOf(tts).lastSpokenText)
    }

    @Test
    fun tagTheEntryAndAbortTheQuiz() {
        BillingProcessor.setPaidForTest(InAppPurchases.AEDICT_ULTIMATE, true)
        val a = start(QuizType.ShowKanjiOnly, "日", "本")
        // Tagging is used with Ultimate paid here. The colour is set on the dialog's single
        // ColorRadioView, and the positive button saves it.
        shadowOf(a).clickMenuItem(R.id.action_tag)
        views(latestDialog().window!!.decorView).filterIsInstance<ColorRadioView>().single().checkedColor = EntryVariable.Context.COLOR_TAG_RED
        clickLatestDialogButton()
        // the tag is saved half a second after the keyboard hides
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(EntryVariable.Context.COLOR_TAG_RED, AedictApp.getUserData().tags[kanjiRef("日")]!!.color)

        // Abort first asks for confirmation, and the activity finishes only after the positive
        // button.
        shadowOf(a).clickMenuItem(R.id.action_abort)
        assertFalse(a.isFinishing)
        clickLatestDialogButton()
        assertTrue(a.isFinishing)
    }

    @Test
    fun answersGoToTheSrsOnlyWithSrsOnAndUltimate() {
        // SRS is on but Ultimate is unpaid, so the right answer leaves 日 in box 0.
        AedictApp.getConfig().isSRS = true
        val srs = AedictApp.getUserData().srs
        start(QuizType.ShowKanjiOnly, "日").answer(true)
        assertEquals(0, srs.getBoxFor(kanjiRef("日")).toInt())

        BillingProcessor.setPaidForTest(InAppPurchases.AEDICT_ULTIMATE, true)
        val paid = start(QuizType.ShowKanjiOnly, "日", "本")
        // Once paid, a right answer on 日 leaves it in box 2 and a wrong answer on 本 leaves it in
        // box 1.
        paid.answer(true)
        paid.answer(false)
        assertEquals(2, srs.getBoxFor(kanjiRef("日")).toInt())
        assertEquals(1, srs.getBoxFor(kanjiRef("本")).toInt())
    }

    @Test
    fun aNotepadCategoryIsQuizzed() {
        // The entries go into the first notepad category. The quiz menu opens a dialog whose
        // positive button starts the quiz, and `kanjiOf` sorts the kanji, so their order is not
        // checked.
        AedictApp.getUserData().notepad.categories[0].addEntries(listOf(kanjiRef("日"), kanjiRef("本")), false)
        val notepad = Robolectric.buildActivity(NotepadActivity::class.java).setup().get()
        shadowOf(notepad).clickMenuItem(R.id.action_quiz)
        clickLatestDialogButton()
        assertEquals("日本", kanjiOf(shadowOf(notepad).nextStartedActivity))
    }

    @Test
    fun entriesSelectedInAListAreQuizzed() {
        val host = host()
        EntryRefListActivity.launch(host, "Incorrectly Answered", arrayListOf(kanjiRef("日"), kanjiRef("本"), kanjiRef("人")))
        val list = open(host, EntryRefListActivity::class.java)
        val listView = views(list.window.decorView).filterIsInstance<ListView>().single()
        // The list is filled by a background loader, so the test idles until all three entries are
        // in the adapter.
        idleUntil { listView.adapter.count == 3 }
        // The long click on row 0 (日) starts the selection, and the click on row 2 adds 人. The
        // quiz then gets exactly those two, sorted to 人日.
        listView.onItemLongClickListener.onItemLongClick(listView, null, 0, 0)
        listView.performItemClick(null, 2, 2)
        val owner = views(list.window.decorView).filterIsInstance<CheckableListView<*, *>>().single()
        // The action mode is held privately by the CheckableListView, so its menu is reached
        // through reflection.
        owner.field<ActionMode>("actionMode").menu.performIdentifierAction(R.id.action_quiz, 0)
        assertEquals("人日", kanjiOf(shadowOf(list).nextStartedActivity))
    }

    @Test
    fun theInflectionQuizIsOpenedFromTheVerbsMenu() {
        // The verb is resolved from EDICT_JB, and the first hit's ref opens its detail screen.
        val taberu = JMDictQuery.forJpTerm("食べる", MatcherEnum.Exact, linkedSetOf(DictionaryID.EDICT_JB)).search(AtomicBoolean())[0].ref
        val host = host()
        EdictEntryDetailActivity.launch(host, taberu)
        val detail = open(host, EdictEntryDetailActivity::class.java)
        shadowOf(detail).clickMenuItem(R.id.action_inflection_quiz)
        val quiz = open(detail, InflectionQuizActivity::class.java)
        val content = views(quiz.findViewById<View>(android.R.id.content)!!)
        val (show, no) = listOf("Show answer", "No").map { c -> content.filterIsInstance<Button>().single { it.text == c } }
        // The comparison needs the class to equal TextView exactly, which leaves out Buttons and
        // other subclasses. The first two such views are the question and the answer.
        val (question, answer) = content.filter { it.javaClass == TextView::class.java }.map { it as TextView }
        val answers = HashMap<String, String>()
        // The loop reveals each answer and records it under the question name, which is the text
        // after ': ' without the '?'. It answers 'no' every time, so the final score is 0 out of
        // the number of questions seen.
        while (show.visibility == View.VISIBLE) {
            show.performClick()
            answers[question.text.toString().substringAfter(": ").removeSuffix("?")] = answer.text.toString()
            no.performClick()
        }
        assertEquals("You scored 0 out of ${answers.size} questions", latestDialogText())
        // The answers are accepted in either kana or romaji.
        assertTrue(answers.toString(), answers["te form"] in setOf("たべて", "tabete") && answers["negative"] in setOf("たべない", "tabenai"))
    }
}

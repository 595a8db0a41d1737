package sk.quabevan.aedict3.jlptquiz

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.anjlab.android.iab.v3.BillingProcessor
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech
import sk.quabevan.aedict.EntryVariable
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.EdictEntryDetailActivity
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.listitems.EntryRefListActivity
import sk.quabevan.aedict3.util.android.ColorRadioView
import sk.quabevan.aedict3.util.android.InAppPurchases

/** Taking a quiz in QuizActivity, started with its question list as the launch screen, the notepad and the lists start it. */
@RunWith(RobolectricTestRunner::class)
class QuizActivityTest {
    @Before
    fun setUp() = quizSetUp()

    private fun start(type: QuizType, vararg kanji: String): QuizActivity {
        AedictApp.getConfig().quizType = type
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        QuizActivity.launch(host, kanji.map { kanjiRef(it) })
        return Robolectric.buildActivity(QuizActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    private val QuizActivity.ui get() = field<QuizActivityUI>("ui")
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun revealAnswerUndoWithBackAndShowTheFailedAnswers() {
        val a = start(QuizType.ShowKanjiOnly, "日", "本", "人")
        assertEquals(View.GONE, a.ui.yes.visibility)
        a.ui.showAnswer.performClick()
        assertEquals(View.VISIBLE, a.ui.yes.visibility)
        assertEquals("[1/3] If you guessed right, press the 'yes' button.", a.ui.help.text.toString())
        a.ui.showDetailed.performClick()
        assertEquals(EdictEntryDetailActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.ui.yes.performClick()
        a.ui.showAnswer.performClick()
        a.ui.yes.performClick()
        // back hides nothing here, so it steps back to the second question and forgets its answer
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals("[2/3] Touch the bottom button to see the answer", a.ui.help.text.toString())
        a.ui.showAnswer.performClick()
        a.ui.no.performClick()
        a.ui.showAnswer.performClick()
        a.ui.yes.performClick()
        assertEquals("You scored 2 out of 3 questions", latestDialogText())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val failed = shadowOf(a).nextStartedActivity
        assertEquals(EntryRefListActivity::class.java.name, failed.component!!.className)
        assertEquals(listOf(kanjiRef("本")), failed.getSerializableExtra("list"))
    }

    @Test
    fun guessedReadingsAreMarkedRightOrWrong() {
        val a = start(QuizType.GuessReading, "日")
        val fields = views(a.ui.guessReadingsLL).filterIsInstance<EditText>()
        fields[0].setText("nichi")
        fields[1].setText("tsuki")
        a.ui.showAnswer.performClick()
        val result = views(a.ui.guessReadingsLL).filterIsInstance<TextView>().single { it.visibility == View.VISIBLE }.text as Spanned
        assertEquals("nichi tsuki ", result.toString())
        val colors = result.getSpans(0, result.length, ForegroundColorSpan::class.java).map { it.foregroundColor }
        assertEquals(listOf(0xff99cc00.toInt(), 0xffff4444.toInt()), colors)
    }

    @Test
    fun drawTheKanjiWithTheStrokeOrderAndTheNextStrokeHint() {
        val a = start(QuizType.DrawKanji, "日")
        assertEquals(View.VISIBLE, a.ui.strokePainterView.visibility)
        assertEquals(View.INVISIBLE, a.ui.sod.visibility)
        a.ui.showAnswer.performClick()
        assertEquals(View.VISIBLE, a.ui.sod.visibility)

        // drawing over the stroke contours needs the practice screen, which comes with Ultimate
        BillingProcessor.setPaidForTest(InAppPurchases.AEDICT_ULTIMATE, true)
        val b = start(QuizType.DrawKanjiContours, "日")
        assertEquals(View.VISIBLE, b.ui.kanjidrawContours.visibility)
        b.ui.playNextStroke.performClick()
        assertTrue(b.ui.kanjidrawContours.isStrokeAnimationPlaying)
    }

    @Test
    fun theAudioQuizPronouncesTheEntry() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE)
        val a = start(QuizType.PlayTTSOnly, "本")
        assertEquals(View.VISIBLE, a.ui.tts.visibility)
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
        shadowOf(a).clickMenuItem(R.id.action_tag)
        val tagDialog = ShadowAlertDialog.getLatestAlertDialog()
        views(tagDialog.window!!.decorView).filterIsInstance<ColorRadioView>().single().checkedColor = EntryVariable.Context.COLOR_TAG_RED
        tagDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(EntryVariable.Context.COLOR_TAG_RED, AedictApp.getUserData().tags[kanjiRef("日")]!!.color)

        shadowOf(a).clickMenuItem(R.id.action_abort)
        assertFalse(a.isFinishing)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun answersGoToTheSrsOnlyWithSrsOnAndUltimate() {
        AedictApp.getConfig().isSRS = true
        val srs = AedictApp.getUserData().srs
        val free = start(QuizType.ShowKanjiOnly, "日")
        free.ui.showAnswer.performClick()
        free.ui.yes.performClick()
        assertEquals(0, srs.getBoxFor(kanjiRef("日")).toInt())

        BillingProcessor.setPaidForTest(InAppPurchases.AEDICT_ULTIMATE, true)
        val paid = start(QuizType.ShowKanjiOnly, "日", "本")
        paid.ui.showAnswer.performClick()
        paid.ui.yes.performClick()
        paid.ui.showAnswer.performClick()
        paid.ui.no.performClick()
        assertEquals(2, srs.getBoxFor(kanjiRef("日")).toInt())
        assertEquals(1, srs.getBoxFor(kanjiRef("本")).toInt())
    }
}

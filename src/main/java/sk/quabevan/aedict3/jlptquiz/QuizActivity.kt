/*
 * Runs a quiz over a list of dictionary entries carried in the launching Intent. launch trims the
 * list to the configured quiz length, and onCreate reads it back and builds a serializable State
 * holding the current question index, whether the answer is revealed, and one bit per correctly
 * answered question. Button clicks call State.answer or reveal the answer, and updateControls then
 * redraws every view from State and the QuizType read from config. updateControls also speaks
 * through TTS, loads stroke data through updateSOD, and shows the score or finishes once the index
 * passes the last question; the back key rewinds State before leaving.
 */
package sk.quabevan.aedict3.jlptquiz

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import org.jetbrains.anko.setContentView
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.Serializable
import java.util.BitSet
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.kanji.getKanjis
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.EdictEntryDetailActivity
import sk.quabevan.aedict3.NavigationDrawerFragment
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.listitems.AbstractDictListItem
import sk.quabevan.aedict3.listitems.EntryRefListActivity
import sk.quabevan.aedict3.util.EntryTagsEditorDialog
import sk.quabevan.aedict3.util.onClickSay
import sk.quabevan.aedict3.util.RomajiKanaFragment
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.Views
import sk.quabevan.aedict3.util.sod.sodCache
import sk.quabevan.aedict3.util.sod.showSOD
import sk.quabevan.aedictkanjidrawpractice.svg.PathDefinition
import sk.quabevan.aedictkanjidrawpractice.util.android.KanjiDrawView

private const val KEY_STATE = "state"

private const val KEY_ENTRYREFLIST = "entryRefList"

/**
 * Read from config on every call, so a type picked in the settings dialog takes effect at the next
 * redraw without restarting the activity.
 */
private fun type(): QuizType {
    return AedictApp.getConfig().quizType
}

/**
 * Picks the text to speak: the examples entry wins, then the kanjidic entry, then the JMDict
 * entry, which must be non-null or !! throws. An entry with no kanji forms falls back to its first
 * reading.
 */
private fun getFirstKanji(ref: EntryRef): String {
    ref.examplesEntry?.also {
        return it.kanji
    }
    ref.kanjidicEntry?.also {
        return it.kanji.kanji()
    }
    ref.jmDictEntry!!.also {
        if (!it.kanji.isEmpty()) {
            return it.kanji[0].kanji
        }
        return it.reading[0].reading
    }
}

/**
 * Implements RomajiListener so RomajiKanaFragment can ask for a redraw.
 */
class QuizActivity : AppCompatActivity(), RomajiKanaFragment.RomajiListener {
    private val ui = QuizActivityUI()

    private lateinit var menu: Menu

    /**
     * Created fresh in onCreate, then replaced in onRestoreInstanceState, which runs after
     * onCreate, so a recreated activity resumes at the saved question.
     */
    private lateinit var state: State
    /**
     * Not saved in the bundle; it is re-read from the Intent extra, which survives recreation.
     */
    private lateinit var questions: List<EntryRef>

    /**
     * Stroke total of the current single kanji from sodCache, or 0 when there is none; it caps the
     * play-next-stroke button.
     */
    private var strokeCount: Int = 0

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        this.state = savedInstanceState.getSerializable(KEY_STATE) as State
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(KEY_STATE, state)
    }

    /**
     * The isFinished guard keeps a late click after the last question from indexing past the list.
     * The pad and reading guesses are cleared after the redraw so the next question starts blank.
     */
    private fun doAnswer(guessedRight: Boolean) {
        if (!state.isFinished()) {
            val ref: EntryRef = questions[state.currentQuestion]
            state.answer(ref, guessedRight)
        }
        updateControls(true)

        clearKanjiPad()
        ui.guessReadingsLL.clear()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        AedictApp.preActivityCreate(this)
        super.onCreate(savedInstanceState)
        ui.setContentView(this)

        val intent: Intent = this.intent
        // The cast is unchecked; a missing extra fails fast with IllegalStateException instead of
        // a later null error.
        questions = (intent.getSerializableExtra(KEY_ENTRYREFLIST)
                ?: throw IllegalStateException("Intent $intent lacks List extra $KEY_ENTRYREFLIST")) as List<EntryRef>
        this.state = State(questions.size)

        RomajiKanaFragment.addToActivity(this)

        ui.yes.setOnClickListener { doAnswer(true) }
        ui.no.setOnClickListener { doAnswer(false) }
        ui.showDetailed.setOnClickListener {
            val ref: EntryRef = questions[state.currentQuestion]
            EdictEntryDetailActivity.launch(this, ref)
        }
        // In types that reveal answers, the first tap only reveals and hides the keyboard, and
        // yes/no then record the result. In practice types without a reveal, the tap counts the
        // question as correct and moves on.
        ui.showAnswer.setOnClickListener {
            if (type().showAnswer) {
                if (!state.showsAnswer) {
                    state.showsAnswer = true
                    ui.guessReadingsLL.showsAnswer = true
                    Views.setSoftKeyboardVisible2(false, ui.guessReadingsLL)
                }
            } else {
                if (!state.isFinished()) {
                    val ref: EntryRef = questions[state.currentQuestion]
                    state.answer(ref, true)
                }
                clearKanjiPad()
            }
            updateControls(true)
        }

        updateControls(true)

        ui.kanjidrawContours.allowDrawStrokes = true
        ui.kanjidrawContours.showKanji = false
        ui.kanjidrawContours.kanjiLineThicknessDP = AedictApp.getConfig().kanjipadLineThicknessDp
        // Animates one more stroke only while fewer are drawn than exist; for example 3 drawn of 5
        // animates stroke index 3, and at 5 of 5 nothing happens.
        ui.playNextStroke.setOnClickListener {
            if (ui.kanjidrawContours.drawnStrokeCount < strokeCount)
                ui.kanjidrawContours.startStrokeAnimation(ui.kanjidrawContours.drawnStrokeCount, KanjiDrawView.Animate.SingleStroke, 0)
        }
        ui.clearKanjipad.setOnClickListener { if (showsKanjiPad()) clearKanjiPad() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Kept for updateAfterQuizTypeChange, which is only reached from a menu item, so the
        // lateinit field is set by then.
        this.menu = menu
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.quiz_settings, menu)
        menuInflater.inflate(R.menu.quiz_activity, menu)

        return true
    }

    /**
     * If the new type has no answer reveal but the answer is showing, goBack hides it so State
     * matches the mode before redrawing.
     */
    private fun updateAfterQuizTypeChange() {
        menu.findItem(R.id.action_undo).isVisible = showsKanjiPad()

        ui.clearKanjipad.visibility = if (showsKanjiPad()) VISIBLE else GONE
        if (!type().showAnswer) {
            if (state.showsAnswer) {
                state.goBack()
            }
        }
        updateControls(true)
    }

    private fun clearKanjiPad() {
        ui.strokePainterView.clear()
        ui.kanjidrawContours.clearDrawnStrokes()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_abort -> {
                val themedContext = this
                // finish runs only from the dialog's positive button.
                DialogUtils(themedContext).showYesNoDialog("Aborting quiz: are you sure?", DialogInterface.OnClickListener { dialogInterface: DialogInterface, i: Int -> finish() })
                true
            }
            R.id.action_quiz_settings -> {
                QuizLaunchActivity.showQuizTypeDialog(this) { updateAfterQuizTypeChange() }
                true
            }
            R.id.action_tag -> {
                // Tags the current entry, which is the last question once the quiz is over.
                EntryTagsEditorDialog.edit(this, null, listOf(getCurrentEntry()), null)
                true
            }
            R.id.action_undo -> {
                if (showsKanjiPad()) {
                    ui.strokePainterView.undoLastStroke()
                    ui.kanjidrawContours.undoLastDrawnStroke()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    /**
     * Clamps to the last question after the quiz ends; with 10 questions and currentQuestion 10 it
     * returns index 9.
     */
    private fun getCurrentEntry(): EntryRef {
        return questions[if (state.isFinished()) state.questionCount - 1 else state.currentQuestion]
    }

    /**
     * tts is true after user actions so a new question or answer is spoken, and false from
     * onResume and romaji updates so nothing is repeated.
     */
    private fun updateControls(tts: Boolean) {
        val finished: Boolean = state.isFinished()
        val type: QuizType = type()

        setTitle(type.caption)

        if (!finished) {
            val readingVis = if (type.readingShown) true else state.showsAnswer
            val senseVis: Int = if (!type.senseShown) {
                if (state.showsAnswer) View.VISIBLE else (View.INVISIBLE)
            } else {
                View.VISIBLE
            }
            val entry: EntryRef = getCurrentEntry()

            // In listening types before the reveal, both list items are hidden so the question is
            // audio only; kanjidicListItem is still returned so the show calls below have a
            // target.
            val item: AbstractDictListItem = if (type.playTTS() && !state.showsAnswer) {
                ui.kanjidicListItem.visibility = View.GONE
                ui.entryrefListItem.visibility = View.GONE
                ui.kanjidicListItem
            } else if (entry.kanjidicEntry != null) {
                ui.kanjidicListItem.visibility = View.VISIBLE
                ui.entryrefListItem.visibility = View.GONE
                updateSOD(entry.kanjidicEntry!!.kanji)
                ui.kanjidicListItem
            } else {
                ui.kanjidicListItem.visibility = View.GONE
                ui.entryrefListItem.visibility = View.VISIBLE
                // Gathers the distinct kanji of all written forms. A stroke diagram is shown only
                // when exactly one remains; forms holding two different kanji give null and no
                // diagram.
                val kanji: List<Kanji> = entry.jmDictEntry
                        ?.let { jmDictEntry ->
                            jmDictEntry.kanjis.flatMap { it.getKanjis() }.distinct()
                        } ?: emptyList()

                val singleKanji: Kanji? = if (kanji.size == 1) kanji[0] else null
                updateSOD(singleKanji)
                ui.entryrefListItem
            }

            val kanjiVisible = if (type.kanjiShown) true else state.showsAnswer
            val kanjidrawShown = visibility(type.kanjiPad, readingVis) == View.VISIBLE

            item.showAccent = true
            item.show(entry, null, false, kanjiVisible, kanjidrawShown)
            item.setSenseVisiblity(senseVis)
            item.tagText.visibility = View.GONE

            // showsKanjiPad is always true here, so the prompt is visible until the answer is
            // revealed and then becomes INVISIBLE, keeping its space.
            ui.kanjidrawText.visibility = visibility(showsKanjiPad(), if (showsKanjiPad()) !state.showsAnswer else true)
            ui.kanjidrawText.setText(if (type.kanjiPad) "Please try drawing the kanji:" else "Please use the space below for practise, for example try to draw the kanji:")


            val showsKanjiPadContours = showsKanjiPadContours()
            ui.strokePainterView.visibility = if (showsKanjiPad() && !showsKanjiPadContours) VISIBLE else GONE
            ui.kanjidrawContours.visibility = if (showsKanjiPad() && showsKanjiPadContours) VISIBLE else GONE
            ui.guessReadingsLL.visibility = if (type.guessReading) VISIBLE else GONE

            ui.guessReadingsLL.showsAnswer = state.showsAnswer
            ui.guessReadingsLL.entry = questions[state.currentQuestion]

            // No background without contours; always on for DrawKanjiPracticeContours; in other
            // contour types it appears only after the reveal, so it acts as the answer.
            ui.kanjidrawContours.showStrokeBackground = if (!showsKanjiPadContours) false else if (type == QuizType.DrawKanjiPracticeContours) true else state.showsAnswer

            val pronounciation: String = getFirstKanji(entry)

            ui.tts.onClickSay(pronounciation)
            ui.tts.visibility = if (type.playTTS()) VISIBLE else GONE

            // Before the reveal the question is spoken automatically only if the config allows it;
            // otherwise the tts button plays it on demand.
            if (tts && type.playTTS()) {
                if (!state.showsAnswer) {
                    if (AedictApp.getConfig().isAudioQuizAutomatic) {
                        log.info("Speaking: $pronounciation")
                        AedictApp.tts().say(this, pronounciation)
                    }
                }
            }
            // On reveal the answer is spoken again if the config asks for it.
            if (tts) {
                if (state.showsAnswer && AedictApp.getConfig().isQuizSpeakAnswer) {
                    log.info("Speaking: $pronounciation")
                    AedictApp.tts().say(this, pronounciation)
                }
            }
        }

        // Yes, no and details only make sense while an answer is showing on an unfinished quiz.
        val buttonVisibility = if (!finished && state.showsAnswer) VISIBLE else GONE
        ui.no.visibility = buttonVisibility
        ui.yes.visibility = buttonVisibility
        ui.showDetailed.visibility = buttonVisibility

        // Hidden as well when sodCache had no strokes for this question, since there is nothing to
        // animate.
        ui.playNextStroke.visibility = if (finished || state.showsAnswer || !showsKanjiPadContours() || ui.kanjidrawContours.strokes == null) GONE else VISIBLE
        ui.showAnswer.visibility = if (finished || state.showsAnswer) GONE else VISIBLE

        updateHelp()

        // Answer-revealing types end with a score such as 7 out of 10 and a link to the failed
        // entries; practice types simply close.
        if (finished) {
            if (type.showAnswer) {
                DialogUtils(this).showOneButtonDialog("Results", "You scored ${state.correctQuestions} out of ${questions.size} questions", "Show failed answers", DialogInterface.OnClickListener { _, _ -> showFailedAnswers() })
            } else {
                finish()
            }
        }
    }

    private fun showFailedAnswers() {
        val incorrectAnswers = state.getIncorrectAnswers(questions)
        EntryRefListActivity.launch(this, "Incorrectly Answered", incorrectAnswers)
    }

    /**
     * Contours need the separate kanji draw practice app installed. With it, contours are used for
     * contour types and for types without a kanji pad, where the pad is only practice space.
     */
    private fun showsKanjiPadContours(): Boolean {
        if (!showsKanjiPad()) {
            return false
        }
        if (!Views.isInstalledKanjiDrawPractice(this)) {
            return false
        }

        return type().isKanjiDrawContours || !type().kanjiPad
    }

    private fun updateSOD(kanji: Kanji?) {
        // Null kanji never shows a diagram; otherwise the type decides based on whether the answer
        // is revealed.
        val showSOD: Boolean = if (kanji == null) false else type().sodVisible(state.showsAnswer)
        ui.sod.showSOD(kanji, ui.sodNotAvailable, AedictApp.getConfig().isLightTheme)
        if (!showSOD) {
            ui.sodNotAvailable.visibility = GONE
        }

        // Opens draw practice only for a single-character kanji and only when that app is
        // installed.
        ui.sod.setOnClickListener {
            if (kanji != null && kanji.isChar && Views.isInstalledKanjiDrawPractice(this))
                Views.showKanjiDrawPractice(this, kanji.toCharacter())
        }

        ui.sod.visibility = if (kanji == null || !type().kanjiPad) GONE else type().sodVisibility(state.showsAnswer)

        // Updates strokeCount together with the contour strokes so the play-next-stroke limit
        // always matches the strokes being drawn.
        val strokes: List<PathDefinition>? = kanji?.let { sodCache[it] }
        strokeCount = strokes?.size ?: 0
        ui.kanjidrawContours.strokes = strokes
    }

    private fun updateHelp() {
        // Shows a 1-based counter, so currentQuestion 2 of 10 gives "[3/10] ". It is omitted once
        // the quiz is over.
        val numberToShow = (if (state.currentQuestion < questions.size) "[" + (state.currentQuestion + 1) + '/'.toString() + questions.size + "] " else "")
        val text = when {
            !type().showAnswer -> numberToShow + "Touch the bottom button to " + if (state.currentQuestion < questions.size - 1) "practise next kanji" else "finish the practice"
            state.currentQuestion < questions.size -> numberToShow + if (state.showsAnswer) "If you guessed right, press the 'yes' button." else "Touch the bottom button to see the answer"
            else -> numberToShow + "Press 'back' to leave the quiz"
        }
        ui.help.text = text
    }

    override fun updateRomajiStatus() {
        // Redraws without speaking so typing romaji does not replay audio.
        updateControls(false)
    }

    override fun onResume() {
        super.onResume()

        updateControls(false)
        // Swipe-to-open is disabled while the kanji pad is shown unless the config allows it, so
        // swipes draw strokes instead of opening the drawer.
        NavigationDrawerFragment.get(this).setGestureOpenEnabled(!showsKanjiPad() || AedictApp.getConfig().isEnableNavMenuWithKanjipad)
        ui.kanjidrawContours.isProperDrawCheck = AedictApp.getConfig().isProperDrawCheck
        ui.kanjidrawContours.isInverseColors = !AedictApp.getConfig().isLightTheme
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Before the quiz ends, back first rewinds State and only closes on the first question
        // with the answer hidden; key repeats are ignored so holding back rewinds one step. After
        // the quiz ends, default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && !state.isFinished()) {
            if (event.repeatCount != 0) {
                return false
            }
            if (state.goBack()) {
                updateControls(true)
                return false
            }
            finish()
            return false
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Serializable so it can be stored in the instance state bundle; bit i of the BitSet is set
     * when question i was answered correctly.
     */
    private class State(val questionCount: Int) : Serializable {
        var currentQuestion: Int = 0
        private val correctlyAnsweredQuestions: BitSet = BitSet()

        var showsAnswer = false

        val correctQuestions: Int
            get() = this.correctlyAnsweredQuestions.cardinality()

        /**
         * SRS is updated only when SRS is enabled in config and the app reports the ultimate
         * edition. The answer is then hidden and the index advances, so the next question starts
         * unrevealed.
         */
        fun answer(entry: EntryRef, isAnsweredRight: Boolean) {
            if (AedictApp.getConfig().isSRS && AedictApp.isAedictUltimate()) {
                AedictApp.getUserData().srs.guess(entry, isAnsweredRight)
            }
            correctlyAnsweredQuestions.set(currentQuestion, isAnsweredRight)
            showsAnswer = false
            currentQuestion++

            log()
        }

        fun isFirstQuestion(): Boolean {
            return currentQuestion == 0
        }

        /**
         * The first step hides a revealed answer. The next step returns to the previous question
         * and clears its bit, so a redone question is scored again. Returns false only on the
         * first question with the answer hidden.
         */
        fun goBack(): Boolean {
            if (showsAnswer) {
                showsAnswer = false
            } else {
                if (isFirstQuestion()) {
                    return false
                }
                currentQuestion--
                correctlyAnsweredQuestions.clear(currentQuestion)
            }

            log()
            return true
        }

        private fun log() {
            log.debug("Quiz: ${currentQuestion + 1}/$questionCount, score=$correctQuestions")
        }

        /**
         * Uses >= so an index equal to the count, reached after the last answer, means done.
         */
        fun isFinished() = currentQuestion >= questionCount

        /**
         * Returns questions whose bit is unset, keeping their original order.
         */
        fun getIncorrectAnswers(questions: List<EntryRef>): List<EntryRef> {
            return questions.filterIndexed { index, _ -> !correctlyAnsweredQuestions[index] }
        }

        companion object {
            private val log: Logger = LoggerFactory.getLogger(State::class.java)

            private const val serialVersionUID = 1L
        }
    }

    /**
     * Constant true, so every kanji pad check takes the pad branch.
     */
    private fun showsKanjiPad() = true

    companion object {
        private val log = LoggerFactory.getLogger(QuizActivity::class.java)

        /**
         * VISIBLE whenever readingVis is true; otherwise INVISIBLE keeps layout space when the
         * kanji pad is in use, and GONE collapses it.
         */
        private fun visibility(kanjidraw: Boolean, readingVis: Boolean): Int {
            return if (readingVis)
                View.VISIBLE
            else
                if (kanjidraw) View.INVISIBLE else View.GONE
        }

        @JvmStatic
        fun launch(a: Activity, questions: List<EntryRef>) {
            // Rejects an empty list up front, because the quiz indexes questions[0] immediately.
            if (questions.isEmpty()) {
                throw IllegalArgumentException("No questions")
            }
            val length: Int = AedictApp.getConfig().quizLength
            // Takes the first quizLength entries, so 50 entries with a length of 20 give the first
            // 20. They are copied into an ArrayList, which is Serializable, so the list can be
            // passed as an extra.
            val quizQuestions = ArrayList(questions.subList(0, length.coerceAtMost(questions.size)))
            val intent = Intent(a, QuizActivity::class.java)
            intent.putExtra(KEY_ENTRYREFLIST, quizQuestions)
            a.startActivity(intent)
        }
    }
}

/*
 * Runs a flash-card drill over one word's inflections. launch() puts the entry in the intent.
 * onCreate turns its inflectable base into shuffled (form name, inflected word) questions, builds
 * the layout in code and calls update(). update() is the single place that redraws the text and
 * button visibility from current, correct and showsAnswer. The button handlers only change that
 * state and call update() again.
 */
package sk.quabevan.aedict3.jlptquiz

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.inflection.InflectableBase
import sk.quabevan.aedict.inflection.getInflectableBase
import sk.quabevan.aedict.kanji.RomanizationEnum
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.util.android.DialogUtils

/**
 * launch() and onCreate share this key, so both must use it.
 */
private const val KEY_ENTRY = "entry"

/**
 * The forms of [base] as (form name, inflected word) pairs, in the chart's order. The inflection
 * rules give Nihon-shiki romaji; it is shown in the user's romanization.
 */
internal fun inflectionQuestions(base: InflectableBase): List<Pair<String, String>> {
    // For verbs, only the form inflections are asked, not the stems.
    val forms = if (base.isVerb) base.getVerbFormInflections(true) else base.getAdjectiveInflections(true)
    val r = AedictApp.getConfig().displayRomanization
    // The form's enum name becomes the question label, so a constant named ONE_TWO reads "one
    // two".
    return forms.map { (form, romaji) ->
        form.name.lowercase().replace('_', ' ') to r.toRomaji(RomanizationEnum.NihonShiki.r.toHiragana(romaji))
    }
}

/**
 * Quizzes the inflected forms of one verb or adjective: each question names a form, the user
 * reveals the answer and tells whether the guess was right; the score shows at the end.
 */
class InflectionQuizActivity : AppCompatActivity() {
    private lateinit var questions: List<Pair<String, String>>
    private var current = 0
    private var correct = 0
    private var showsAnswer = false

    private lateinit var question: TextView
    private lateinit var answer: TextView
    private lateinit var showAnswer: Button
    private lateinit var yes: Button
    private lateinit var no: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        AedictApp.preActivityCreate(this)
        super.onCreate(savedInstanceState)
        // A missing or different extra makes this cast throw, so the activity has to be started
        // through launch().
        val entry = intent.getSerializableExtra(KEY_ENTRY) as JMDictEntry
        val base = entry.getInflectableBase() ?: throw IllegalArgumentException("$entry is neither a verb nor an adjective")
        // The order is shuffled again on each onCreate.
        questions = inflectionQuestions(base).shuffled()
        title = base.getBase(false)

        verticalLayout {
            padding = dip(8)
            question = textView { textSize = 20f }.lparams(width = matchParent)
            answer = textView { textSize = 24f }.lparams(width = matchParent)
            showAnswer = button { text = "Show answer" }.lparams(width = matchParent)
            yes = button { text = "Yes, I guessed right" }.lparams(width = matchParent)
            no = button { text = "No" }.lparams(width = matchParent)
        }
        showAnswer.setOnClickListener { showsAnswer = true; update() }
        yes.setOnClickListener { answer(true) }
        no.setOnClickListener { answer(false) }
        update()
    }

    private fun answer(right: Boolean) {
        if (right) correct++
        current++
        showsAnswer = false
        update()
    }

    private fun update() {
        // With no questions this is true on the first update, so the results dialog shows "0 out
        // of 0" at once.
        val finished = current >= questions.size
        if (!finished) {
            val (form, inflected) = questions[current]
            // For example, the first of 12 questions reads "[1/12] <title>: <form>?".
            question.text = "[${current + 1}/${questions.size}] ${title}: $form?"
            answer.text = if (showsAnswer) inflected else ""
        }
        // Before the answer is revealed only Show answer is visible; after it, only yes and no;
        // once finished, none of them.
        showAnswer.visibility = if (finished || showsAnswer) View.GONE else View.VISIBLE
        yes.visibility = if (!finished && showsAnswer) View.VISIBLE else View.GONE
        no.visibility = yes.visibility
        if (finished) {
            // Pressing OK closes the activity.
            DialogUtils(this).showOneButtonDialog("Results", "You scored $correct out of ${questions.size} questions", "OK", DialogInterface.OnClickListener { _, _ -> finish() })
        }
    }

    companion object {
        @JvmStatic
        fun launch(activity: Activity, entry: JMDictEntry) {
            val intent = Intent(activity, InflectionQuizActivity::class.java)
            intent.putExtra(KEY_ENTRY, entry)
            activity.startActivity(intent)
        }
    }
}

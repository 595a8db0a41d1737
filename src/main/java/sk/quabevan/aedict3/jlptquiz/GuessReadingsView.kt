/*
 * Lets the user type guessed readings for a dictionary entry, then shows those guesses colored by
 * whether they match the entry's readings. Setting entry or showsAnswer reruns updateVisibility,
 * which swaps the input fields for the result text. Setting entry always reruns updateResult, and
 * setting showsAnswer reruns it only when the value is true; updateResult splits each field into
 * words and rebuilds the colored result. For kanjidic entries a second field takes kunyomi,
 * checked separately from onyomi; other entries use one field for all readings.
 */
package sk.quabevan.aedict3.jlptquiz

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko._LinearLayout
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.kanji.isKana
import sk.quabevan.aedict.kanji.kanjidicReadingRemoveSplits
import sk.quabevan.aedict.util.filterNotBlank
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.ClearableEditText
import sk.quabevan.aedict3.util.android.JpTextView
import sk.quabevan.aedict3.util.android.SpanStringBuilder
import sk.quabevan.aedict3.clearableEditText
import sk.quabevan.aedict3.util.android.jpTextView
import sk.quabevan.aedictkanjidrawpractice.util.android.TextStyle
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.contextThemeWrapper
import sk.quabevan.aedictkanjidrawpractice.util.android.textStyle

/**
 * If showsAnswer is true, string builder displaying the result is shown. If false, EditText are shown where user can enter their answer.
 * If entry is kanjidic entry, the answer provider allows to enter onyomi/kunyomi separately, else enter all readings together
 */
class GuessReadingsView(context: Context) : _LinearLayout(context) {

    /**
     * Switching to true recomputes the result from the current field text. Switching to false only
     * changes visibility and leaves the old result text in place.
     */
    var showsAnswer: Boolean = false
        set(value) {
            field = value
            updateVisibility()
            if (value) {
                updateResult()
            }
        }

    /**
     * A null entry leaves the builder empty, so the result reads "No readings entered".
     */
    var entry: EntryRef? = null
        set(value) {
            field = value
            updateVisibility()
            updateResult()
        }

    private val guessReadings: ClearableEditText
    private val guessReadingsKun: ClearableEditText
    private val guessReadingsResult: JpTextView

    init {
        this.orientation = LinearLayout.HORIZONTAL
        this.setLayoutParams(LinearLayout.LayoutParams(matchParent, wrapContent))
        this.padding = dip(8)
        this.backgroundDrawable = attrDrawable(R.attr.bg_rounded_alpha)

        guessReadings = clearableEditText {
            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent, 1f)
            singleLine = true
        }

        guessReadingsKun = clearableEditText {
            layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent, 1f)
            singleLine = true
        }

        guessReadingsResult = jpTextView {
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
            textSize = 18f
            textStyle = setOf(TextStyle.Bold)
        }

        // entry is still null here, so the kunyomi field starts hidden and the first field gets
        // the non-kanjidic hint.
        updateVisibility()
    }

    private fun updateVisibility() {
        guessReadings.visibility = if (!showsAnswer) View.VISIBLE else View.GONE
        guessReadingsKun.visibility = if (!showsAnswer && isKanjidic()) View.VISIBLE else View.GONE
        guessReadingsResult.visibility = if (showsAnswer) View.VISIBLE else View.GONE

        if (isKanjidic()) {
            guessReadings.hint = "Guess onyomi"
            guessReadingsKun.hint = "Guess kunyomi"
        } else {
            // guessReadingsKun keeps whatever hint it had, since it is hidden for non-kanjidic
            // entries.
            guessReadings.hint = "Optional: guess all readings"
        }
    }

    private fun isKanjidic(): Boolean {
        val entry = entry
        return entry?.kanjidicEntry != null
    }


    private fun match(sb: SpanStringBuilder, text: EditText, matcher: (userText: String, userRomanization: IRomanization) -> Boolean) {
        // Splits on runs of commas and whitespace, so "ka, kou  ko" gives ka, kou and ko. Blank
        // pieces, such as one produced by a leading separator, are dropped.
        val ent = text.text.toString().split("[\\,\\s]+".toRegex()).map { it.trim() }.filterNotBlank()
        for (r in ent) {
            // anything but pure kana is treated as romaji typed in the input romanization
            sb.append(r, sb.newForegroundColor(if (
                    matcher(
                            r,
                            if (r.any { !it.isKana() }) AedictApp.getConfig().inputRomanization.r else IRomanization.IDENTITY))
            0xff99cc00.toInt() else 0xffff4444.toInt()))
            // Every word is followed by a space, so a non-empty result ends with a trailing space.
            sb.append(' ')
        }
    }

    private fun updateResult() {
        val sb = SpanStringBuilder(this.contextThemeWrapper)
        entry?.let { entry ->
            val kanjidicEntry = entry.kanjidicEntry
            if (kanjidicEntry != null) {
                // Each onyomi is converted with the same romanization chosen for the guess and
                // passed through kanjidicReadingRemoveSplits. A guess is colored as matching only
                // if it equals one of these strings exactly.
                match(sb, guessReadings, { r, roman -> kanjidicEntry.onyomi.map { roman.toRomaji(it).kanjidicReadingRemoveSplits() }.contains(r) })
                match(sb, guessReadingsKun, { r, roman -> kanjidicEntry.kunyomi.map { roman.toRomaji(it).kanjidicReadingRemoveSplits() }.contains(r) })
            } else {
                match(sb, guessReadings, { r, roman -> entry.readings.map { roman.toRomaji(it).kanjidicReadingRemoveSplits() }.contains(r) })
            }
        }

        // sb stays blank when no entry is set or when every field is empty.
        guessReadingsResult.text = if (sb.isBlank()) "No readings entered" else sb
    }

    /**
     * updateResult runs whatever showsAnswer is, so a visible result switches to "No readings
     * entered".
     */
    fun clear() {
        guessReadings.setText("")
        guessReadingsKun.setText("")
        updateResult()
    }

}

/*
 * Renders one example sentence as a checkable vertical row with five children: furigana, kanji,
 * romaji, translation and an origin tag. print picks the furigana view when the entry has furigana
 * and both furigana settings are on. Otherwise it shows the kanji line with the queried kanji runs
 * colored, plus an optional romaji line. It then fills the translations and, if allowed, the
 * origin tag. Configuration and the romanization are read on every print call, so setting changes
 * take effect the next time a row is bound.
 */
package sk.quabevan.aedict3.dict

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.kanji.isKanji
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.listitems.processJP
import sk.quabevan.aedict3.util.android.CheckableLinearLayout
import sk.quabevan.aedict3.util.android.JpTextView
import sk.quabevan.aedict3.util.android.MyFuriganaView2
import sk.quabevan.aedict3.util.android.SpanStringBuilder
import sk.quabevan.aedictkanjidrawpractice.util.android.TextStyle
import sk.quabevan.aedictkanjidrawpractice.util.android.activity
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor
import sk.quabevan.aedictkanjidrawpractice.util.android.textStyle

class TatoebaEntryListItem(ctx: Context) : CheckableLinearLayout(ctx) {
    /**
     * Exactly one of textFurigana or the kanji and romaji pair is visible after print, depending
     * on the furigana branch taken.
     */
    private val textFurigana: MyFuriganaView2
    private val kanji: JpTextView
    private val romaji: JpTextView
    private val sense: TextView
    private val tagText: TextView


    init {
        orientation = LinearLayout.VERTICAL


        // The row fills the list width and grows to fit its content.
        layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
        setPadding(dip(6), dip(2), dip(6), dip(6))

        textFurigana = ankoView({ MyFuriganaView2(it) }, 0) {
        }.lparams(matchParent, wrapContent)

        kanji = ankoView({ JpTextView(it) }, 0) {
            textColor = attrColor(R.attr.text_color_primary);
            textSize = 20f
        }.lparams(matchParent, wrapContent)

        romaji = ankoView({ JpTextView(it) }, 0) {
        }.lparams(matchParent, wrapContent)

        sense = textView().lparams(matchParent, wrapContent)

        // The origin tag stays on one italic line and is cut with an ellipsis at the end when too
        // long.
        tagText = textView {
            textSize = 12f
            textStyle = setOf(TextStyle.Italic)
            singleLine = true
            ellipsize = TextUtils.TruncateAt.END
        }.lparams(matchParent, wrapContent) {
            setMargins(dip(6), 0, dip(6), 0)
        }

    }

    fun print(ref: EntryRef, highlight: Set<String>?) {
        val entry = ref.examplesEntry!!
        // Each highlight term is trimmed to its kanji span. For example, "食べる" becomes "食", so
        // okurigana differences in the sentence still match. A null highlight gives no terms and
        // no coloring.
        val query = highlight?.map { getKanjis(it) } ?: emptyList()
        // Furigana is used only when the entry has it and both the furigana and example-reading
        // settings are on.
        if (entry.hasFurigana && AedictApp.getConfig().isShowFurigana && AedictApp.getConfig().isShowExampleSentenceReading) {
            textFurigana.visibility = View.VISIBLE
            kanji.visibility = View.GONE
            romaji.visibility = View.GONE

            // The furigana form goes through the current romanization and processJP before
            // display.
            textFurigana.text = processJP(r.toRomaji(entry.getFuriganaViewForm()))
        } else {
            textFurigana.visibility = View.GONE
            kanji.visibility = View.VISIBLE

            // The builder needs the activity as a ContextThemeWrapper so the highlight color can
            // be resolved from a theme attribute.
            val string = SpanStringBuilder(activity as ContextThemeWrapper)
            val processedKanji = SpannableString(processJP(entry.kanji))
            // highlight every occurrence of each queried kanji run
            query.forEach { q ->
                var start = if (q.isEmpty()) -1 else entry.kanji.indexOf(q)
                while (start >= 0) {
                    // An exclusive-exclusive span covers exactly the matched characters and does
                    // not spread to text inserted at its edges.
                    processedKanji.setSpan(string.newForegroundStyle(R.attr.text_color_kanji_highlight), start,
                            start + q.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                    // Searching from start + 1 also finds overlapping matches; an empty query
                    // term is skipped above, since indexOf would keep returning the end position.
                    start = entry.kanji.indexOf(q, start + 1)
                }
            }
            string.append(processedKanji)
            kanji.text = string
            // In this branch, the romaji line follows only the example-reading setting,
            // independent of the furigana setting.
            romaji.visibility = if (AedictApp.getConfig().isShowExampleSentenceReading) {
                View.VISIBLE
            } else {
                View.GONE
            }
            romaji.text = processJP(r.toRomaji(entry.reading))
        }
        // Translations in the configured samples language are preferred and joined with "; ".
        sense.text = entry.sentences.getAndPreferLang(AedictApp.getConfig().samplesDictLang).joinToString("; ")
        val origin = ref.origin
        // The origin tag appears only for a non-null, non-blank origin when the entry-origin
        // setting is on.
        val showOrigin = origin != null && !origin.isBlank() && AedictApp.getConfig().isShowEntryOrigin;
        tagText.visibility = when (showOrigin) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        // The text is set only when shown, so a hidden tag can keep a previous row's origin while
        // it is GONE.
        if (showOrigin) {
            tagText.text = origin
        }
    }

    /**
     * Strips leading and trailing non-kanji characters; returns the input unchanged if it contains no kanji.
     */
    private fun getKanjis(jp: String): String {
        // Example: "お茶を" stops with start 1 and end 1 and returns "茶". "です" runs start to 2 and
        // end to -1, so start is past end and the input comes back unchanged.
        var start = 0
        while (start < jp.length) {
            val ch = jp[start]
            if (ch.isKanji()) {
                break
            }
            start += 1
        }
        var end = jp.length - 1
        while (end >= 0) {
            val ch = jp[end]
            if (ch.isKanji()) {
                break
            }
            end -= 1
        }

        return if (start <= end) {
            jp.substring(start, end + 1)
        } else {
            jp
        }
    }

    /**
     * Read from the configuration on each access, so a changed romanization applies to the next
     * print.
     */
    private val r: IRomanization
        get() = AedictApp.getConfig().displayRomanization

}

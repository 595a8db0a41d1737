/*
 * Builds styled text from an entry's kanji and reading data and shows it in an info dialog. For
 * each kanji and then each reading, show() appends a bold heading, occurrence ratings, inf text
 * and pri output. Readings get ratings only when there are no kanji. The explainOccurence flag
 * makes the explanatory note appear once, before the first rating block.
 */
package sk.quabevan.aedict3.dict

import android.support.v4.app.FragmentActivity

import java.util.EnumSet

import sk.quabevan.aedict.dict.DictCode
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.SpanStringBuilder

/** Shows entry info (kanji usual-ness, occurence indices, hard-to-read kanji etc)
 * */
class EntryInfoDialog(private val activity: FragmentActivity, private val kanjiDatas: List<JMDictEntry.KanjiData>, private val readingDatas: List<JMDictEntry.ReadingData>) {
    private var explainOccurence = false

    /** Shows the dialog */
    fun show() {
        // Reset on each call so every opening of the dialog shows the note; with no kanji and no
        // readings, the note is never printed.
        explainOccurence = true
        val builder = SpanStringBuilder(activity)
        for (data in kanjiDatas) {
            builder.append(data.kanji, builder.bold(), builder.newRelSize(1.1f)).append("\n")
            appendOccurences(builder, data.kamermansOccurence, data.matsushitaOccurence)
            appendInf(builder, data.inf, data.common)
            pri(builder, data)
            builder.append('\n')
        }
        for (data in readingDatas) {
            builder.append(data.reading, builder.bold(), builder.newRelSize(1.1f)).append("\n")
            // add occurences for readings only when no kanjis are displayed, i.e. kana-only words
            if (kanjiDatas.isEmpty()) appendOccurences(builder, data.kamermansOccurence, data.matsushitaOccurence)
            appendInf(builder, data.inf, data.common)
            pri(builder, data)
            builder.append('\n')
        }

        DialogUtils(activity).showInfoDialog(null, builder)
    }

    private fun appendInf(builder: SpanStringBuilder, inf: EnumSet<DictCode>, common: Boolean) {
        val infString = JMDictEntryView.infToString(inf, common)
        if (infString.isNotEmpty()) builder.append(infString, builder.newRelSize(0.85f)).append('\n')
    }

    private fun appendOccurences(builder: SpanStringBuilder, kamermansOccurence: Int?, matsushitaOccurence: Int?) {
        if (explainOccurence) {
            builder.append("Occurency index. More stars means more common word. " +
                    "Smit index originates from Jan Smit index (c) 2008; " +
                    "Matsushita index created from a Balanced Corpus of Contemporary Written Japanese 2009 " +
                    "monitor version (NINJAL, 2009), more info at https://issues.example/883.\n",
                    builder.newRelSize(0.6f))
            // Cleared after the first block so later kanji or readings skip the note.
            explainOccurence = false
        }

        builder.append("Smit: ")
        // A null index prints "- (?)"; otherwise it prints one '*' plus the rating, followed by
        // the raw value over its fixed maximum.
        builder.append(if (kamermansOccurence == null) "- (?)" else "*" + getCommonalityRating(kamermansOccurence, 4100), builder.bold())
        if (kamermansOccurence != null) builder.append(" ($kamermansOccurence/4100)")
        builder.append('\n')

        builder.append("Matsushita: ")
        builder.append(if (matsushitaOccurence == null) "- (?)" else "*" + getCommonalityRating(matsushitaOccurence, 21000), builder.bold())
        if (matsushitaOccurence != null) builder.append(" ($matsushitaOccurence/21000)")
        builder.append('\n')
    }

    private fun getCommonalityRating(commonality: Int, max: Int): String {
        val sb = StringBuilder(6)
        // Lower values earn more stars. With max 4100, commonality 0 gives 0*6/4100=0, so stars is
        // 5 and the loop adds six '*'. 2050 gives 3, so stars is 2 and three are added. 4100 or
        // more is capped at 6, giving stars -1, an empty range and an empty string.
        val stars = 6 - Math.min(commonality * 6 / max, 6) - 1
        (0..stars).forEach { sb.append('*') }
        return sb.toString()
    }
}

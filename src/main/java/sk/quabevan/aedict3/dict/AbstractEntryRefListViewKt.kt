/*
 * Appends readable descriptions of deinflection steps to an Appendable, verb steps first and then
 * any adjective step. The word forms are styled with the primary text color when the target is a
 * SpanStringBuilder.
 */
@file:JvmName("AbstractEntryRefListViewKt")

package sk.quabevan.aedict3.dict

import sk.quabevan.aedict.inflection.Deinflections
import sk.quabevan.aedict.inflection.VerbDeinflections
import sk.quabevan.aedict.kanji.RomanizationEnum
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.SpanStringBuilder

fun Deinflections.formatTo(b: Appendable) {
    verb.allDeinflections.formatTo(b)
    // listOfNotNull turns a missing adjective deinflection into an empty list, so nothing is
    // appended for it.
    listOfNotNull(adj).formatTo(b)
}

fun Iterable<VerbDeinflections.Deinflection>.formatTo(b: Appendable) {
    // appends the text, highlighted with the primary text color where spans are supported
    fun ww(b: Appendable, what: String) {
        if (b is SpanStringBuilder) {
            b.append(what, b.newForegroundStyle(R.attr.text_color_primary))
        } else {
            b.append(what)
        }
    }

    val r = AedictApp.getConfig().displayRomanization
    for (undo in this) {
        // The inflected form is stored in Nihon-shiki romaji; converting it to hiragana first lets
        // the configured romanization render it again.
        val inflected = RomanizationEnum.NihonShiki.r.toHiragana(undo.inflected)
        // Every step, the first included, is prefixed by "; ", so the output starts with that
        // separator.
        b.append("; ")
        ww(b, r.toRomaji(inflected))
        b.append(" -> ")
        // Several deinflected keys are joined with ", " before the same hiragana-then-romaji
        // conversion.
        ww(b, r.toRomaji(RomanizationEnum.NihonShiki.r.toHiragana(undo.deinflected.keys.joinToString())))
        undo.inflectedForm?.let {
            b.append(" (")
            // Enum names are shown lowercased with underscores turned into spaces, so A_B becomes
            // "a b".
            b.append(it.name.lowercase().replace('_', ' '))
            b.append(')')
        }
    }
}

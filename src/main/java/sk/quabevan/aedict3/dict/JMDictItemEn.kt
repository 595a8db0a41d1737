/*
 * Shows one sense of a dictionary entry as a rounded vertical card with four stacked views: the
 * main gloss line, badges built from the sense's codes, a line for loanword origin, dialect and
 * fields, and a related-references line. The init block builds the views once, and show fills them
 * from a JMDictEntry.Sense. The gloss text is reused by a context menu that copies it or runs a
 * quick search. Tapping the related line turns each cross-reference into an exact term query,
 * unions them and opens ResultActivity.
 */
package sk.quabevan.aedict3.dict

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.LinearLayout

import java.util.EnumSet

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dip
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

import sk.quabevan.aedict.dict.DictCode
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.kanji.containsKanaOrKanji
import sk.quabevan.aedict.kanji.containsKanji
import sk.quabevan.aedict.search.JMDictQuery
import sk.quabevan.aedict.search.unionQuery
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.search.ResultActivity
import sk.quabevan.aedict3.util.android.Badges
import sk.quabevan.aedict3.util.android.JpLocaleTextView
import sk.quabevan.aedict3.util.android.SpanStringBuilder
import sk.quabevan.aedict3.util.android.badges
import sk.quabevan.aedict3.util.android.copyToClipboard
import sk.quabevan.aedict3.util.android.jpLocaleTextView
import sk.quabevan.aedict3.util.android.snack
import sk.quabevan.aedictkanjidrawpractice.util.android.activity
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable

class JMDictItemEn(ctx: Context) : _LinearLayout(ctx) {
    private val sense: JpLocaleTextView
    private val infBadges: Badges
    private val dialectLoanWords: JpLocaleTextView
    private val xref: AntonymsView

    /**
     * The children are added in this order, so the gloss line is shown above the badges, the
     * origin line and the related references.
     */
    init {
        orientation = LinearLayout.VERTICAL
        backgroundDrawable = attrDrawable(R.attr.bg_rounded_full)
        padding = dip(3)

        sense = jpLocaleTextView {
            textColor = attrColor(R.attr.text_color_primary)
        }.lparams(matchParent, wrapContent) {
            margin = dip(3)
        }

        infBadges = badges {}.lparams(matchParent, wrapContent) {
            margin = dip(4)
        }
        dialectLoanWords = jpLocaleTextView {}.lparams(matchParent, wrapContent) {
            margin = dip(4)
        }
        xref = antonymsView {}.lparams(matchParent, wrapContent)

    }

    fun show(sense: JMDictEntry.Sense, entry: JMDictEntry, posmisc: EnumSet<DictCode>) {
        // Badges are added only when there are codes, so an empty set adds nothing before
        // maybeHideBadges is called.
        if (!posmisc.isEmpty()) {
            infBadges.addAll(null, infToList(posmisc, entry.isCommon(sense)))
        }
        maybeHideBadges(infBadges)
        val builder = StringBuilder()
        val list = mutableListOf<String>()
        // Kanji and reading restrictions become a prefix joined with ", ", so ["生"] and ["なま"]
        // followed by the gloss "raw" give "生, なま: raw".
        if (sense.stagKanji != null) list.addAll(sense.stagKanji!!)

        if (sense.stagReading != null) list.addAll(sense.stagReading!!)

        if (list.isNotEmpty()) {
            list.joinTo(builder)
            builder.append(": ")
        }

        // The glosses for the configured language are joined with ", " after any restriction
        // prefix.
        sense.gloss.getAndPreferLang(AedictApp.getConfig().dictLang).joinTo(builder)

        // Extra sense info is put in parentheses at the end, so "raw" with info "colloquial"
        // becomes "raw (colloquial)".
        if (!sense.inf.isNullOrBlank()) {
            builder.append(" (${sense.inf})")
        }

        this.sense.text = builder.toString()
        // The menu actions capture builder, so copy and search use exactly the text shown in the
        // gloss line.
        setOnCreateContextMenuListener { menu, _, _ ->
            menu.add("Copy To Clipboard").setOnMenuItemClickListener {
                context.copyToClipboard(builder.toString())
                true
            }
            menu.add(0, 1, 1, "Search").setOnMenuItemClickListener {
                // newQuickQuery can return null, and then a snack is shown instead of opening
                // results.
                val query = AedictApp.getConfig().newQuickQuery(builder.toString())

                if (query == null) {
                    snack("Nothing to search for")
                } else {
                    ResultActivity.launch(activity, query, false)
                }
                true
            }
        }

        // Every section of this line is optional, and the "Originates from: " label is added only
        // when there are loan words.
        val builder1 = SpanStringBuilder(activity as ContextThemeWrapper).apply {
            if (sense.loanWords.isNotEmpty()) {
                append("Originates from: ")
            }

            // Each loan word shows its ISO 639 code in bold, followed directly by the source word
            // when that word is not blank.
            sense.loanWords.forEach { loanWord ->
                append(loanWord.language.ISO639BCode, style = bold())
                if (!loanWord.sourceWord.isNullOrBlank()) {
                    append("${loanWord.sourceWord}")
                }
            }
            if (!sense.dialect.isNullOrBlank()) {
                append(" Dialect: ")
                append(sense.dialect, style = bold())
            }
            if (sense.fieldsOfApplication.isNotEmpty()) {
                append(" Used in fields: ")
                append(sense.fieldsOfApplication.joinToString(), style = bold())
            }
        }

        // The line is hidden when no section added text.
        dialectLoanWords.visibility = if (builder1.isBlank()) View.GONE else View.VISIBLE
        dialectLoanWords.text = builder1
        // The related line is hidden when the sense has no cross-references, though its text and
        // click handler are still set.
        xref.visibility = if (sense.xref.isEmpty()) View.GONE else View.VISIBLE
        val s = sense.xref.joinToString()
        xref.show("Related: $s") {
            // A reference with "・" is reduced to its first part containing kanji, or else its
            // first part with any kana or kanji, so "生・なま" searches for "生". Parts with neither
            // map to null.
            val set = sense.xref.map { s ->
                if (s.contains('・')) {
                    // prefer the kanji part of the reference, falling back to any kana/kanji part
                    val splits = s.split('・')
                    val firstKanji = splits.filter { it.containsKanji() }.ifEmpty { splits.filter { it.containsKanaOrKanji() } }.firstOrNull()
                    if (firstKanji != null) {
                        JMDictQuery.forJpTerm(firstKanji, MatcherEnum.Exact, AedictApp.getConfig().jmDictSubclass)
                    } else {
                        null
                    }
                } else {
                    JMDictQuery.forJpTerm(s, MatcherEnum.Exact, AedictApp.getConfig().jmDictSubclass)
                }
            }.toSet()
            // The per-reference queries are combined into one, and results open only when
            // unionQuery returns a query.
            val query = set.unionQuery { }
            if (query != null) {
                ResultActivity.launch(activity, query, true)
            }
        }

    }

}

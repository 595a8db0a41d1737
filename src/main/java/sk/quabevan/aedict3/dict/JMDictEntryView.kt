/*
 * Builds the scrollable detail screen for one JMDict entry. update() turns the entry into Japanese
 * header items, one per kanji group and reading-code set, followed by one gloss item per sense. It
 * reruns whenever entry metadata changes or romaji settings change. The top-level helpers format
 * priority flags, code badges and irregular-verb checks for the item views. The options menu sends
 * actions to the exporter first, then to tagging, the inflection quiz, external dictionaries or
 * the clipboard.
 */
package sk.quabevan.aedict3.dict

import java.util.EnumSet
import org.jetbrains.anko.custom.ankoView
import sk.quabevan.aedict.dict.DictCode
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.listitems.EntryMetaChangedListener
import sk.quabevan.aedict3.util.android.Badges
import sk.quabevan.aedict3.util.android.Badges.Badge
import sk.quabevan.aedict3.util.android.SpanStringBuilder
import android.view.ViewManager
import android.content.Context
import android.support.v4.app.FragmentActivity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.FrameLayout
import java.util.Collections
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko._ScrollView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.inflection.isInflectableVerb
import sk.quabevan.aedict.util.Language
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.dict.external.showEntry
import sk.quabevan.aedict3.jlptquiz.InflectionQuizActivity
import sk.quabevan.aedict3.util.EntryTagsEditorDialog
import sk.quabevan.aedict3.util.RomajiKanaFragment
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.HasMenu
import sk.quabevan.aedict3.util.android.OverlineSpan
import sk.quabevan.aedict3.util.export.Exporter2
import sk.quabevan.aedictkanjidrawpractice.util.android.activity

/**
 * Maps a priority flag to a readable explanation; only the Nf case uses prinf, for example rating
 * 12 gives "wordfreq rating 12".
 */
private fun desc(pri : JMDictEntry.Pri, prinf : Byte) : String {
    return when (pri){
        JMDictEntry.Pri.News1 -> "Most 12000 common in Mainichi Shimbun"
        JMDictEntry.Pri.News2 -> "Second most 12000 common in Mainichi Shimbun"
        JMDictEntry.Pri.Ichi1 -> "Ichimango goi bunruishuu"
        JMDictEntry.Pri.Ichi2 -> "Ichimango goi bunruishuu (demoted)"
        JMDictEntry.Pri.Spec1 -> "Common1"
        JMDictEntry.Pri.Spec2 -> "Common2"
        JMDictEntry.Pri.Gai1 -> "Common Loanword (wordfreq)"
        JMDictEntry.Pri.Gai2 -> "Less common Loanword (wordfreq)"
        JMDictEntry.Pri.Nf -> "wordfreq rating $prinf"
    }
}

/**
 * Does nothing for a null set; otherwise writes the label, then each flag in bold followed by its
 * explanation in smaller italics, and ends with a newline. Nf is shown with its rating attached,
 * so prinf 12 prints "Nf12".
 */
private fun pri(builder : SpanStringBuilder, pri : EnumSet<JMDictEntry.Pri>?, prinf : Byte) {
    if (pri == null) return
    builder.append("Priority: ")
    pri.forEach {
        builder.append( if (it == JMDictEntry.Pri.Nf) "Nf" + prinf else it.name, builder.bold())
        builder.append(" " + desc(it, prinf) + " ", builder.newRelSize(0.68f), builder.italic())
    }
    builder.append('\n')
}
internal fun pri(builder : SpanStringBuilder, kd : JMDictEntry.KanjiData) {
    pri(builder, kd.pri, kd.prinf)
}
internal fun pri(builder : SpanStringBuilder, kd : JMDictEntry.ReadingData) {
    pri(builder, kd.pri, kd.prinf)
}


/**
 * True for the listed v5 exceptions, vs, and any code that isKuruVerb() or isSuruVerb() accepts.
 */
fun DictCode.isIrregularInflectionVerb() : Boolean
        = (this == DictCode.v5aru || this == DictCode.v5ks || this == DictCode.v5ri || this == DictCode.v5uru || this == DictCode.v5us || isKuruVerb() || isSuruVerb() || this == DictCode.vs)

fun EnumSet<DictCode>.isIrregularInflectionVerb() : Boolean {
    // A code set counts as irregular when at least one of its codes does.
    return any {
        it.isIrregularInflectionVerb()
    }
}

/**
 * Badge order is fixed: "Common" first if the entry is common, then one badge per code in set
 * order, then "Irregular" last when any code is irregular. A null set yields at most the Common
 * badge.
 */
internal fun infToList(inf: EnumSet<DictCode>?, common : Boolean) : List<Badge> {
    val list = ArrayList<Badge>()
    if (common) {
        list.add(Badge("Common", "(P) Common word"))
    }
    if (inf != null) inf.mapTo(list) { Badge.from(it) }
    if (inf != null && inf.isIrregularInflectionVerb()) {
        list.add(Badge("Irregular", "Verb with irregular inflection"))
    }
    return list
}

/**
 * Anko builder that adds a JMDictItemEn to the current view manager and runs init on it.
 */
internal inline fun ViewManager.jmdictItemEn(init: JMDictItemEn.() -> Unit = {}) = ankoView({ ctx -> JMDictItemEn(ctx) }, theme = 0, init = init)

/**
 * When badges are disabled in config they are hidden even if non-empty; otherwise they are hidden
 * only when empty.
 */
internal fun maybeHideBadges(badges: Badges) {
    if (!AedictApp.getConfig().isShowDictCodeBadges) badges.visible = false
    else badges.hideIfEmpty()
}

internal inline fun ViewManager.jmdictItemJp(listener : EntryMetaChangedListener, init: JMDictItemJP.() -> Unit = {}) = ankoView({ ctx -> JMDictItemJP(ctx, listener) }, theme = 0, init = init)

class JMDictEntryView(ctx: Context, val entry: EntryRef) : _ScrollView(ctx), RomajiKanaFragment.RomajiListener, HasMenu {
    companion object {
        private val log = LoggerFactory.getLogger(JMDictEntryView::class.java)

        @JvmStatic
        fun infToString(inf: EnumSet<DictCode>, common: Boolean) = ArrayList<String>().apply {
            if (common) {
                add("(P) common")
            }
            inf.forEach { add("(${it.jmdictCode}) ${it.jmdictXml}") }
        }.joinToString()

        @JvmStatic
        fun infToStringShort(inf: EnumSet<DictCode>, common: Boolean) = ArrayList<String>().apply {
            if (common) {
                add("P")
            }
            inf.forEach { add(it.jmdictCode) }
        }.let { if (it.isEmpty()) "" else "(${it.joinToString()})" }

        /**
         * Groups kanji that share the same kanji-code set and the same readings, so each group is
         * shown once. For kanji A and B with one unrestricted reading r1, both map to an equal
         * KanjiInfReading and become one key with [A, B]. If r2 were restricted to B, B's value
         * would differ and two groups would result. Kana-only entries give one key holding every
         * reading and an empty kanji list.
         */
        private fun groupByReadings(entry: JMDictEntry): Map<KanjiInfReading, List<String>> {
            return if (entry.kanji.isEmpty()) {
                val r = KanjiInfReading(EnumSet.noneOf(DictCode::class.java))
                entry.reading.forEach { r.add(it) }
                Collections.singletonMap(r, emptyList<String>())
            } else {
                val map = LinkedHashMap<String, KanjiInfReading>()
                entry.kanji.forEach { map[it.kanji] = KanjiInfReading(it.inf) }
                entry.reading.forEach { rd ->
                    // readings without explicit kanji restriction apply to all kanji
                    val kanji = rd.kanji ?: map.keys
                    kanji.forEach {
                        // Throws if a reading's restriction names kanji that the entry does not
                        // list.
                        map[it]!!.add(rd)
                    }
                    if (kanji.isEmpty()) {
                        // A reading with an empty restriction list matches no kanji, so it is
                        // collected under an empty-string kanji key.
                        map.getOrPut("", { KanjiInfReading(EnumSet.noneOf(DictCode::class.java)) }).add(rd)
                    }
                }

                // Keys are compared by data-class equality on inf and readings, which is why every
                // KanjiInfReading is fully filled before being used as a key here.
                LinkedHashMap<KanjiInfReading, MutableList<String>>().apply {
                    for ((kanji, reading) in map.entries) {
                        getOrPut(reading, { ArrayList() }) += kanji
                    }
                }
            }
        }
    }

    // Holds one kanji's code set and its readings bucketed by each reading's own code set, in
    // insertion order.
    data class KanjiInfReading(val inf: EnumSet<DictCode>, val readings: MutableMap<EnumSet<DictCode>, MutableList<JMDictEntry.ReadingData>> = LinkedHashMap()) {
        fun add(rd: JMDictEntry.ReadingData) {
            readings.getOrPut(rd.inf) { ArrayList<JMDictEntry.ReadingData>() } += rd
        }
    }

    // Must stay declared before the init block, because update() uses contents and properties are
    // initialized in declaration order.
    private val contents = with(this) {
        layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
        verticalLayout().apply {
            layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent)
        } as _LinearLayout
    }

    init {
        update()
    }

    private val exporter = Exporter2(activity as FragmentActivity, false).apply {
        setEntry(this@JMDictEntryView.entry)
    }

    fun update() {
        // Clearing first makes update() idempotent, so rebuilding after a metadata or romaji
        // change never duplicates items.
        contents.removeAllViews()
        val jmDictEntry = entry.jmDictEntry!!
        val groups = groupByReadings(jmDictEntry)
        if (groups.isEmpty()) {
            log.error("empty groupByReadings for entry $jmDictEntry")
        }
        // Any metadata change reported by a Japanese item rebuilds the whole view.
        val listener = object: EntryMetaChangedListener {
            override fun onEntryMetaChanged() {
                update()
            }
        }
        with(contents) {
            for (e in groups.entries) {
                if (e.key.readings.isEmpty()) {
                    log.error("empty groupByReadings for entry $jmDictEntry")
                }
                // One Japanese item per reading-code bucket, so readings with different codes
                // under the same kanji group get separate rows.
                for (dr in e.key.readings.entries) {
                    jmdictItemJp(listener) {
                        show(entry, e, dr)
                    }.lparams {
                        width = matchParent
                        height = wrapContent
                        horizontalMargin = dip(1)
                    }
                }
            }
        }


        var lastInf: String? = null
        // Sense language fallback: configured dictionary language, then English, then the first
        // language found on any gloss, and finally every sense unfiltered.
        var ss = jmDictEntry.senses_2.filter { it.gloss.languages.contains(AedictApp.getConfig().dictLang) }
        if (ss.isEmpty()) {
            ss = jmDictEntry.senses_2.filter { it.gloss.languages.contains(Language.ENGLISH) }
        }
        if (ss.isEmpty()) {
            ss = jmDictEntry.senses_2.flatMap { it.gloss.languages }.firstOrNull()?.let { l2 ->
                jmDictEntry.senses_2.filter { it.gloss.languages.contains(l2) }
            } ?: ss
        }
        if (ss.isEmpty()) {
            ss = jmDictEntry.senses_2
        }
        with(contents) {
            ss.forEach { s ->
                jmdictItemEn {
                    // The comparison string includes the common flag, so a change in commonness
                    // also counts as a change.
                    val h = infToString(s.posMisc, jmDictEntry.isCommon(s))
                    // part-of-speech info is only shown when it differs from the previous sense
                    val posmisc = EnumSet.noneOf(DictCode::class.java)
                    // For example, two consecutive noun senses with equal strings show codes on
                    // the first only; the second gets an empty set.
                    if (h != lastInf) {
                        posmisc.addAll(s.posMisc)
                        lastInf = h
                    }
                    show(s, jmDictEntry, posmisc)
                }.lparams {
                    width = matchParent
                    height = wrapContent
                    setMargins(0, dip(1), 0, dip(1))
                }
            }
        }
    }

    override fun updateRomajiStatus() {
        update()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val utils = DialogUtils(activity as FragmentActivity)
        // Shows at most one tip per attach: the pitch-accent note appears only when the
        // external-dictionary call returns false and the pitch-accent note has not been shown yet.
        if (!utils.showInfoOnce("external-dictionary2", "External Dictionary",
                        "You can view the entry details in the external dictionary, such as ALC or Goo. Just click the upper-right 'Show in external dictionary' menu item. You can also add your own external directories, in Settings / GUI Tuning / Dictionary Entry Screen / External Dictionaries")
                && !utils.isInfoOnceShown("pitch-accent")) {
            val htmlConts = run {
                SpanStringBuilder(activity).apply {
                    append("Incorrect pitch accent is a strong characteristic of a \"foreign accent\" in Japanese. Aedict will now show the NHK-standard pitch accent for every word, just please make sure that the dictionaries are updated.\n\n")
                    append("You can learn more about pitch accents here: https://en.wikipedia.org/wiki/Japanese_pitch_accent . For example word such as 面白い ")
                    append("お")
                    append("もしろ", OverlineSpan())
                    append("\ua71cい")
                    append(", which has the accent on the fourth mora ro, is pronounced in five beats (morae). When initial in the phrase (and therefore starting out with a low pitch), the pitch typically rises on the o, levels out at mid range on the moshi, peaks on the ro, and then drops suddenly on the i, producing a falling tone on the roi.")
                }
            }
            utils.showInfoOnce("pitch-accent", "Pitch Accent", htmlConts)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Fails fast if the framework passes a null inflater.
        inflater!!
        val entry = entry.jmDictEntry!!
        // The quiz item is added only for verbs that can be inflected; inflation order sets the
        // menu order, with the exporter's items placed between copy and external.
        if (entry.isInflectableVerb()) {
            inflater.inflate(R.menu.inflection_quiz, menu)
        }
        inflater.inflate(R.menu.tag, menu)
        inflater.inflate(R.menu.copy_to_clipboard, menu)
        exporter.onCreateMenu(menu)
        inflater.inflate(R.menu.show_in_external, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The exporter gets the first chance at every click, so its items are checked before the
        // ids below.
        if (exporter.onMenuItemClicked(item)) {
            return true
        }
        when (item.itemId) {
            R.id.action_tag -> {
                // Tags only this entry; the dialog receives a single-element list.
                EntryTagsEditorDialog.edit(activity as FragmentActivity, null, listOf(entry), null)
                return true
            }
            R.id.action_inflection_quiz -> {
                val jmDictEntry = entry.jmDictEntry!!
                InflectionQuizActivity.launch(activity as FragmentActivity, jmDictEntry)
                return true
            }
            R.id.action_external -> {
                AedictApp.getConfig().externalDictionaryList.showEntry(activity as FragmentActivity, entry)
                return true
            }
            R.id.action_copy_to_clipboard -> {
                copyToClipboard(activity as FragmentActivity, listOf(entry))
                return true
            }
        }
        // Unhandled items return false so the host can handle them.
        return false
    }

}

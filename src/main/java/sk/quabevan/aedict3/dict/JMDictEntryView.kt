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

private fun pri(builder : SpanStringBuilder, pri : EnumSet<JMDictEntry.Pri>?, prinf : Byte) {
    // A null priority set writes nothing, not even the "Priority: " label or the trailing newline.
    if (pri == null) return
    builder.append("Priority: ")
    pri.forEach {
        // Nf alone carries a number, so its label joins the name with prinf; other flags show just
        // the enum name.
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
 * True for v5aru, v5ks, v5ri, v5uru, v5us, vs, and any kuru or suru verb.
 */
fun DictCode.isIrregularInflectionVerb() : Boolean
        = (this == DictCode.v5aru || this == DictCode.v5ks || this == DictCode.v5ri || this == DictCode.v5uru || this == DictCode.v5us || isKuruVerb() || isSuruVerb() || this == DictCode.vs)

fun EnumSet<DictCode>.isIrregularInflectionVerb() : Boolean {
    return any {
        it.isIrregularInflectionVerb()
    }
}

internal fun infToList(inf: EnumSet<DictCode>?, common : Boolean) : List<Badge> {
    val list = ArrayList<Badge>()
    if (common) {
        list.add(Badge("Common", "(P) Common word"))
    }
    // Badge order is fixed: Common first, then one badge per code in set order, then Irregular
    // last.
    if (inf != null) inf.mapTo(list) { Badge.from(it) }
    // At most one Irregular badge is added, however many irregular codes the set holds.
    if (inf != null && inf.isIrregularInflectionVerb()) {
        list.add(Badge("Irregular", "Verb with irregular inflection"))
    }
    return list
}

internal inline fun ViewManager.jmdictItemEn(init: JMDictItemEn.() -> Unit = {}) = ankoView({ ctx -> JMDictItemEn(ctx) }, theme = 0, init = init)

internal fun maybeHideBadges(badges: Badges) {
    // With the config switch off, badges stay hidden even when there are some; otherwise they hide
    // only when empty.
    if (!AedictApp.getConfig().isShowDictCodeBadges) badges.visible = false
    else badges.hideIfEmpty()
}

internal inline fun ViewManager.jmdictItemJp(listener : EntryMetaChangedListener, init: JMDictItemJP.() -> Unit = {}) = ankoView({ ctx -> JMDictItemJP(ctx, listener) }, theme = 0, init = init)

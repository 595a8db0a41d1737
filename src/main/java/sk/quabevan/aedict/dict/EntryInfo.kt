/*
 * Wraps an EntryRef together with the deinflection chain and origin string of a lookup, plus a
 * mutable remark and a position in the analyzed sentence. Every display member delegates to the
 * wrapped ref. toInfos wraps plain refs with no deinflection or origin.
 */
package sk.quabevan.aedict.dict

import java.io.Serializable
import sk.quabevan.aedict.inflection.VerbDeinflections
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.util.Language

class EntryInfo(
    @JvmField val ref: EntryRef,
            @JvmField val deinflections: List<VerbDeinflections.Deinflection>?,
        @JvmField val origin: String?): Serializable, IDisplayableEntry {

    /**
     * A null list and an empty list both count as not deinflected.
     */
    fun isDeinflected() = deinflections?.isNotEmpty() == true
    @JvmField
    var remark: String? = null

    @JvmField
    var analyzedWordPositionInSentence : IntRange? = null

    override val kanjis: LinkedHashSet<String>
        get() = ref.kanjis
    override val readings: LinkedHashSet<String>
        get() = ref.readings

    override fun toString(): String {
        val ji = (this.ref as IDisplayableEntry).getJapaneseKanjiOrReading()
        // With no remark and no deinflections this yields "<kanji or reading>: no remark original:
        // <origin>: no deinflections", and a null origin prints as "null".
        return "$ji: ${remark ?: "no remark"} ${if (isDeinflected()) "deinflected from " else "original: " }$origin" + (if (!isDeinflected()) ": no deinflections" else ": "+deinflections)
    }

    override val rubyFuriganas: List<RubyFurigana>
        get() = ref.rubyFuriganas

    override val senses: Gloss
        get() = ref.senses

    override fun getJapaneseReading(romanization: IRomanization): String {
        return ref.getJapaneseReading(romanization)
    }

    override fun getSenseOneLiner(preferLang: Language, includeFlags: Boolean): String {
        return ref.getSenseOneLiner(preferLang, includeFlags)
    }
}

fun List<EntryRef>.toInfos(): List<EntryInfo> {
    // Each ref is wrapped with null deinflections and a null origin, so isDeinflected is false for
    // all of them.
    return map { EntryInfo(it, null, null) }
}

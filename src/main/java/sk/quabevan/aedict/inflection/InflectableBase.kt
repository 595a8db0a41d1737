/*
 * Pairs one reading of a dictionary entry with either a verb type or an adjective type and builds
 * inflected forms from it. The init block rejects an object with both types set, and an ichidan
 * type on a reading that VerbType.isPossiblyIchidan refuses. All three inflection methods take
 * their text from getBase, and each one throws IllegalStateException when called for the wrong
 * word class.
 */
package sk.quabevan.aedict.inflection

import java.io.Serializable
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.kanji.RomanizationEnum

class InflectableBase(
        private val entry: JMDictEntry,
        val verbType: VerbType?,
        val adjType: AdjectiveType?,
        private val rd: JMDictEntry.ReadingData) : Serializable {
    init {
        if (verbType != null && adjType != null)
            throw IllegalArgumentException("Both ${verbType} and $adjType are not null")

        if (verbType != null && verbType.isIchidan() && !VerbType.isPossiblyIchidan(rd.reading))
            throw IllegalArgumentException("$verbType ale $rd nie je ichidan")
    }

    val isVerb get() = verbType != null
    val isAdj get() = adjType != null
    /**
     * With reading=false it uses the reading's first kanji, then the entry's first kanji, and
     * falls back to the plain reading.
     */
    fun getBase(reading: Boolean) = if (reading)
        rd.reading
    else
        rd.kanji?.firstOrNull() ?: entry.kanji.getOrNull(0)?.kanji ?: rd.reading

    fun getAdjectiveInflections(reading: Boolean = false) = if (isAdj)
        AdjectiveInflection.FORMS.associateWith {
            AdjectiveInflection.inflect(getBase(reading), it, adjType!!)
        }
    else
        throw IllegalStateException("This is not adj: $this")

    fun getVerbBaseInflections(reading: Boolean = false): List<Pair<AbstractBaseInflector, String>> =
            if (isVerb)
                VerbInflection.INFLECTORS.map { it to it.inflect(getBase(reading), verbType!!) }
            else
                throw IllegalStateException("This is not verb: $this")

    fun getVerbFormInflections(reading: Boolean = false): Map<VerbInflection.Form, String> {
        if (!isVerb) throw IllegalStateException("This is not verb: $this")

        // Only this method converts the base to Nihon-shiki romaji first. For ichidan types it
        // drops the forms that do not apply to ichidan verbs.
        val base = RomanizationEnum.NihonShiki.r.toRomaji(getBase(reading))
        return VerbInflection.Form.values()
                .filter { !(verbType!!.isIchidan() && !it.appliesToIchidan()) }
                .associateWith { it.inflect(base, verbType!!) }
    }

    override fun toString() = "InflectableBase(verbType=$verbType, adjType=$adjType, rd=$rd, entry=$entry)"
}

/*
 * Strips a fixed ending from input that is exactly one kanji followed by that ending, returning
 * the kanji joined with each replacement ending, each mapped to its word-class set. deinflect
 * rejects blank input, checks the shape through the companion matches, then rebuilds the keys;
 * null means no match.
 */
package sk.quabevan.aedict.inflection

import java.util.EnumSet
import sk.quabevan.aedict.kanji.isKanji

/**
 * Deinflects short verbs: words consisting of a single kanji followed exactly by [endsWith].
 */
class ShortVerbDeinflector(val endsWith: String, override val form: VerbInflection.Form?, val replaceBy:Map<String, EnumSet<InflectableWordClass>>) : AbstractDeinflector {

    init {
        require(endsWith.isNotBlank()) { "endsWith is blank"}
        require(replaceBy.isNotEmpty()) { "Parameter replaceBy: invalid value: empty list"}
    }

    /**
     * Gives every replacement string the VERB_GENERIC word class; repeated strings collapse into
     * one map key.
     */
    constructor(endsWith: String, form: VerbInflection.Form?, vararg replaceBy: String): this(endsWith, form, replaceBy.associate{
        it to InflectableWordClass.VERB_GENERIC
    }
    )

    override fun deinflect(romaji: String): Map<String, EnumSet<InflectableWordClass>>? {
        require(romaji.isNotBlank()) { "romaji is blank" }
        if (!isMatch(romaji)) {
            return null
        }
        // Since a match demands one kanji plus exactly endsWith, this stem is always that single
        // kanji.
        val result = romaji.substring(0, romaji.length-endsWith.length)
        // Replacement keys are distinct, so the prefixed keys stay distinct and no entry is lost.
        return replaceBy.mapKeys { (key, _) ->
            result + key
        }
    }

    private fun isMatch(romaji: String): Boolean {
        return matches(romaji, endsWith)
    }

    companion object {

        /**
         * Test if a romaji input is a single kanji followed exactly by the given ending.
         */
        fun matches(romaji: String, ending: String): Boolean =
                romaji.length > 1 && romaji[0].isKanji() && romaji.substring(1) == ending

    }

    /**
     * A match here never halts the remaining deinflectors.
     */
    override fun stopIfMatch(): Boolean = false
}

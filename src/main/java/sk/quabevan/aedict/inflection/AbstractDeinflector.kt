package sk.quabevan.aedict.inflection

import java.util.EnumSet

/**
 * One deinflection rule over Nihon-shiki romaji (kanji pass through as they are).
 */
interface AbstractDeinflector {
    /**
     * The form this rule undoes, e.g. [VerbInflection.Form.POLITE] for "masu".
     */
    val form: VerbInflection.Form?

    /**
     * When true, a match keeps the rules after this one from trying the same word.
     */
    fun stopIfMatch(): Boolean

    /**
     * The words [romaji] may come from, each with its possible word classes; null when the rule
     * does not match.
     */
    fun deinflect(romaji: String): Map<String, EnumSet<InflectableWordClass>>?
}

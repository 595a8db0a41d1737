/*
 * Inflects i-, ii- and na-adjectives by table: each form has one ending for an i-adjective stem
 * and one for a na-adjective, and inflect picks the column by AdjectiveType and the row by Form.
 */
package sk.quabevan.aedict.inflection

import sk.quabevan.aedict.inflection.VerbInflection.Form
import sk.quabevan.aedict.kanji.IRomanization

object AdjectiveInflection {
    /**
     * Per form, the ending of an i-adjective after its stem (takai less i) and of a na-adjective.
     */
    private val ENDINGS: Map<Form, Pair<String, String>> = linkedMapOf(
            Form.POLITE to ("i desu" to " desu"),
            Form.NEGATIVE to ("ku nai" to " zya nai"),
            Form.POLITE_NEGATIVE to ("ku arimasen" to " zya arimasen"),
            Form.PAST_TENSE to ("katta" to " datta"),
            Form.POLITE_PAST to ("katta desu" to " desita"),
            Form.NEGATIVE_PAST to ("ku nakatta" to " zya nakatta"),
            Form.POLITE_PAST_NEGATIVE to ("ku arimasen desita" to " zya arimasen desita"),
            Form.TE_FORM to ("kute" to " de"),
            Form.CONDITIONAL to ("kereba" to " nara"))

    /**
     * In the table's insertion order, which linkedMapOf keeps: POLITE first, CONDITIONAL last.
     */
    @JvmField
    val FORMS: List<Form> = ENDINGS.keys.toList()

    /**
     * Inflects [base] (kana, kanji or Nihon-shiki romaji) into [form], one of [FORMS]; gives
     * Nihon-shiki romaji.
     */
    @JvmStatic
    fun inflect(base: String, form: Form, type: AdjectiveType): String {
        val romaji = IRomanization.NIHON_SHIKI.toRomaji(base)
        // A Form not in the table throws IllegalArgumentException.
        val (i, na) = ENDINGS[form] ?: throw IllegalArgumentException("Parameter form: invalid value $form: must be one of $FORMS")
        // An i-adjective loses only its final i: takai with NEGATIVE gives takaku nai. ii with
        // PAST_TENSE becomes yo + katta, yokatta, but with POLITE takes the last branch: i + i
        // desu, ii desu.
        return when {
            type == AdjectiveType.AdjNa -> romaji + na
            // ii keeps its own form only in the present: ii desu, but yoku nai, yokatta
            type == AdjectiveType.AdjIX && form != Form.POLITE && romaji.endsWith("ii") -> romaji.dropLast(2) + "yo" + i
            else -> romaji.dropLast(1) + i
        }
    }
}

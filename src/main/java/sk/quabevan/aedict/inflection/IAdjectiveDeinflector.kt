/*
 * Turns a romaji i-adjective form back into its dictionary form by trying the suffix deinflectors
 * registered in the companion's init block, in the order they were added, and stopping at the
 * first one that gives a result. The form of the matching deinflector is stored in the mutable
 * form field. deinflect resets that field first, so it only describes the latest call. When
 * "katta" follows a u or a kanji, the whole input is also returned as a possible godan verb.
 */
package sk.quabevan.aedict.inflection

import java.util.EnumSet
import sk.quabevan.aedict.inflection.VerbInflection.Form
import sk.quabevan.aedict.kanji.isKanji

class IAdjectiveDeinflector : AbstractDeinflector {
    override var form: Form? = null

    override fun stopIfMatch() = false

    override fun deinflect(romaji: String): Map<String, EnumSet<InflectableWordClass>>? {
        require(romaji.isNotBlank()) { "romaji" }

        form = null

        deinflectors.forEach {
            val deinflected = it.deinflect(romaji)?.keys?.firstOrNull()
            if (deinflected != null) {
                require(deinflected.isNotBlank()) { "deinflected" }
                // A result ending in "ei" ends the whole search: the method returns null and tries
                // no later deinflector.
                if (deinflected.endsWith("ei")) {
                    return null
                }

                val wordForm = if (deinflected == "yoi") "ii" else deinflected

                form = it.form

                val deinflections = mutableMapOf(wordForm to InflectableWordClass.ADJ)
                // The length check keeps a bare "katta" from calling last() on an empty string.
                // For "kaukatta" the character before the suffix is 'u', so "kaukatta" itself is
                // added as VERB_GODAN.
                if (romaji.endsWith("katta") && romaji.length > "katta".length) {
                    val c = romaji.removeSuffix("katta").last()
                    if (c == 'u' || c.isKanji()) {
                        // Ak je pred "katta" u alebo kanji, môže to byť aj godan sloveso
                        deinflections[romaji] = InflectableWordClass.VERB_GODAN
                    }
                }
                return deinflections
            }
        }

        return null
    }

    companion object {
        internal val deinflectors = mutableListOf<AbstractDeinflector>()

        init {
            fun add(ending: String, form: Form) {
                deinflectors += SuffixDeinflector(ending, true, form, mapOf("i" to InflectableWordClass.ADJ))
                deinflectors += SuffixDeinflector(ending.replace(" ", ""), true, form, mapOf("i" to InflectableWordClass.ADJ))
            }

            // Order matters because the first match wins: "kunakatta" also ends in "katta" and
            // "kunaidesu" also ends in "idesu", so the longer endings come first. Each ending is
            // added both with and without spaces.
            add("ku arimasen desita", Form.POLITE_PAST_NEGATIVE)
            add("ku nakatta desu", Form.POLITE_PAST_NEGATIVE)
            add("ku nakatta", Form.NEGATIVE_PAST)
            add("katta desu", Form.POLITE_PAST)
            add("katta", Form.PAST_TENSE)
            add("ku arimasen", Form.POLITE_NEGATIVE)
            add("ku nai desu", Form.POLITE_NEGATIVE)
            add("ku nai", Form.NEGATIVE)
            add("i desu", Form.POLITE)
        }
    }
}

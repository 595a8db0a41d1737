/*
 * Holds both results for one word; get and getWordClass look a candidate up in the verb results
 * first and fall back to the single adjective step.
 */
package sk.quabevan.aedict.inflection

import java.io.Serializable
import java.util.EnumSet

/**
 * What a word may be deinflected to, as a verb ([verb]) and as an i-adjective ([adj]). The words
 * are Nihon-shiki romaji, with any kanji kept, e.g. 食beru.
 */
class Deinflections(
        @JvmField val verb: VerbDeinflections,
        @JvmField val adj: VerbDeinflections.Deinflection?) : Serializable {

    fun isEmpty(): Boolean = verb.isEmpty && adj == null

    /**
     * The steps from the inflected word to [deinflected], or null when it is not among the results.
     */
    operator fun get(deinflected: String): List<VerbDeinflections.Deinflection>? = when {
        // Verb results win, so a word found both ways gives its verb steps.
        deinflected in verb.deinflectedVerbs -> verb[deinflected]
        // The adjective result is one step, so its path is a one-element list.
        adj != null && deinflected in adj.deinflected -> listOf(adj)
        else -> null
    }

    /**
     * The word classes that the last step to [deinflected] gave it; empty when it is not among the
     * results.
     */
    fun getWordClass(deinflected: String): EnumSet<InflectableWordClass> =
            get(deinflected)?.lastOrNull()?.deinflected?.get(deinflected) ?: EnumSet.noneOf(InflectableWordClass::class.java)

    override fun toString() = "Deinflections(verb=$verb, adj=$adj)"
}

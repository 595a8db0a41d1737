/*
 * Describes a dictionary entry by its kanji forms, readings, ruby furigana and glosses.
 */
package sk.quabevan.aedict.dict

import java.util.LinkedHashSet

interface IEntry {
    val kanjis: LinkedHashSet<String>

    val readings: LinkedHashSet<String>

    val rubyFuriganas: List<RubyFurigana>

    val senses: Gloss
}

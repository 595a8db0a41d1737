package sk.quabevan.aedict.dict

import java.util.LinkedHashSet

/**
 * Common read access to a dictionary entry's kanji, readings, furigana and senses.
 */
interface IEntry {
    fun getKanjis(): LinkedHashSet<String>

    fun getReadings(): LinkedHashSet<String>

    val rubyFuriganas: List<RubyFurigana>

    fun getSenses(): Gloss
}

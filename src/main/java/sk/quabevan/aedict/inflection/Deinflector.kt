/*
 * Brings a word to Nihon-shiki romaji by way of hiragana, then runs the verb and i-adjective
 * deinflectors on that same romaji.
 */
package sk.quabevan.aedict.inflection

import sk.quabevan.aedict.kanji.IRomanization

/**
 * Deinflects a word as a verb and as an i-adjective.
 */
class Deinflector(private val resolver: VerbDeinflector.ReadingResolver) {
    /**
     * [word] is kana, kanji, or romaji in [r].
     */
    fun deinflect(word: String, r: IRomanization): Deinflections {
        val romaji = IRomanization.NIHON_SHIKI.toRomaji(r.toHiragana(word))
        val adjDeinflector = IAdjectiveDeinflector()
        // An adjective match becomes one step from the whole word.
        val adj = adjDeinflector.deinflect(romaji)?.let { VerbDeinflections.Deinflection(romaji, adjDeinflector.form, it) }
        return Deinflections(VerbDeinflector(resolver).deinflect(romaji), adj)
    }
}

/*
 * Wraps a DictCode and answers which inflection class a verb belongs to, through predicates that
 * inflectors query to pick a stem rule. The companion holds shared instances and a spelling-based
 * guess at whether a word may be ichidan.
 */
package sk.quabevan.aedict.inflection

import sk.quabevan.aedict.dict.DictCode
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.kanji.isKanji

data class VerbType(private val dictCode: DictCode) {
    fun isGodan(): Boolean = dictCode.isGodanVerb()
    fun isIchidan(): Boolean = dictCode.isIchidanVerb()
    fun isV5aru(): Boolean = dictCode == DictCode.v5aru
    fun isV1s(): Boolean = dictCode == DictCode.v1s
    fun isV5ks(): Boolean = dictCode == DictCode.v5ks
    fun isV5ri(): Boolean = dictCode == DictCode.v5ri
    fun isV5us(): Boolean = dictCode == DictCode.v5us
    fun isVk(): Boolean = dictCode == DictCode.vk
    fun isVss(): Boolean = dictCode == DictCode.vss

    fun isSuruClass(): Boolean = isVss()

    fun isKuru(): Boolean =
        isVk()

    /**
     * Only vsi counts here; vss is reported by isSuruClass instead.
     */
    fun isSuru(): Boolean {
        return dictCode == DictCode.vsi
    }

    companion object {
        val godan = VerbType(DictCode.v5)
        val ichidan = VerbType(DictCode.v1)

        val v5aru = VerbType(DictCode.v5aru)
        val v1s = VerbType(DictCode.v1s)
        val v5ks = VerbType(DictCode.v5ks)
        val v5ri = VerbType(DictCode.v5ri)
        val v5us = VerbType(DictCode.v5us)
        val vk = VerbType(DictCode.vk)
        val vss = VerbType(DictCode.vss)

        /**
         * The verb is converted to Nihon-shiki romaji, so the result depends on what precedes the
         * final ru: taberu gives e (true), miru gives i (true), toru gives o (false), and ru alone
         * is too short (false).
         */
        fun isPossiblyIchidan(verb: String): Boolean {
            val romaji = IRomanization.NIHON_SHIKI.toRomaji(verb)
            return if (romaji.endsWith("ru")) {
                romaji.length >= 3 && (romaji[romaji.length - 3].isKanji() || romaji[romaji.length - 3] == '〆' || romaji[romaji.length - 3] == '乄' || romaji[romaji.length - 3] == 'e' || romaji[romaji.length - 3] == 'i')
            } else {
                false
            }
        }
    }
}

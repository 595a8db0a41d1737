/*
 * Parses a reading from the kanji dictionary into a syllable and a tone. It renders the reading by
 * putting a combining accent after the chosen vowel and composing the result with NFC.
 */
package sk.quabevan.aedict.kanji

import java.io.Serializable
import java.text.Normalizer

/**
 * One pinyin syllable as the kanji dictionary writes it, with the tone as a trailing digit: "han4",
 * "lu:3" (ü is written u: or v). Tone 5, or no digit, is the neutral tone.
 */
data class Pinyin(val syllable: String, val tone: Int) : Serializable {
    /** E.g. "hàn", "lǚ": the mark goes on a or e, else on the o of ou, else on the last vowel. */
    fun getReadingWithDiacritics(): String {
        // v and u: both become ü before the vowel is chosen, so lv3 and lu:3 both give lǚ.
        val s = syllable.replace("u:", "ü").replace('v', 'ü')
        // zhou1 marks the o of ou (zhōu). gui4 has no a, e or ou, so its last vowel i takes the
        // mark (guì).
        val i = when {
            'a' in s -> s.indexOf('a')
            'e' in s -> s.indexOf('e')
            "ou" in s -> s.indexOf('o')
            else -> s.indexOfLast { it in "aeiouü" }
        }
        // Tone 5, or a syllable with no vowel, comes back unmarked, with ü already in place.
        if (tone !in 1..4 || i < 0) return s
        // The four marks are macron, acute, caron and grave, picked by tone minus one.
        return Normalizer.normalize(s.substring(0, i + 1) + "\u0304\u0301\u030C\u0300"[tone - 1] + s.substring(i + 1), Normalizer.Form.NFC)
    }

    override fun toString() = "$syllable$tone"

    companion object {
        @JvmStatic
        fun parse(pinyin: String): Pinyin {
            val p = pinyin.trim().lowercase()
            require(p.isNotEmpty()) { "Parameter pinyin: invalid value '$pinyin': blank" }
            // With no trailing digit the tone is neutral: "Ma" gives ma with tone 5, which prints
            // back as ma5.
            val tone = p.last().digitToIntOrNull() ?: return Pinyin(p, 5)
            // "han4" gives han and 4. A lone digit throws, and so do 0 and 6 to 9.
            require(tone in 1..5 && p.length > 1) { "Parameter pinyin: invalid value '$pinyin': tone must be 1..5" }
            return Pinyin(p.dropLast(1), tone)
        }
    }
}

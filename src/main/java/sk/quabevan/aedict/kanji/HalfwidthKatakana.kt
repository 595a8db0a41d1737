/*
 * Converts between the two katakana widths with NFKC and NFD; the full-to-half map is built on
 * first use from NFKC of every half-width character.
 */
package sk.quabevan.aedict.kanji

import java.text.Normalizer

/**
 * Half-width katakana (U+FF61..U+FF9F) to full width and back, by Unicode's compatibility mapping:
 * ｶﾞ becomes ガ, and ガ becomes ｶﾞ.
 */
object HalfwidthKatakana {
    /** Full-width char (and the combining voiced marks) to its half-width form. */
    private val TO_HALFWIDTH: Map<Char, Char> by lazy {
        ('\uFF61'..'\uFF9F').associateBy { Normalizer.normalize(it.toString(), Normalizer.Form.NFKC)[0] }
    }

    @JvmStatic
    fun isHalfwidth(c: Char): Boolean = c in '\uFF61'..'\uFF9F'

    @JvmStatic
    fun halfwidthToKatakana(text: String): String = Regex("[\uFF61-\uFF9F]+").replace(text) {
        // NFKC also joins a letter and a following half-width voiced mark into one character.
        Normalizer.normalize(it.value, Normalizer.Form.NFKC)
    }

    @JvmStatic
    fun toHalfwidth(text: String): String = buildString(text.length) {
        for (c in text) {
            val parts = Normalizer.normalize(c.toString(), Normalizer.Form.NFD)
            // Hiragana lies in this range too, but が splits into か, which has no half-width form,
            // so it is kept whole.
            if (c in '\u3000'..'\u30FF' && parts.all { TO_HALFWIDTH.containsKey(it) }) {
                parts.forEach { append(TO_HALFWIDTH[it]) }
            } else {
                append(c)
            }
        }
    }
}

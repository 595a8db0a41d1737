/*
 * Builds, on first use, a string in which position i holds radical i+1 as an ordinary kanji, and
 * finds a radical number by searching that string.
 */
package sk.quabevan.aedict.kanji

import java.text.Normalizer

/**
 * The 214 Kangxi radicals, numbered as in Unicode's Kangxi Radicals block (U+2F00..U+2FD5), whose
 * compatibility mapping gives each radical's kanji.
 */
object Radicals2 {
    private val RADICALS: String by lazy {
        // NFKC turns each radical char into its unified ideograph. Positions match radical numbers
        // only while each radical maps to one char.
        Normalizer.normalize(String(CharArray(214) { '\u2F00' + it }), Normalizer.Form.NFKC)
    }

    /** The radical number 1..214 of a kanji that is itself a radical, e.g. 30 for 口; else null. */
    @JvmStatic
    fun getRadicalNumber(kanji: Kanji): Int? = RADICALS.indexOf(kanji.kanji()).takeIf { it >= 0 }?.plus(1)
}

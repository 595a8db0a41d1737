/*
 * Wraps one char for Kanji.PartTree and the part lookups, which write code points in base 36: 一,
 * code point 19968, is feo, the form KanjidicFields.codePoints parses back.
 */
package sk.quabevan.aedict.kanji

import java.io.Serializable

/**
 * One Japanese character, kanji or kana, e.g. a node of a kanji's part tree.
 */
data class JpCharacter(@JvmField val c: Char) : Serializable {
    /** The code point in base 36, as the kanji dictionary's parts fields hold it. */
    val base36EncodedCodePoint: String get() = Integer.toString(c.code, 36)

    val isKanji: Boolean get() = c.isKanji()

    fun toKanji(): Kanji = Kanji(c)

    override fun toString() = c.toString()
}

/*
 * Holds a character by code point, so chars outside the BMP fit too, and reads every other fact
 * from KanjidicFields. Parts and part trees come from the parts and dparts fields, and the
 * newspaper rank feeds KANJI_BASED_COMMONALITY. A Kanji is boxed by its text under the key kanji.
 * Boxables finds the static unbox because the companion marks it @JvmStatic.
 */
package sk.quabevan.aedict.kanji

import java.io.DataInput
import java.io.Serializable
import sk.quabevan.aedict.dict.Commonality
import sk.quabevan.aedict.dict.JLPTLevel
import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Readable
import sk.quabevan.aedict.util.Unboxable
import sk.quabevan.aedict.util.typedmap.Box

/**
 * One character of the kanji dictionary, usually a kanji (parts may be kana), held as a code point.
 * The facts the kanji dictionary's index carries (JLPT level, parts) are read from there.
 */
data class Kanji(val codePoint: Int) : Serializable, Boxable, Comparable<Kanji> {
    override fun compareTo(other: Kanji) = codePoint.compareTo(other.codePoint)

    constructor(c: Char) : this(c.code)

    /**
     * Accepts exactly one code point: a surrogate pair makes one kanji, but "" or "漢字" throws
     * IllegalArgumentException.
     */
    constructor(kanji: String) : this(kanji.also {
        require(it.isNotEmpty() && it.codePointCount(0, it.length) == 1) { "Parameter kanji: invalid value '$it': must be one character" }
    }.codePointAt(0))

    fun kanji(): String = String(Character.toChars(codePoint))

    /** The code point in lowercase hex, e.g. 6f22. */
    val hexCode: String get() = Integer.toHexString(codePoint)

    /** True when the kanji fits one char, i.e. lies in the BMP. */
    val isChar: Boolean get() = Character.isBmpCodePoint(codePoint)

    fun toCharacter(): Char {
        // Throws IllegalStateException for a non-BMP kanji; getPartTree starts from this char, so
        // it throws too.
        check(isChar) { "$this does not fit one char" }
        return codePoint.toChar()
    }

    /**
     * The first level, in values() order, whose kanjis text holds this kanji; null when none does.
     */
    val jlptLevel: JLPTLevel? get() = JLPTLevel.values().firstOrNull { kanji() in it.kanjis }

    /** All parts of the kanji; a part that holds other listed parts comes before them. */
    val partsSortedContainerFirst: String
        get() {
            // The kanji's own code point is dropped, so it is never sorted among its parts.
            val parts = KanjidicFields.codePoints(kanji(), "parts").filter { it != codePoint }
            // Each part is ranked by how many of the other listed parts its own parts field names.
            // If A holds B and C, and B holds C, then A counts 2, B 1 and C 0, giving ABC. The
            // sort is stable, so ties keep the index order.
            return parts.sortedByDescending { part -> KanjidicFields.codePoints(str(part), "parts").count { it != part && it in parts } }
                    .joinToString("") { str(it) }
        }

    /** The kanji and, below it, its direct parts, each with its own direct parts. */
    fun getPartTree(): PartTree = partTree(toCharacter(), setOf())

    /**
     * Skips the char itself and any char on the path above it, so a cycle in dparts can't recurse
     * forever; non-BMP parts are dropped because the tree holds chars. The same part can still
     * appear under two branches.
     */
    private fun partTree(c: Char, above: Set<Char>): PartTree = PartTree(JpCharacter(c),
            KanjidicFields.codePoints(c.toString(), "dparts").filter { Character.isBmpCodePoint(it) && it.toChar() != c && it.toChar() !in above }
                    .map { partTree(it.toChar(), above + c) })

    class PartTree(@JvmField val part: JpCharacter, @JvmField val parts: List<PartTree>) : Serializable {
        // A with leaf parts B and C prints as A[B, C].
        override fun toString() = if (parts.isEmpty()) "$part" else "$part$parts"
    }

    override fun toString() = kanji()

    override fun box(): Box = Box().putString("kanji", kanji())

    companion object : Unboxable<Kanji>, Readable<Kanji> {
        /** The newspaper frequency rank that a kanji without one counts as. */
        private const val RARE: Short = 2501

        private fun str(codePoint: Int) = String(Character.toChars(codePoint))

        /**
         * A word is as common as its rarest kanji by newspaper frequency rank (1 is the most
         * common); words without kanji, or with a kanji of no rank, count as rare.
         */
        @JvmField
        val KANJI_BASED_COMMONALITY: Commonality = object : Commonality() {
            private fun rank(kanji: Kanji): Short? = KanjidicFields.entry(kanji.kanji())?.freqNewspaper?.toShort()
            override fun supports(kana: String) = kana.containsKanji() && kana.getKanjis().all { rank(it) != null }
            // The highest rank wins: ranks 12 and 300 give 300. No kanji at all, or an unranked
            // kanji, gives RARE.
            override fun getCommonality(kana: String): Short = kana.getKanjis().maxOfOrNull { rank(it) ?: RARE } ?: RARE
            override fun getMaxCommonality(): Short = RARE
        }

        @JvmStatic
        override fun unbox(box: Box): Kanji = Kanji(box["kanji"].string().get())

        @JvmStatic
        override fun readFrom(di: DataInput): Kanji = Kanji(di.readUTF())

        @JvmStatic
        fun isKanji(c: Char): Boolean = c.isKanji()

        @JvmStatic
        fun isSingleKanji(text: String): Boolean = text.isSingleKanji()
    }
}

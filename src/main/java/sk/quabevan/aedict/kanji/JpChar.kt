/*
 * Classifies characters and code points as hiragana, katakana, halfwidth katakana, kanji or
 * romaji, and builds string checks and transforms on top of those predicates. Kana membership
 * comes from small special sets plus the Hepburn character tables, and kanji membership from fixed
 * code-point ranges. Some string functions walk UTF-16 chars and others walk code points, so kanji
 * above U+FFFF are recognized only by the code-point variants. Kana and halfwidth conversions are
 * handed to separate helpers, while fullwidth ASCII is mapped by offset.
 */
package sk.quabevan.aedict.kanji

import sk.quabevan.aedict.util.codePoints
import sk.quabevan.aedict.util.toLinkedSet

/**
 * Checked in addition to the Hepburn character tables, so these small kana and marks also count as
 * kana.
 */
private val hiraganaSpecials = setOf('っ', 'ゃ', 'ゅ', 'ょ')
private val katakanaSpecials = setOf('ー', 'ャ', 'ュ', 'ョ', 'ッ', 'ヮ')

fun Char.isHiragana() = hiraganaSpecials.contains(this) || IRomanization.Hepburn.HIRAGANA_CHARACTERS.contains(this)

/**
 * Values above Short.MAX_VALUE return false before toChar(), which would otherwise truncate a
 * large code point into an unrelated char.
 */
fun Int.isHiragana() = (Short.MAX_VALUE >= this) && this.toChar().isHiragana()

fun Int.isKatakana() = (Short.MAX_VALUE >= this) && this.toChar().isKatakana()

fun Char.isKatakana() = katakanaSpecials.contains(this) || IRomanization.Hepburn.KATAKANA_CHARACTERS.contains(this)

fun Char.isKanji() = this.toInt().isKanji()

/**
 * Checks each UTF-16 char; an empty string gives true for the "Only" checks and false for the
 * "contains" checks.
 */
fun String.containsHiraganaOnly() = (0..this.length-1).all({ this[it].isHiragana() })

fun String.containsHiragana() = (0..this.length-1).any({ this[it].isHiragana() })

fun String.containsKatakanaOnly() = (0..this.length-1).all({ this[it].isKatakana() })

fun String.containsKatakana() = (0..this.length-1).any({ this[it].isKatakana() })

fun String.halfwidthToKatakana() = HalfwidthKatakana.halfwidthToKatakana(this)

fun String.toHalfwidthKatakana() = HalfwidthKatakana.toHalfwidth(this)

fun Int.isHalfwidthKatakana() = (Char.MAX_VALUE.code >= this) && this.toChar().isHalfwidthKatakana()

fun String.isSingleHalfwidthKatakanaChar() = this.length == 1 && this[0].isHalfwidthKatakana()

fun Char.isHalfwidthKatakana() = HalfwidthKatakana.isHalfwidth(this)

/**
 * Keeps source order and duplicates; getUniqueKanjis drops repeats while keeping first-occurrence
 * order.
 */
fun String.getKanjis(): List<Kanji> = this.codePoints.filter(Int::isKanji).map({ it.toKanji() })

val String.kanjis: List<Kanji> @JvmName("kanjis") get() = getKanjis()

fun String.getUniqueKanjis(): LinkedHashSet<Kanji> = this.getKanjis().toLinkedSet()

fun Int.isKana() = this.isKatakana() || this.isHiragana() || this.isHalfwidthKatakana()

fun Char.isKana() = this.isKatakana() || this.isHiragana() || this.isHalfwidthKatakana()

fun String.containsKanaOrKanji() = this.codePoints.any({ it.isKana() || it.isKanji() })

fun String.containsKanaOrKanjiOnly() = this.codePoints.all({ it.isKana() || it.isKanji() })

fun Int.isRomaji() = (Short.MAX_VALUE >= this) && this.toChar().isRomaji()

fun String.containsKanji() = this.codePoints.any(Int::isKanji)

fun String.containsRomaji() = (0..this.length-1).any { this[it].isRomaji() }

/**
 * Length 2 admits a surrogate pair, and the code-point count of 1 rejects two separate chars; for
 * example, U+2000B is two chars but one code point.
 */
fun String.isSingleKanji() = this.length in 1..2 && this.codePointCount(0, this.length) == 1 && this.codePointAt(0).isKanji()

fun String.mapJoin(f: Char.() -> Any): String {
    val sb = StringBuilder(length)
    for (i in 0..length - 1) {
        sb.append(this[i].f())
    }
    return sb.toString()
}

/**
 * A null result from f drops that code point; the buffer sized to length is enough because a
 * string never has more code points than chars.
 */
fun String.mapJoinCP(f: Int.() -> Int?): String {
    val res = IntArray(this.length)
    var c = 0
    for (cp in this.codePoints) {
        f.invoke(cp)?.let({ res[c++] = it })
    }
    return String(res, 0, c)
}

fun String.mapKatakanaToHiragana() = KatakanaToHiragana.k2h(this)

fun String.mapHiraganaToKatakana() = KatakanaToHiragana.h2k(this)

fun Int.toKanji() = Kanji(this)

fun Char.toKanji() = Kanji(this)

fun Int.isJpChar() = this.isKana() || this.isKanji()

fun Char.isJpChar() = this.isKana() || this.isKanji()

fun String.isSingleJpChar() = isSingleKanji() || isSingleHiraganaChar() || isSingleKatakanaChar() || isSingleHalfwidthKatakanaChar()

fun String.isSingleHiraganaChar() = this.length == 1 && this[0].isHiragana()

fun String.isSingleKatakanaChar() = this.length == 1 && this[0].isKatakana()


fun Int.isFullwidthRomajiLetter() = (Short.MAX_VALUE*2 >= this) && this.toChar().isFullwidthRomajiLetter()

/**
 * A letter counts as fullwidth exactly when conversion changes it, e.g. 'Ａ' becomes 'A'.
 */
fun Char.isFullwidthRomajiLetter() = this.toAsciiRomajiLetter() != this

// Maps the fullwidth ASCII forms (U+FF01..U+FF5E) to plain ASCII.
fun Char.fromFullwidth()
        = when (this) {
    in '！' .. '＠' -> "!\"#\$%&'()*+,-./0123456789:;<=>?@"[this.code - 0xFF01]
    in '［' .. '｀' -> "[\\]^_`"[this.code - 0xFF3B]
    in '｛' .. '～' -> "{|}~"[this.code - 0xFF5B]
    in 'Ａ' .. 'Ｚ' -> ('A'.code + this.code - 0xFF21).toChar()
    in 'ａ' .. 'ｚ' -> ('a'.code + this.code - 0xFF41).toChar()
    else -> this
}

/**
 * True only for chars in U+FF01..U+FF5E, the only ones fromFullwidth changes.
 */
fun Char.isFullwidth() = this != this.fromFullwidth()

fun String.fromFullwidth(): String {
    val sb = StringBuilder(length)
    for (i in 0..length - 1) {
        sb.append(this[i].fromFullwidth())
    }
    return sb.toString()
}

/**
 * Strips every '-' and '.', e.g. "a.b-c" becomes "abc".
 */
fun String.kanjidicReadingRemoveSplits(): String = this.replace("-", "").replace(".", "")

/**
 * Keeps the code points for which filter returns true and drops the rest.
 */
fun String.filterOutCP(filter: (Int) -> Boolean): String {
    val res = IntArray(this.length)
    var c = 0
    for (cp in this.codePoints) {
        if (filter.invoke(cp))
            res[c++] = cp
    }
    return String(res, 0, c)
}

/**
 * Keeps only code points that are neither kana nor kanji.
 */
fun String.removeKanaKanji() = this.filterOutCP({ !it.isKana() && !it.isKanji() })

/**
 * Inside the lambda, this is the current code point, so each kana or kanji is replaced by the code
 * of with.
 */
fun String.replaceKanaKanjiWith(with: Char) = this.mapJoinCP({ if (this.isKana() || this.isKanji()) with.toInt() else this })


/**
 * Greedy scan: at each position a two-char substring found in either Hepburn table is emitted
 * whole and both chars are skipped; otherwise a single char is emitted.
 */
fun String.splitKanaToDigraphs(): List<String> {
    val edges = ArrayList<String>(this.length)
    var i = 0
    while (i < this.length) {
        var added = false
        if (i < this.length - 1) {
            val digraph = this.substring(i, i + 2)
            if (IRomanization.Hepburn.KATAKANA.contains(digraph) || IRomanization.Hepburn.HIRAGANA.contains(digraph)) {
                i++
                edges.add(digraph)
                added = true
                i++
            }
        }
        if (!added) {
            edges.add(this[i].toString())
            i++
        }
    }
    return edges
}

fun Char.isAsciiVowel() = this == 'a' || this == 'u' || this == 'e' || this == 'i' || this == 'o'
        || this == 'A' || this == 'U' || this == 'E' || this == 'I' || this == 'O'

fun Char.isHiraganaConsonant() = this == 'あ' || this == 'い' || this == 'う' || this == 'え' || this == 'お'

fun Int.isKanji(): Boolean = this >= 0x4e00 && this <= 0x9fff ||
        this == 12293 || // 3005h - jp iteration mark
        this == 12294 || // 3006h
        this >= 13314 && this <= 19831 || // 3402h .. 4d77h
        this >= 63773 && this <= 64106 || // f91dh .. fa6ah
        this >= 131083 && this <= 173746 // 2000bh .. 2a6b2h

fun Char.isRomaji() = (this in 'a'..'z') || (this in 'A'..'Z')

fun Char.toAsciiRomajiLetter(): Char {
    return when (this) {
        in 'Ａ'..'Ｚ' -> ('A'.code + this.code - 'Ａ'.code).toChar()
        in 'ａ'..'ｚ' -> ('a'.code + this.code - 'ａ'.code).toChar()
        else -> this
    }
}

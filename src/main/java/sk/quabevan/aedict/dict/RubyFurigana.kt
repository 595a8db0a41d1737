/*
 * RubyFurigana pairs a kanji spelling, or null for kana-only words, with its kana reading, and
 * splits that reading across the individual kanji to build furigana. mapKanjiToReading first tries
 * a regex that back-references repeated kanji and ignores whitespace, then falls back to one
 * capture group per kanji occurrence. The exact variants instead consume the reading left to right
 * from per-kanji candidate lists. Every path yields a kanji-to-reading map that toFurigana turns
 * into normalized FuriganaString tokens, which format renders through one of the three Formatter
 * objects.
 */
package sk.quabevan.aedict.dict

import java.io.Serializable
import java.util.regex.Pattern

import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.kanji.isKanji
import sk.quabevan.aedict.kanji.mapKatakanaToHiragana
import sk.quabevan.aedict.kanji.toKanji
import sk.quabevan.aedict.util.codePoints

/**
 * init rejects a blank reading, so every instance has some kana to place. A null kanji marks a
 * kana-only word, and most methods then return the reading unannotated.
 */
data class RubyFurigana(val kanji: String?, val reading: String) : Serializable {

    companion object {

        /**
         * Formats as `{text;ruby}`.
         */
        @JvmField
        val FORMATTER_FURIGANA_VIEW = object : RubyFurigana.Formatter {
            // Parses `{text;ruby}` at the start of the string. For "{漢字;かんじ}x", the `;` sits at 3
            // and the `}` at 7, so it returns Token(ruby "かんじ", text "漢字") with 8. The text cannot
            // contain `;`, and the ruby cannot contain `}`.
            override fun tryParse(string: String): Pair<FuriganaString.Token, Int>? {
                if (!string.startsWith("{")) return null
                val endLine = string.indexOf(';', 1)
                if (endLine < 0) return null
                val endRuby = string.indexOf('}', endLine + 1)
                if (endRuby < 0) return null
                return FuriganaString.Token(
                    string.substring(endLine + 1, endRuby),
                    string.substring(1, endLine)
                ) to endRuby + 1
            }

            override fun format(text: CharSequence, ruby: CharSequence, appendTo: StringBuilder) {
                appendTo.append('{').append(text).append(';').append(ruby).append('}')
            }
        }

        /**
         * Format output for Anki
         */
        @JvmField
        val FORMATTER_ANKI = object : RubyFurigana.Formatter {
            override fun format(text: CharSequence, ruby: CharSequence, appendTo: StringBuilder) {
                appendTo.append(text).append('[').append(ruby).append(']')
            }

            // Parsing always fails with an exception, so this formatter is for output only.
            override fun tryParse(string: String): Pair<FuriganaString.Token, Int>? {
                throw UnsupportedOperationException("Cannot parse Anki formatting unambiguously")
            }
        }

        /**
         * Formats as HTML ruby markup.
         */
        @JvmField
        val FORMATTER_HTML = object : RubyFurigana.Formatter {
            override fun format(text: CharSequence, ruby: CharSequence, appendTo: StringBuilder) {
                appendTo.append("<ruby><rb>").append(text).append("</rb><rp>(</rp><rt>")
                    .append(ruby).append("</rt><rp>)</rp></ruby>")
            }

            // The ruby is read up to the first closing marker after the `<rt>` opening, and the
            // returned index points just past `</ruby>`. Anything that breaks the exact tag
            // sequence yields null.
            override fun tryParse(string: String): Pair<FuriganaString.Token, Int>? {
                val startLength = "<ruby><rb>".length
                if (!string.startsWith("<ruby><rb>")) return null
                val rbClosure = string.indexOf("</rb><rp>(</rp><rt>", startLength)
                if (rbClosure < 0) return null
                val rtStart = rbClosure + "</rb><rp>(</rp><rt>".length
                val rtClosure = string.indexOf("</rt><rp>)</rp></ruby>", rtStart)
                if (rtClosure < 0) return null
                return FuriganaString.Token(
                    string.substring(rtStart until rtClosure),
                    string.substring(startLength until rbClosure)
                ) to rtClosure + "</rt><rp>)</rp></ruby>".length
            }
        }

        /**
         * Covers the hiragana letters and the whole katakana block, so a kanji's capture group can
         * only absorb kana.
         */
        private const val KANA_RANGE = "[\u3041-\u3096\u30a0-\u30ff]"
    }

    init {
        if (reading.isBlank()) throw IllegalArgumentException("reading is blank")
    }

    /**
     * Example: kanji 漢字 with reading かんじ prints as 漢字[かんじ], and a kana-only word prints as its
     * bare reading.
     */
    override fun toString() = if (kanji == null) reading else kanji + "[$reading]"

    interface Formatter {
        fun format(text: CharSequence, ruby: CharSequence, appendTo: StringBuilder)

        /**
         * Tries to parse a token at the beginning of [string]. Returns the token together with
         * the index just past the parsed part, or null if the string doesn't start with a token.
         */
        fun tryParse(string: String): Pair<FuriganaString.Token, Int>?
    }

    fun matches(entry: JMDictEntry): Boolean = matches(entry.kanji, entry.reading)

    /**
     * Only the first reading entry equal to this reading is checked. With kanji, the spelling must
     * be listed, and if that reading is restricted to certain kanji it must be among them. A
     * kana-only value matches only entries that have no kanji at all.
     */
    fun matches(kanjis: List<JMDictEntry.KanjiData>, readings: List<JMDictEntry.ReadingData>): Boolean {
        val entry = readings.firstOrNull { it.reading == reading } ?: return false
        if (kanji != null) {
            if (kanjis.none { it.kanji == kanji }) return false
            if (entry.kanji != null && !entry.kanji.contains(kanji)) return false
        } else {
            if (!kanjis.isEmpty()) return false
        }
        return true
    }

    @JvmOverloads
    fun mapKanjiToReading(greedy: Boolean, forceReading: Map<Kanji, String> = emptyMap()): Map<Kanji, String> {
        kanji ?: return emptyMap()
        val map1 = mapKanjiToReading1(greedy, forceReading)
        // An empty map from the first strategy means its regex did not match the whole reading, so
        // the looser second strategy is tried.
        return if (map1.isEmpty()) mapKanjiToReading2(greedy, forceReading) else map1
    }

    /**
     * Each kanji takes the first candidate in list order that prefixes the remaining reading, with
     * no backtracking. Each other character must equal the next reading char. Example: 日本 with
     * 日→[に, にち] and 本→[ほん] on にほん gives 日=に, 本=ほん. A kanji absent from readings throws instead of
     * returning empty.
     */
    fun mapKanjiToReadingExact2(readings: Map<Kanji, List<String>>): Map<Kanji, String> {
        val kanjiToReading = LinkedHashMap<Kanji, String>()
        var reading = reading
        kanji!!.codePoints.forEach { cp ->
            if (cp.isKanji()) {
                val kanji = cp.toKanji()
                val extractedReading = (readings[kanji]
                    ?: throw IllegalArgumentException("$this: missing reading for $kanji: $readings"))
                    .find { reading.startsWith(it) }
                if (extractedReading == null) return emptyMap()
                val e = kanjiToReading[kanji]
                if (e != null) {
                    // A repeated kanji must resolve to the same reading each time, because the
                    // result map keeps only one reading per kanji.
                    if (e != extractedReading) return emptyMap()
                } else {
                    kanjiToReading[kanji] = extractedReading
                }
                reading = reading.substring(extractedReading.length)
            } else {
                // Only one UTF-16 unit is compared, so a non-kanji code point outside the BMP
                // cannot match here.
                if (reading.isNotEmpty() && cp.toChar() == reading[0])
                    reading = reading.substring(1)
                else return emptyMap()
            }
        }
        // Leftover reading after the last code point means the readings did not cover the whole
        // reading, so no mapping is produced.
        if (reading.isNotEmpty()) return emptyMap()
        return kanjiToReading
    }

    fun mapKanjiToReadingExact(readings: Map<Kanji, Kanjidic2Entry>): Map<Kanji, String> =
        mapKanjiToReadingExact2(readings.toListOfReadings())

    /**
     * Each first-seen kanji gets the next capture group, and forced readings become quoted
     * literals without a group. Whitespace is dropped from both sides. Example: 漢字 on かんじ splits
     * greedily as かん + じ, or lazily as か + んじ, since the first group takes as much or as little as
     * matchEntire allows.
     */
    private fun mapKanjiToReading1(greedy: Boolean, forceReading: Map<Kanji, String> = emptyMap()): Map<Kanji, String> {
        val kanjiToReading = mutableMapOf<Kanji, String>()
        val combinedRegexpBuilder = StringBuilder()
        val seen = HashMap<Kanji, Int>()
        var lastGroup = 1
        kanji!!.codePoints.forEach { cp ->
            when {
                cp.isKanji() && forceReading.containsKey(cp.toKanji()) ->
                    combinedRegexpBuilder.append(Pattern.quote(forceReading[cp.toKanji()]))
                cp.isKanji() -> {
                    val kanji = Kanji(cp)
                    val group = seen[kanji]
                    if (group == null) {
                        combinedRegexpBuilder.append(if (greedy) "($KANA_RANGE+)" else "($KANA_RANGE+?)")
                        seen[kanji] = lastGroup++
                    } else {
                        // repeated kanji must match the same reading as its first occurrence
                        combinedRegexpBuilder.append("\\").append(group)
                    }
                }
                // This relies on the Int.isWhitespace below, which only tests code points under
                // Short.MAX_VALUE.
                cp.isWhitespace() -> {
                    // whitespace is skipped
                }
                else -> combinedRegexpBuilder.append(Pattern.quote(cp.toChar().toString()))
            }
        }
        val m = combinedRegexpBuilder.toString().toRegex()
            .matchEntire(reading.filter { !it.isWhitespace() })
        if (m != null) {
            seen.forEach { (kanji, group) ->
                kanjiToReading[kanji] = m.groupValues[group]
            }
            // Forced readings are added after the captures, so they appear in the result even
            // though no group captured them.
            kanjiToReading.putAll(forceReading)
        }
        return kanjiToReading
    }

    /**
     * Each occurrence gets its own group, so a repeated kanji may match different readings, and
     * the later occurrence overwrites the earlier one in the map. Whitespace here is quoted
     * literally and matched against the unfiltered reading.
     */
    private fun mapKanjiToReading2(greedy: Boolean, forceReading: Map<Kanji, String> = emptyMap()): Map<Kanji, String> {
        val kanjiToReading = mutableMapOf<Kanji, String>()
        val combinedKanjis = mutableListOf<Kanji>()
        val combinedRegexpBuilder = StringBuilder()
        kanji!!.codePoints.forEach { cp ->
            combinedRegexpBuilder.append(
                when {
                    cp.isKanji() && forceReading.containsKey(cp.toKanji()) ->
                        Pattern.quote(forceReading[cp.toKanji()])
                    cp.isKanji() ->
                        // every kanji occurrence gets its own group, repeated kanji are not back-referenced
                        if (greedy) "($KANA_RANGE+)" else "($KANA_RANGE+?)"
                    else -> Pattern.quote(cp.toChar().toString())
                }
            )
            if (cp.isKanji() && !forceReading.containsKey(cp.toKanji())) {
                combinedKanjis += cp.toKanji()
            }
        }
        val m = combinedRegexpBuilder.toString().toRegex().matchEntire(this.reading)

        if (m != null) {
            // Pattern.quote adds no capturing groups, so group count minus group 0 must equal the
            // number of unforced kanji occurrences.
            check(combinedKanjis.size == m.groups.size - 1) { "Unexpected: ${combinedKanjis.size} and ${m.groups.size}" }
            for (i in 1..combinedKanjis.size) {
                kanjiToReading[combinedKanjis[i - 1]] = m.groupValues[i]
            }
            kanjiToReading.putAll(forceReading)
        }
        return kanjiToReading
    }

    /**
     * Returns null when neither regex strategy finds a split, which format treats as "annotate the
     * whole word".
     */
    fun toFurigana(greedy: Boolean, forceReading: Map<Kanji, String> = emptyMap()): FuriganaString? {
        kanji ?: return FuriganaString.ofUnannotated(reading)
        val kanjisToReadings = mapKanjiToReading(greedy, forceReading)
        return if (kanjisToReadings.isEmpty()) {
            null
        } else {
            toFurigana(kanjisToReadings)
        }
    }

    /**
     * Unlike toFurigana(map), which defaults to true, this defaults to not merging annotated
     * tokens.
     */
    fun toFuriganaExact(readings: Map<Kanji, Kanjidic2Entry>, mergeAnnotatedTokens: Boolean = false): FuriganaString? {
        kanji ?: return FuriganaString.ofUnannotated(reading)
        val kanjisToReadings = mapKanjiToReadingExact(readings)
        return if (kanjisToReadings.isEmpty()) {
            null
        } else {
            toFurigana(kanjisToReadings, mergeAnnotatedTokens)
        }
    }

    fun toFuriganaExact2(readings: Map<Kanji, List<String>>, mergeAnnotatedTokens: Boolean = false): FuriganaString? {
        kanji ?: return FuriganaString.ofUnannotated(reading)
        val kanjisToReadings = mapKanjiToReadingExact2(readings)
        return if (kanjisToReadings.isEmpty()) {
            null
        } else {
            toFurigana(kanjisToReadings, mergeAnnotatedTokens)
        }
    }

    /**
     * Builds one token per code point, with each kanji carrying its mapped reading and every other
     * character left unannotated. It returns null as soon as any kanji is missing from the map.
     */
    fun toFurigana(
        kanjisToReadings: Map<Kanji, String>,
        mergeAnnotatedTokens: Boolean = true
    ): FuriganaString? {
        kanji ?: return FuriganaString.ofUnannotated(reading)
        val tokens = mutableListOf<FuriganaString.Token>()
        kanji.codePoints.forEach { cp ->
            if (cp.isKanji()) {
                val kanji = Kanji(cp)
                val readingString = kanjisToReadings[kanji] ?: return null
                tokens += FuriganaString.Token(readingString, kanji.toString())
            } else {
                // Building the string from the code point keeps supplementary characters as a full
                // surrogate pair.
                tokens += FuriganaString.Token(null, String(intArrayOf(cp), 0, 1))
            }
        }
        return FuriganaString(tokens).normalized(mergeAnnotatedTokens)
    }

    /**
     * Formats this furigana with [formatter]. This function uses [toFurigana] internally; when no
     * per-kanji reading can be found, the whole kanji text is annotated with the whole reading.
     */
    fun format(formatter: Formatter): String {
        kanji ?: return reading
        // Greedy splitting is used, and the fallback wraps the entire kanji text with the entire
        // reading in a single formatter call.
        val furigana = toFurigana(true) ?: run {
            val buf = StringBuilder()
            formatter.format(kanji!!, reading, buf)
            return buf.toString()
        }
        return furigana.format(formatter)
    }
}

/**
 * Code points at or above Short.MAX_VALUE are never treated as whitespace.
 */
fun Int.isWhitespace(): Boolean = this < Short.MAX_VALUE.toInt() && this.toChar().isWhitespace()

fun Map<Kanji, Kanjidic2Entry>.toListOfReadings(): Map<Kanji, List<String>> {
    val map = mutableMapOf<Kanji, List<String>>()
    for ((kanji, entry) in this) {
        // Candidate order is onyomi converted to hiragana, then kunyomi, then namae, which matters
        // because the exact mapping takes the first candidate that fits. Kunyomi containing '-'
        // are dropped, and okurigana after the dot is cut: "あ.がる" becomes "あ." and then "あ".
        map[kanji] = entry.onyomi.map { it.mapKatakanaToHiragana() } +
                entry.kunyomi.filter { '-' !in it }.map { it.replaceAfter(".", "").trim('.') } +
                entry.namae
    }
    return map
}

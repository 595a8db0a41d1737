/*
 * Holds Japanese text as a list of tokens, each a plain text run or a text run paired with its
 * ruby reading, and exposes it as a CharSequence over the joined plain text. parse builds the
 * tokens by letting a RubyFurigana.Formatter consume annotated runs and taking any other character
 * on its own, then normalized merges neighbouring plain runs; format sends the tokens back through
 * a formatter. subSequence, plus, prepend and normalized return new instances (or this, or EMPTY)
 * instead of changing the token list, and plus joins through normalized so adjacent plain text
 * ends up as one token.
 */
package sk.quabevan.aedict.dict

import sk.quabevan.aedict.util.contains
import sk.quabevan.aedict.util.intersection

/**
 * Parses and represents string with furigana.
 *
 * Output string is always intact w.r.t. input, meaning input is not re-encoded or normalized in any way, e.g. space is space
 * (not 全角), tokens are not re-ordered so original can be seen.
 *
 * Instances of this class are immutable and concurrency safe.
 */
class FuriganaString(private val tokens: List<Token>) : CharSequence, java.io.Serializable {
    /**
     * Plain text without ruby, built on first use; with PUBLICATION several threads may compute it
     * at once, but all of them get the first stored value.
     */
    val raw: String by lazy(LazyThreadSafetyMode.PUBLICATION) { tokens.map { it.text }.joinToString("") }
    /**
     * Indexing and length refer to the raw text, so ruby characters are never counted.
     */
    override fun get(index: Int) = raw.get(index)
    override val length get() = raw.length
    /** Format to furigana format */
    fun format(formatter: RubyFurigana.Formatter = RubyFurigana.FORMATTER_FURIGANA_VIEW): String {
        val result = StringBuilder()
        for (t in tokens) {
            // Only annotated tokens go through the formatter; plain tokens are appended exactly as
            // they are.
            when (t.ruby) {
                null -> result.append(t.text)
                else -> formatter.format(t.text, t.ruby, result)
            }
        }
        return result.toString()
    }

    override fun toString() = raw
    /** Returns a sub sequence; tokens only partially within the range are cut, keeping their ruby. */
    override fun subSequence(startIndex: Int, endIndex: Int): FuriganaString {
        require(startIndex <= length) { "startIndex: $startIndex must be $length or less" }
        require(endIndex <= length) { "endIndex: $endIndex must be $length or less" }
        val result = mutableListOf<Token>()
        var tokenStartIdx = 0
        val range = startIndex until endIndex
        // A range with startIndex >= endIndex returns EMPTY without further work, and a range
        // covering every index returns this same instance.
        if (range.isEmpty()) {
            return EMPTY
        } else if (range == indices) {
            return this
        }
        // Example: tokens ("かん","漢"), (null,"字です") with subSequence(1, 3) give range 1..2; the
        // first token covers 0..0 and is skipped, the second covers 1..3, overlaps at 1..2 and is
        // cut to "字で".
        for (t in tokens) {
            val tokenRange = tokenStartIdx until (tokenStartIdx + t.text.length)
            val intersection = tokenRange.intersection(range)
            when {
                !intersection.isEmpty() -> {
                    // A token fully inside the range is reused as is; a partly covered one keeps
                    // its whole ruby even though only part of its text stays.
                    if (range.contains(tokenRange)) {
                        // same
                        result.add(t)
                    } else {
                        // change range, new substring
                        result.add(t.substring(startIndex = intersection.first - tokenStartIdx, endIndex = intersection.last + 1 - tokenStartIdx))
                    }

                }
                // A token starting at or after the last wanted index with no overlap means no
                // later token can overlap, so the scan stops.
                tokenRange.first >= range.last -> break
            }
            // Offset of the next token's first character in the raw text.
            tokenStartIdx += t.text.length
        }
        return FuriganaString(result)
    }

    /**
     * Example: (null,"a"), (null,"b"), ("か","漢"), ("じ","字") becomes (null,"ab"), ("か","漢"),
     * ("じ","字"), and with mergeAnnotatedTokens the last two become ("かじ","漢字").
     */
    fun normalized(mergeAnnotatedTokens: Boolean = false): FuriganaString {
        if (tokens.isEmpty()) {
            return this
        }
        val resultTokens = mutableListOf<Token>()
        tokens.map { it.normalize() }.forEach {
            val last = resultTokens.lastOrNull()
            when {
                last == null -> resultTokens.add(it)
                // Two plain tokens in a row are replaced by a single plain token with their joined
                // text.
                last.ruby == null && it.ruby == null -> {
                    resultTokens.removeAt(resultTokens.size - 1)
                    resultTokens.add(Token(null, last.text + it.text))
                }
                // Annotated neighbours are merged only on request, joining both their rubies and
                // their texts.
                mergeAnnotatedTokens && last.ruby != null && it.ruby != null -> {
                    resultTokens.removeAt(resultTokens.size - 1)
                    resultTokens.add(Token(last.ruby + it.ruby, last.text + it.text))
                }
                else -> resultTokens.add(it)
            }
        }
        return FuriganaString(resultTokens)
    }

    /**
     * Added plain text is merged into a trailing plain token by normalized, so ("かん","漢"),
     * (null,"字") + "です" gives ("かん","漢"), (null,"字です").
     */
    operator fun plus(str: String) = when {
        str.isEmpty() -> this
        this.length == 0 -> ofUnannotated(str)
        else -> FuriganaString(this.tokens + Token(null, str)).normalized()
    }

    operator fun plus(other: FuriganaString) = when {
        other.length == 0 -> this
        this.length == 0 -> other
        else -> FuriganaString(this.tokens + other.tokens).normalized()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FuriganaString

        // Cached hash codes reject most unequal values quickly; equality still needs the same
        // token split, so one plain token "ab" differs from plain tokens "a" and "b" with the same
        // raw text.
        if (hashCode() != other.hashCode()) return false
        if (tokens != other.tokens) return false
        return true
    }

    /**
     * Computed once, since tokens is a val and the class never changes it.
     */
    private val hashCodeCache by lazy { tokens.hashCode() }
    override fun hashCode() = hashCodeCache

    fun prepend(prefix: String) = when {
        prefix.isEmpty() -> this
        this.isEmpty() -> ofUnannotated(prefix)
        else            -> ofUnannotated(prefix) + this
    }

    companion object {
        fun ofUnannotated(string: String) = FuriganaString(listOf(Token(null, string)))
        val EMPTY = FuriganaString(listOf())
        /** if string contains furi-formatted parts, but format is invalid, they will be recognized as unannotated tokens. */
        fun parse(string: String, formatter: RubyFurigana.Formatter): FuriganaString {
            // Reads left to right: at each position the formatter either reports a token with the
            // number of characters it used, or the character becomes a one-character plain token.
            val tokens = mutableListOf<Token>()
            var i=0
            while(i < string.length) {
                val parsed = formatter.tryParse(string.substring(i))
                if(parsed == null) {
                    tokens.add(Token(null, string.substring(i .. i)))
                    i++
                } else {
                    tokens.add(parsed.first)
                    i += parsed.second
                }
            }
            // normalized merges the single-character plain tokens back into longer runs.
            return FuriganaString(tokens).normalized()
        }
        /** convert image index (with furigana) to index of raw string */
        fun furiganaIndexToRawIndex(furiganaString: String, furiganaIndex: Int): Int {
            // Counts the characters before furiganaIndex that also appear in the raw text,
            // skipping braces, semicolons and the reading after ';' inside braces.
            var prevCharFuri = false
            var curFuri = false
            var curCorrection = 0
            for(i in 0 until furiganaString.length) {
                if (furiganaIndex == i) break
                val c = furiganaString[i]
                when (c) {
                    '{' -> {
                        curFuri = true
                        prevCharFuri = false
                    }
                    '}' -> {
                        prevCharFuri = false
                        curFuri = false
                    }
                }
                when {
                    curFuri && c == ';' -> prevCharFuri = true
                }

                when {
                    // Example: "{漢;かん}字" with furiganaIndex 6 counts only '漢' at 1 and returns 1,
                    // which is the raw index of '字' in "漢字".
                    prevCharFuri || c == '{' || c == '}' || c == ';' -> {
                        //image character
                    }
                    else -> curCorrection ++
                }
            }
            return curCorrection
        }
    }

    /**
     * A null ruby marks a plain run.
     */
    data class Token(val ruby: String?, val text: String) : java.io.Serializable {
        fun normalize() = when {
            // A ruby identical to its text adds nothing, so the token becomes plain and can then
            // merge with plain neighbours.
            ruby == text -> Token(null, text)
            else -> this
        }
        /** @throws IndexOutOfBoundsException */
        fun substring(startIndex: Int, endIndex: Int) = Token(ruby, text.substring(startIndex, endIndex))
    }
}

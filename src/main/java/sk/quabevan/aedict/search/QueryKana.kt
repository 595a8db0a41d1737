/*
 * Derives romaji, hiragana and katakana forms of one whitespace-free query token through the given
 * romanization. init validates and cleans the token, then either treats it as Japanese text,
 * normalizing it to katakana and deriving hiragana, or goes through romaji to build both forms.
 * parse splits a whole query into tokens and wraps one instance per token in QKList, which answers
 * questions across all tokens. The Base64 helpers encode the bytes shown in the validation error.
 */
package sk.quabevan.aedict.search

import java.io.IOException

import net.iharder.Base64

import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.kanji.containsHiraganaOnly
import sk.quabevan.aedict.kanji.containsRomaji
import sk.quabevan.aedict.kanji.halfwidthToKatakana
import sk.quabevan.aedict.kanji.mapHiraganaToKatakana
import sk.quabevan.aedict.kanji.mapKatakanaToHiragana
import sk.quabevan.aedict.search.lucene.LuceneSearchUtils
import sk.quabevan.aedict.util.filterNotBlank
import sk.quabevan.aedict.util.splitByWhitespaces

class QueryKana(query: String, val r: IRomanization, disableGlobbing: Boolean) {

    val query: String
    val jpTerm: String
    val romaji: String
    val hiragana: String
    val katakana: String
    val isIncorrectlyRomanized: Boolean

    init {
        this.query = LuceneSearchUtils.checkContainsValidCharacters(query.trim(), "query", !disableGlobbing)
        // Callers must split on whitespace first, and parse does so before constructing each
        // instance.
        require(this.query.none { it.isWhitespace() }) {
            "Parameter query: invalid value $query: contains whitespaces (${query.toByteArray()
                    .encodeBase64()})"
        }
        val term = LuceneSearchUtils.removeInvalidChars(this.query, disableGlobbing)

        // With globbing disabled, a token made only of invalid characters yields an empty jpTerm,
        // so every derived form comes from an empty string.
        jpTerm = if (disableGlobbing && LuceneSearchUtils.containsInvalidCharsAndWhitespaceOnly(this.query)) {
            ""
        } else {
            term
        }
        var jt = jpTerm.halfwidthToKatakana()
        romaji = r.toRomaji(jt)
        val hasRomaji = jt.containsRomaji()

        // Text without romaji is treated as Japanese, and hiragana is derived from its katakana
        // form so both forms always agree.
        if (!hasRomaji && !jt.isBlank()) {
            jt = jt.mapHiraganaToKatakana()
            hiragana = jt.mapKatakanaToHiragana()
        }
        else {
            // Katakana is rebuilt from romaji unless the text is pure hiragana or romaji is blank,
            // and hiragana always comes from romaji in this branch.
            if (!jt.containsHiraganaOnly() && !romaji.isBlank()) {
                jt = r.toKatakana(romaji)
            }
            hiragana = r.toHiragana(romaji)
        }
        katakana = jt
        // Checked on the validated query, not on jpTerm, so characters stripped from jpTerm still
        // count.
        isIncorrectlyRomanized = r.containsUntranslatableRomaji(this.query)
    }

    fun isEndsWithSmallTsu(): Boolean = jpTerm.endsWith('っ') || jpTerm.endsWith('ッ')

    override fun toString(): String {
        return "QueryKana{query='$query', jpTerm='$jpTerm', romaji='$romaji', hiragana='$hiragana', katakana='$katakana', incorrectlyRomanized=$isIncorrectlyRomanized}"
    }

    fun hasGlobbing() = query.contains('?') || query.contains('*') || query.contains('＊') || query.contains('？')
    fun isContainsRomaji() = query.containsRomaji()

    data class QKList(val list: List<QueryKana>) {

        // One badly romanized token marks the whole list.
        fun incorrectlyRomanized(): Boolean = list.any { it.isIncorrectlyRomanized }
        // Blank forms are dropped before joining with single spaces.
        fun getHiragana(): String = list.map { it.hiragana }.filterNotBlank().joinToString(" ")
        fun getKatakana(): String = list.map { it.katakana }.filterNotBlank().joinToString(" ")
    }

    companion object {

        @JvmStatic
        fun parse(query: String, r: IRomanization, noGlobbing: Boolean): QKList {
            // Invalid characters become spaces before splitting, so they separate tokens as
            // whitespace does.
            val list = LuceneSearchUtils.replaceInvalidCharsWithSpace(query, noGlobbing).splitByWhitespaces().map { QueryKana(it, r, noGlobbing) }
            return QKList(list)
        }
    }
}

fun ByteArray.encodeBase64(): String = Base64.encodeBytes(this)

@Throws(IOException::class)
fun String.decodeBase64(): ByteArray = Base64.decode(this)

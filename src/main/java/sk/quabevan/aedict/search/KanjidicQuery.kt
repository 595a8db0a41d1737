/*
 * Builds and runs kanji-dictionary searches for a typed term. The companion's search function
 * cleans the term. If the term contains kanji, it hands the distinct kanji to resolve. Otherwise
 * init turns each whitespace-separated token into an OR of reading, name, kanji and pinyin clauses
 * plus one AND group of meaning words, then narrows the result by JLPT level and grade. search
 * runs that query against the cached kanjidic index and maps the hits to entry infos. Equality and
 * hashing depend only on the built query, while the other companion factories return separate
 * query types and share the sort presets.
 */
package sk.quabevan.aedict.search

import java.util.EnumSet
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean

import org.apache.lucene.search.Sort
import org.apache.lucene.search.SortField

import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.JLPTLevel
import sk.quabevan.aedict.dict.Kanjidic2Entry
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.SkipCode
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.dict.kanjidicToEntryRefs
import sk.quabevan.aedict.dict.toInfos
import sk.quabevan.aedict.inflection.Deinflections
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.kanji.JpCharacter
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.kanji.containsKanji
import sk.quabevan.aedict.kanji.kanjis
import sk.quabevan.aedict.kanji.removeKanaKanji
import sk.quabevan.aedict.search.impl.LuceneCache
import sk.quabevan.aedict.search.lucene.DBQuery
import sk.quabevan.aedict.search.lucene.ISearchUtils
import sk.quabevan.aedict.search.lucene.LuceneSearchUtils
import sk.quabevan.aedict.util.splitToWords

/**
 * Looks the kanjidic search utilities up in LuceneCache on every call rather than holding them in
 * a field.
 */
internal fun newKanjidicSearch(): ISearchUtils = LuceneCache.get(DictionaryMeta.DictionaryID.KANJIDIC_JB)

class KanjidicQuery private constructor(term: String,
                                        matchJP: MatcherEnum,
                                        matchSense: MatcherEnum,
                                        r: IRomanization,
                                        jlpt: JLPTLevel?,
                                        grade: Int?) : ITermQuery {

    internal val query: String
        get() = dbQuery.queryAsString

    // Invalid characters are replaced by spaces here, and init works on this cleaned value, never
    // on the raw constructor argument.
    override val term = LuceneSearchUtils.replaceInvalidCharsWithSpace(term, true)

    override val delegates: List<ITermQuery> get() = emptyList()
    override val dictionaryClass get() = DictionaryMeta.DictionaryClass.KANJIDIC2
    override val dbQuery: DBQuery
    override val deinflections: Deinflections? get() = null
    override val displayableQuery: String
    // Filled once in init and not changed afterwards by this class.
    override val highlight: MutableSet<String> = HashSet()

    init {
        // Tokens are parsed with globbing disabled, so the query built below never depends on
        // wildcard handling.
        val qKana = QueryKana.parse(this.term, r, noGlobbing = true)
        val queries = LinkedList<DBQuery>()
        // Kana and kanji are stripped, and what remains is later split into the words matched
        // against meanings.
        val words = this.term.removeKanaKanji()
        // If any token has untranslatable romaji, all kanji and reading clauses are skipped,
        // leaving only pinyin and meaning clauses.
        if (!qKana.incorrectlyRomanized()) {
            qKana.list.forEach { q ->
                if (!q.isIncorrectlyRomanized) {
                    // The raw token is matched as a substring of the kanji field, independent of
                    // matchJP.
                    queries += DBQuery.term("kanji", q.query, MatcherEnum.Substring, true)
                    if (q.katakana.isNotBlank()) {
                        // The katakana form is tried against both onyomi and kunyomi, while the
                        // hiragana form below goes to kunyomi and namae.
                        queries += DBQuery.term("onyomi", q.katakana, matchJP, true)
                        queries += DBQuery.term("kunyomi", q.katakana, matchJP, true)
                    }
                    if (q.hiragana.isNotBlank()) {
                        queries += DBQuery.term("kunyomi", q.hiragana, matchJP, true)
                        queries += DBQuery.term("namae", q.hiragana, matchJP, true)
                    }
                }
            }
        }
        // Pinyin clauses are added for every token, even when romanization failed.
        qKana.list.forEach { q ->
            queries += DBQuery.term("pinyin", q.query, MatcherEnum.Substring, true)
        }
        val meaningWords = words.splitToWords(false)
        val m = meaningWords.map { DBQuery.term("meanings", it, matchSense, false) }
        // Every meaning word must match, so a term with two words requires both in one entry, and
        // this group counts as a single alternative of the OR.
        if (m.isNotEmpty()) {
            queries += DBQuery.and(m)
        }
        // Any one clause is enough to match, and the JLPT and grade filters below are then added
        // as mandatory conjunctions.
        var q: DBQuery = DBQuery.or(queries)
        if (jlpt != null) {
            // The level is stored in the index as its numeric jlpt value rendered as text.
            q = DBQuery.and(q, DBQuery.term("jlpt", jlpt.jlpt.toInt().toString()))
        }
        if (grade != null) {
            q = DBQuery.and(q, DBQuery.term("grade", grade.toString()))
        }
        dbQuery = q
        // Shows the term, then all tokens' hiragana joined by spaces, then their katakana, with
        // blank forms left out.
        displayableQuery = if (!qKana.incorrectlyRomanized())
            "${this.term}/${qKana.getHiragana()}/${qKana.getKatakana()}"
        else
            this.term

        highlight.add(this.term)
        if (!qKana.incorrectlyRomanized())
            qKana.list.forEach {
                highlight.add(it.hiragana)
                highlight.add(it.katakana)
            }
        highlight.addAll(meaningWords)
    }

    override fun search(canceled: AtomicBoolean): List<EntryInfo> {
        // Returns at most 100 hits, most common first, and the caller can abort the search through
        // canceled.
        val docs = newKanjidicSearch().search(dbQuery, Kanjidic2Entry::class.java,
                100, SORT_MOST_COMMON_FIRST, canceled)
        val entries = docs.kanjidicToEntryRefs()
        return entries.toInfos()
    }

    override fun producesKanjidicEntriesOnly(): Boolean = true

    override fun toString(): String {
        return this::class.java.simpleName + "{" + term + ": " + dbQuery + "}"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as KanjidicQuery
        // Two instances with equal DBQuery are equal even if their term or highlight sets differ.
        return dbQuery == other.dbQuery
    }

    override fun hashCode(): Int {
        return dbQuery.hashCode()
    }

    companion object {
        /**
         * Returns null for a null or blank term, or for one that becomes blank once invalid
         * characters are replaced.
         */
        fun search(term: String?, matchJP: MatcherEnum, matchSense: MatcherEnum, r: IRomanization, jlpt: JLPTLevel?, grade: Int?): ITermQuery? {
            if (term.isNullOrBlank())
                return null
            val savedTerm = LuceneSearchUtils.replaceInvalidCharsWithSpace(term, true)
            val process = savedTerm.trim()
            if (process.isBlank())
                return null
            // A term with any kanji skips the reading and meaning search entirely and is resolved
            // kanji by kanji, without matchJP, matchSense or r.
            if (process.containsKanji())
                // distinct makes a repeated kanji resolve only once, so 人人 yields one entry.
                return KanjidicQuery.resolve(process.kanjis.distinct(), jlpt, grade)
            return KanjidicQuery(process, matchJP, matchSense, r, jlpt, grade)
        }

        /**
         * JvmOverloads gives Java callers overloads that omit the defaulted trailing parameters.
         */
        @JvmStatic @JvmOverloads
        fun resolve(kanjis: List<Kanji>,
                    jlpt: JLPTLevel?, grade: Int?,
                    mockUnknownKanjis: Boolean = false,
                    strokeResolver: ((Kanji) -> Int?)? = null): ITermQuery = ResolveKanjis(kanjis, jlpt, grade, mockUnknownKanjis, strokeResolver)

        fun resolve(kanji: Kanji,
                    mockUnknownKanjis: Boolean = false,
                    strokeResolver: ((Kanji) -> Int?)? = null): ITermQuery = resolve(listOf(kanji), null, null, mockUnknownKanjis, strokeResolver)

        fun skip(skip: SkipCode): ITermQuery = SkipQuery(skip)

        val SORT_LEAST_STROKES_FIRST = Sort(SortField("stroke", 10), SortField("common", 4))
        val SORT_MOST_COMMON_FIRST = Sort(SortField("common", 4))
        /**
         * The true flag reverses the order on jlpt, and ties are then ordered by commonness.
         */
        val SORT_JLPT_THEN_MOST_COMMON_FIRST = Sort(SortField("jlpt", 4, true), SortField("common", 4))
        val SORT_LEAST_HEISIG3_FIRST = Sort(SortField("heisig3", 4))
        val SORT_LEAST_HEISIG6_FIRST = Sort(SortField("heisig6", 4))

        @JvmStatic
        fun findByParts(parts: String, minStrokeCount: Int?, maxStrokeCount: Int?): ITermQuery {
            // the fullwidth vertical bar is not accepted as a part; the radical 丨 must be used instead
            require(!parts.contains('\uFF5C')) { "Parameter parts: invalid value $parts: must not contain ｜, use 丨 instead" }
            return SearchByParts(parts, minStrokeCount, maxStrokeCount)
        }

        fun searchByGrade(joyo: Set<Int>, jlpt: EnumSet<JLPTLevel>, heisig: Set<Int>, sort: Sort): ITermQuery {
            return SearchByGrade(joyo, jlpt, heisig, sort)
        }

        fun directJunctures(part: JpCharacter): ITermQuery = SearchByDirectJunctures(part)
    }
}

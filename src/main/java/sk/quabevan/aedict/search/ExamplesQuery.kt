/*
 * Turns user input or a dictionary entry into Lucene queries over example sentences and runs them.
 * Builder.forGenericEnJpTerm parses the input into one or more QueryKana parts. getQuery turns
 * each part into an ExamplesQuery that ORs its kana, katakana and gloss alternatives. qjoin merges
 * several parts with AND or OR. Input flagged by incorrectlyRomanized() falls back to a pure gloss
 * search in forSenseTerm. search runs the stored DBQuery, then stably reorders hits so sentences
 * with senses in the primary gloss language come first, using the moveTo helper.
 */
package sk.quabevan.aedict.search

import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.toInfos
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.inflection.Deinflections
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.kanji.containsKanaOrKanji
import sk.quabevan.aedict.kanji.containsRomaji
import sk.quabevan.aedict.kanji.replaceKanaKanjiWith
import sk.quabevan.aedict.search.impl.MultiExamplesSearch
import sk.quabevan.aedict.search.lucene.DBQuery
import sk.quabevan.aedict.search.lucene.LuceneSearchUtils
import sk.quabevan.aedict.search.lucene.LuceneSearchUtils.Companion.replaceInvalidCharsWithSpace
import sk.quabevan.aedict.util.Language
import sk.quabevan.aedict.util.filterNotBlank
import sk.quabevan.aedict.util.splitToWords

/**
 * Searches using Lucene full-text index.
 *
 * @param term user entered search string to be displayed
 * @param dbQuery the database query (see [LuceneSearchUtils]).
 *
 * @param highlight strings that should be highlighted
 * @param maxResults max number of results
 */
class ExamplesQuery
/**
 * Private, so instances come only from the companion factories, which have already cleaned and
 * validated the terms.
 */
private constructor (
        override val dbQuery: DBQuery,
        override val term: String,
        override val displayableQuery: String,
        override val highlight: Set<String>,
        private val primaryGlossLanguage: Language,
        private val maxResults: Int
) : ITermQuery {
    // A single query with no sub-queries; joined queries are flattened into one DBQuery by qjoin
    // instead.
    override val delegates: List<ITermQuery> get() = emptyList()

    init {
        require(!term.isBlank()) {"term is blank" }
        require(!displayableQuery.isBlank()) { "displayableQuery is blank" }
        require(maxResults > 0) { "Parameter maxResults: invalid value $maxResults: must be 1 or greater" }
    }

    override val dictionaryClass: DictionaryMeta.DictionaryClass
        get() = DictionaryMeta.DictionaryClass.EXAMPLE_SENTENCES

    // Fetches at most maxResults hits and passes the canceled flag through; boost only reorders
    // them and never drops any, before they are converted to infos.
    override fun search(canceled: AtomicBoolean): List<EntryInfo> {
        val q = MultiExamplesSearch.newSearch().findByQuery(dbQuery, term, maxResults, canceled).boost(primaryGlossLanguage)
        return q.toInfos()
    }

    override fun toString(): String = this::class.java.simpleName + "{" + term + ": " + dbQuery + "}"

    // Only highlight and dbQuery count, so two queries differing only in term, display text,
    // language or maxResults compare equal.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (null == other || this.javaClass != other.javaClass) return false

        other as ExamplesQuery

        if (highlight != other.highlight) return false
        if (dbQuery != other.dbQuery) return false

        return true
    }

    // Built from the same two fields as equals, which keeps equal queries hashing alike.
    override fun hashCode(): Int {
        var result = dbQuery.hashCode()
        result = 31 * result + highlight.hashCode()
        return result
    }

    override val deinflections: Deinflections? get() = null
    override fun producesKanjidicEntriesOnly(): Boolean = false

    companion object {
        @JvmStatic
        fun examplesFor(entry: EntryRef, primaryGlossLanguage: Language, maxResults: Int): ITermQuery? {
            // Each kanji form is cleaned, blanks are dropped, and it is trimmed, then matched as a
            // substring anywhere in a sentence.
            val senseTerms = entry.kanjis.map { replaceInvalidCharsWithSpace(it) }.filterNotBlank().map { DBQuery.jp(it.trim(), MatcherEnum.Substring) }
            val alternativeSenseTerms = entry.readings.map { replaceInvalidCharsWithSpace(it) }.filterNotBlank().map { DBQuery.jp(it.trim(), MatcherEnum.Substring) }

            // Readings and kanji forms go into separate OR groups ANDed together, so a sentence
            // must contain one reading and one kanji form. With no kanji, only the reading group
            // remains.
            val queries = ArrayList<DBQuery>()
            if (alternativeSenseTerms.isNotEmpty()) queries.add(DBQuery.or(alternativeSenseTerms))
            if (senseTerms.isNotEmpty()) queries.add(DBQuery.or(senseTerms))

            // An entry whose kanji and readings are all blank after cleaning gets no query.
            if (queries.isEmpty()) return null

            // Term and display text are both the kanji joined with commas, then the readings in
            // brackets; every kanji form and reading is highlighted.
            return ExamplesQuery(DBQuery.and(queries),
                    entry.kanjis.joinToString() + " [" + entry.readings.joinToString() + "]",
                    entry.kanjis.joinToString() + " [" + entry.readings.joinToString() + "]",
                    entry.kanjis.toMutableSet().also { it.addAll(entry.readings) },
                    primaryGlossLanguage,
                    maxResults)
        }

        /**
         * Stable partition. With [A(en), B(de), C(en)] and en preferred the result is [A, C, B].
         * Each entry must have a non-null examplesEntry, or the !! throws.
         */
        private fun List<EntryRef>.boost(preferredSenseLang: Language?): List<EntryRef> {
            val origList = this
            val size = origList.size
            // Empty input or no preferred language returns the same list instance untouched.
            if (size == 0 || preferredSenseLang == null) return origList
            val newList = ArrayList<EntryRef>(size)
            // Copies into a LinkedList so the caller's list is not mutated and removal while
            // iterating stays cheap.
            val tmpList = LinkedList<EntryRef>(origList)
            tmpList.moveTo(newList) { it.examplesEntry!!.senses.languages.contains(preferredSenseLang) }
            newList.addAll(tmpList)
            // Guards the invariant that boosting only reorders.
            require(newList.size == size) {
                "Original list size=$size, boosted list size=${newList.size}"
            }
            return newList
        }

        private fun forGenericEnJpTerm(term: String?, b: Builder): ExamplesQuery? {
            term ?: return null
            // The cleaned copy is used only for the blank check and the gloss fallback;
            // QueryKana.parse still receives the raw term.
            val term2 = replaceInvalidCharsWithSpace(term, true)
            if (term2.isBlank()) return null
            try {
                val queries = QueryKana.parse(term, b.r, true)
                if (queries.list.isEmpty()) return null
                // Input the parser flags via incorrectlyRomanized() is searched as English gloss
                // words only.
                if (queries.incorrectlyRomanized()) return b.forSenseTerm(term2)

                // Parts that yield no query are dropped. A single survivor is returned as is, and
                // two or more are joined.
                return queries.list.map {getQuery(it, b)}.filterNotNull().let {
                    if (it.isEmpty()) null
                    else if (it.size == 1) it.single()
                    else qjoin(term = term, queries = it, and = b.combineSpaceSeparatedTermsWithAnd)
                }
            } catch (e: Exception) {
                // Any failure is rethrown with the term and its UTF-8 bytes encoded by
                // encodeBase64, so the exact input can be reproduced.
                throw RuntimeException("Failed to analyze '$term' (${term.toByteArray(Charsets.UTF_8).encodeBase64()})", e)
            }
        }

        private fun getQuery(qk: QueryKana, b: Builder): ExamplesQuery? {
            // The ordered set drops duplicate alternatives, for example when jpTerm equals the
            // hiragana form, while keeping insertion order.
            val queries = LinkedHashSet<DBQuery>()

            val senseTerm = qk.query
            val senseTerm2 = replaceInvalidCharsWithSpace(qk.query, true)
            val highlight = HashSet<String>()

            // Kana conversions are searched only when the part contains romaji; pure kana or kanji
            // input relies on jpTerm alone.
            if (qk.hiragana.isNotBlank() && qk.isContainsRomaji()) {
                val hiraganas = mutableListOf(qk.hiragana)
                // Hepburn writes ji/zu for both variants of these kana, so search for the alternatives too
                if (qk.r == IRomanization.HEPBURN) {
                    val hiragana = qk.hiragana
                    // Each substitution replaces every occurrence and yields its own variant. No
                    // variant combines both substitutions.
                    if (hiragana.contains("\u3058")) hiraganas.add(hiragana.replace('\u3058', '\u3062'))
                    if (hiragana.contains("\u305a")) hiraganas.add(hiragana.replace('\u305a', '\u3065'))
                }
                hiraganas.forEach {
                    queries.add(DBQuery.jp(it, b.matchJP))
                }
                highlight.addAll(hiraganas)
            }

            if (qk.isContainsRomaji()) {
                queries.add(DBQuery.jp(qk.katakana, b.matchJP))
                highlight.add(qk.katakana)
            }

            // jpTerm is always an alternative, whatever the input script.
            queries.add(DBQuery.jp(qk.jpTerm, b.matchJP))

            // Strips kana and kanji to leave any Latin words. A gloss query is added only if those
            // words contain romaji and glossAnyWordOrder returns non-null.
            val senseNonRomaji = senseTerm2.replaceKanaKanjiWith(' ').trim()
            if (senseNonRomaji.isNotBlank() && senseNonRomaji.containsRomaji()) DBQuery.glossAnyWordOrder(senseNonRomaji, b.matchSense, b.primaryGlossLanguage)?.let { queries.add(it) }
            val generatedQuery = DBQuery.or(queries)
            // Romaji-only input is shown as input/hiragana/katakana so the user sees what was
            // searched; otherwise the raw term is shown.
            val displayedTerm = if (!senseTerm.containsKanaOrKanji()) senseTerm + "/" + qk.hiragana + "/" + qk.katakana else senseTerm
            highlight.add(qk.jpTerm)
            if (senseNonRomaji.isNotBlank()) highlight.addAll(senseNonRomaji.splitToWords(false))

            return ExamplesQuery(generatedQuery, senseTerm, displayedTerm, highlight, b.primaryGlossLanguage, b.maxResults)
        }

        /**
         * The joined query keeps the caller's full term, a comma-joined display, the union of
         * highlights, and the language and maxResults of the first part.
         */
        private fun qjoin(term: String, queries: List<ExamplesQuery>, and: Boolean): ExamplesQuery {
            require(queries.size >= 2) { "Parameter queries: invalid value $queries: must contain 2 or more items" }

            val o = queries[0]
            val dbQueries = ArrayList<DBQuery>()
            val termDisplay = ArrayList<String>()
            val highlight = HashSet<String>()
            for (query in queries) {
                dbQueries.add(query.dbQuery)
                termDisplay.add(query.displayableQuery)
                highlight.addAll(query.highlight)
            }
            val generatedQuery = if (and) DBQuery.and(dbQueries) else DBQuery.or(dbQueries)
            return ExamplesQuery(generatedQuery, term, termDisplay.joinToString(), highlight, o.primaryGlossLanguage, o.maxResults)
        }

        /**
         * Words are deduplicated in first-seen order; the same words become the highlight set.
         */
        private fun Builder.forSenseTerm(sense: String): ExamplesQuery? {
            if (sense.isBlank()) return null

            val sense2 = replaceInvalidCharsWithSpace(sense, true)
            val words = LinkedHashSet<String>(sense2.splitToWords(false))
            if (words.isEmpty()) return null

            val q = DBQuery.glossAnyWordOrder(words, this.matchSense, this.primaryGlossLanguage, combineSpaceSeparatedTermsWithAnd) ?: return null
            return ExamplesQuery(q, sense, sense2, words, this.primaryGlossLanguage, this.maxResults)
        }
    }
    // Settings are read each time a query is built, so changing them affects only later builds.
    // Defaults are 100 results, AND joining, prefix kana matching and exact gloss matching.
    class Builder(var r: IRomanization, val primaryGlossLanguage: Language) {
        var maxResults: Int = 100
        var combineSpaceSeparatedTermsWithAnd: Boolean = true
        var matchJP: MatcherEnum = MatcherEnum.StartsWith
        var matchSense: MatcherEnum = MatcherEnum.Exact

        /**
         * Terms recognised by HodorQuery.isHodor bypass example parsing entirely.
         */
        fun forGenericEnJpTerm(term: String?): ITermQuery? {
            return if (HodorQuery.isHodor(term)) HodorQuery(true, term!!)
            else ExamplesQuery.forGenericEnJpTerm(term, this)
        }
    }
}

/**
 * Moves matching elements to target in iteration order and removes them from this list, leaving
 * non-matching ones in their original order.
 */
inline fun <T> LinkedList<out T>.moveTo(
        target: MutableCollection<in T>,
        predicate: (T) -> Boolean
) {
    val iterator = iterator()
    while (iterator.hasNext()) {
        val o = iterator.next()
        if (predicate(o)) {
            target.add(o)
            iterator.remove()
        }
    }
}

/*
 * Runs Lucene queries against a dictionary index stored on disk and turns each hit into an object
 * read from a stored binary field; companion helpers clean or check user text before it becomes
 * query syntax. The constructor opens the directory, reader and searcher in that order, and close
 * releases them in reverse. A search parses the query string with a parser cached per thread,
 * collects hits through a wrapper that honours a cancel flag, then reads the "obj" field of each
 * hit. Instances compare equal by dictionary ID alone.
 */
package sk.quabevan.aedict.search.lucene

import java.io.Closeable
import java.io.File
import java.lang.ref.SoftReference
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

import org.apache.lucene.analysis.standard.StandardAnalyzer
import org.apache.lucene.index.IndexReader
import org.apache.lucene.queryParser.QueryParser
import org.apache.lucene.search.Collector
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.Query
import org.apache.lucene.search.Scorer
import org.apache.lucene.search.Sort
import org.apache.lucene.search.TopDocs
import org.apache.lucene.search.TopFieldCollector
import org.apache.lucene.search.TopScoreDocCollector
import org.apache.lucene.store.Directory
import org.apache.lucene.store.FSDirectory
import org.apache.lucene.util.Version
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Writable
import sk.quabevan.aedict.util.Writables
import sk.quabevan.aedict.util.closeQuietly

class LuceneSearchUtils(private val dictionaryID: DictionaryMeta.DictionaryID,
                        dictionaryLocation: File) : ISearchUtils, Closeable {
    private val directory: Directory
    private val reader: IndexReader
    private val searcher: IndexSearcher

    /**
     * Per-thread cached query parser; recreated when the soft reference has been cleared.
     */
    private val parser: QueryParser
        get() {
            // Each thread keeps its own parser, so concurrent searches never share one; the soft
            // reference lets the garbage collector drop it under memory pressure, after which a
            // new one is built here.
            var parser = PARSERS.get()?.get()
            if (parser == null) {
                parser = QueryParser(LUCENE_VERSION, null, newAnalyzer())
                // Pins the parser locale so parsing does not follow the device default.
                parser.locale = Locale.US
                PARSERS.set(SoftReference<QueryParser>(parser))
            }
            return parser
        }

    override fun toString(): String {
        return "LuceneSearchUtils{" +
                dictionaryID +
                '}'
    }

    /**
     * Two instances opened on different locations but with the same dictionary ID are equal and
     * hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as LuceneSearchUtils
        return dictionaryID == that.dictionaryID
    }

    override fun hashCode(): Int {
        return dictionaryID.hashCode()
    }

    init {
        // Holds the resources opened so far; if any step throws, those already open are closed
        // newest first (searcher, reader, directory) and the error is rethrown, so a failed reader
        // open does not leave the directory open.
        val opened = ArrayList<Closeable>()
        try {
            directory = FSDirectory.open(dictionaryLocation)
            opened.add(directory)
            reader = IndexReader.open(directory)
            opened.add(reader)
            searcher = IndexSearcher(reader)
            opened.add(searcher)
        } catch (e: Throwable) {
            opened.asReversed().forEach { it.closeQuietly() }
            throw e
        }
    }

    override fun close() {
        searcher.closeQuietly()
        reader.closeQuietly()
        directory.closeQuietly()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T: Boxable> toWritables(docs: TopDocs, resultClass: Class<T>,
                                         fieldContainingWritable: String): List<T> {
        // Hits keep the order of TopDocs, which is score order or sort order, and each stored
        // document is decoded with Writables.read.
        val scoreDocs = docs.scoreDocs
        val results = ArrayList<T>(scoreDocs.size)
        scoreDocs.forEach { scoreDoc ->
            val doc = searcher.doc(scoreDoc.doc)!!
            // A hit without the field ends the whole search; search wraps this
            // IllegalStateException in a RuntimeException.
            val binaryValue = doc.getBinaryValue(fieldContainingWritable) ?:
                    throw IllegalStateException("The binary value for document is missing: field $fieldContainingWritable is not present. Doc: $doc")
            // The cast relies on resultClass also being a Writable, which the Boxable bound alone
            // does not ensure.
            val wordId = Writables.read(resultClass as Class<Writable>, binaryValue) as T
            results.add(wordId)
        }
        return results
    }

    override fun <T : Boxable> search(query: DBQuery,
                                      resultClass: Class<T>,
                                      maxResults: Int,
                                      sort: Sort?,
                                      canceled: AtomicBoolean): List<T> {
        require(maxResults >= 1) { "Parameter maxResults: invalid value $maxResults: must be 1 or greater" }
        val startTime = System.currentTimeMillis()
        try {
            val priorityLuceneQuery = parser.parse(query.queryAsString)
            val docs = cancelableSearch(priorityLuceneQuery, maxResults, sort, canceled)
            val words = toWritables(docs, resultClass, "obj")
            val time = System.currentTimeMillis() - startTime
            // Only queries that take 20 ms or more are logged.
            if (time >= 20)
                log.debug("$dictionaryID: Query $query produced ${words.size} results (result size was limited to $maxResults) in $time ms; wrapped as ${resultClass.simpleName}")
            return words
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw RuntimeException("Failed to run query $query: ${query.queryAsString}", e)
        }
    }

    private fun cancelableSearch(priorityLuceneQuery: Query,
                                 maxResults: Int,
                                 sort: Sort?,
                                 canceled: AtomicBoolean): TopDocs {
        // The hit count is limited to the index size but kept at 1 or more. For example,
        // maxResults 100 with maxDoc 40 gives 40, and an empty index with maxDoc 0 gives 1.
        val realCollector = min(maxResults, max(reader.maxDoc(), 1)).let { maxNumberOfResults ->
            if (sort == null){
                // Without a sort, hits are ranked by relevance score; with a sort,
                // TopFieldCollector orders them by the sort fields and does not track scores.
                TopScoreDocCollector.create(maxNumberOfResults, null, false)
            } else {
                TopFieldCollector.create(sort, maxNumberOfResults, true, false, false, false)
            }
        }
        // Lucene drives the wrapper, but the hits build up in realCollector, which is why topDocs
        // is read from it and not from the wrapper.
        val collector = wrapCancelable(realCollector, canceled)
        searcher.search(priorityLuceneQuery, collector)
        return realCollector.topDocs()
    }

    /**
     * Delegates to the given collector, throwing [CancellationException] on every call once [canceled] is set.
     */
    private fun wrapCancelable(c: Collector, canceled: AtomicBoolean): Collector {
        // The flag is checked on every callback, so setting it stops the search at the next hit or
        // segment change; if it is set after the last callback, the results are returned as usual.
        return object: Collector() {
            private fun checkNotCanceled(): Collector {
                if (canceled.get())
                    throw CancellationException()
                return c
            }

            override fun setScorer(scorer: Scorer) {
                checkNotCanceled().setScorer(scorer)
            }

            override fun collect(doc: Int) {
                checkNotCanceled().collect(doc)
            }

            override fun setNextReader(reader: IndexReader, docBase: Int) {
                checkNotCanceled().setNextReader(reader, docBase)
            }

            override fun acceptsDocsOutOfOrder(): Boolean {
                return checkNotCanceled().acceptsDocsOutOfOrder()
            }
        }
    }

    /**
     * When the object is garbage collected, this runs close through closeQuietly, which also
     * covers the case where close has already been called.
     */
    protected fun finalize() {
        this.closeQuietly()
    }

    companion object {
        @JvmStatic
        val LUCENE_VERSION: Version = Version.LUCENE_30

        /**
         * Static, so every instance used on one thread shares that thread's parser.
         */
        private val PARSERS = ThreadLocal<SoftReference<QueryParser>>()

        private val log: Logger = LoggerFactory.getLogger(LuceneSearchUtils::class.java)

        /**
         * These characters carry meaning in Lucene query syntax.
         */
        private val INVALID_CHARS_NOGLOB_STR = "+-&|!(){}[]^\"~:\\"

        private val INVALID_CHARS_NOGLOB = INVALID_CHARS_NOGLOB_STR.toSet()

        /**
         * Adds the glob wildcards in both ASCII and full-width forms.
         */
        private val INVALID_CHARS = (INVALID_CHARS_NOGLOB_STR + "*?＊？").toSet()

        @JvmStatic
        fun checkContainsValidCharacters(term: String, paramName: String, allowGlobbingChars: Boolean): String {
            // Rejects a term only when every character is whitespace or invalid: "a+b" passes, "+
            // -" and "" fail.
            if (containsInvalidCharsAndWhitespaceOnly(term, allowGlobbingChars))
                throw RuntimeException("$paramName: got $term: must be present and must not be whitespace-only and " +
                        "must not contain the following characters: ${INVALID_CHARS.joinToString("")}")
            else
                return term
        }

        @JvmStatic
        fun containsInvalidCharsAndWhitespaceOnly(term: String?, allowGlobbingChars: Boolean = false): Boolean {
            // The sets look reversed but are not: allowing globbing picks the set without '*' and
            // '?', so those count as ordinary characters. For example, "*" is accepted with
            // allowGlobbingChars and rejected without it.
            val invalidChars = if (allowGlobbingChars) INVALID_CHARS_NOGLOB else INVALID_CHARS
            return term == null || term.all({ it.isWhitespace() || invalidChars.contains(it) })
        }

        @JvmStatic
        fun newAnalyzer(): StandardAnalyzer {
            // An empty stop-word set, so the analyzer drops no words.
            return StandardAnalyzer(LUCENE_VERSION, emptySet<String>())
        }

        @JvmStatic
        fun removeInvalidChars(term: String, includingGlobbingChars: Boolean = true): String {
            return replaceInvalidCharsWith(term, "", includingGlobbingChars)
        }

        @JvmStatic
        fun replaceInvalidCharsWithSpace(term: String, includingGlobbingChars: Boolean = true): String {
            // Replaced characters become spaces before trimming: "(cat)" gives " cat " and then
            // "cat", while removeInvalidChars gives "cat" with no trim.
            return replaceInvalidCharsWith(term, " ", includingGlobbingChars).trim()
        }

        private fun replaceInvalidCharsWith(term: String,
                                            replaceWith: String,
                                            includingGlobbingChars: Boolean): String {
            // The capacity is only a starting size; the loop below works on the untrimmed term, so
            // the builder may grow past it.
            val result = StringBuilder(term.trim().length)
            val invalidChars = if (includingGlobbingChars) INVALID_CHARS else INVALID_CHARS_NOGLOB
            term.forEach { ch ->
                if (invalidChars.contains(ch))
                    result.append(replaceWith)
                else
                    result.append(ch)
            }
            return result.toString()
        }
    }
}

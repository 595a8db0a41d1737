/*
 * Looks up kanji by SKIP code in the KANJIDIC2 dictionary. The search method opens a kanjidic
 * search, checks for cancellation, and runs an exact match on the "skip" field, capped at 200 hits
 * and ordered most common first. It then re-sorts the hits by radicals and wraps them as entry
 * infos. It reports no delegates, database query, deinflections or highlights, and returns
 * kanjidic entries only.
 */
package sk.quabevan.aedict.search

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import org.slf4j.LoggerFactory

import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.Kanjidic2Entry
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.SkipCode
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.dict.kanjidicToEntryRefs
import sk.quabevan.aedict.dict.toInfos
import sk.quabevan.aedict.inflection.Deinflections
import sk.quabevan.aedict.search.lucene.DBQuery
import sk.quabevan.aedict.search.lucene.ISearchUtils

internal data class SkipQuery(private val skip: SkipCode) : ITermQuery {

    override val delegates: List<ITermQuery> get() {
        return emptyList()
    }

    override val dbQuery: DBQuery? get() {
        return null
    }

    override val dictionaryClass: DictionaryMeta.DictionaryClass get() {
        return DictionaryMeta.DictionaryClass.KANJIDIC2
    }

    /**
     * The string form of the SKIP code serves both as the query term and in the displayed text.
     */
    override val term: String get() {
        return skip.toSkip()
    }

    override val displayableQuery: String get() {
        return "Skip code: ${skip.toSkip()}"
    }


    @Throws(CancellationException::class, Exception::class)
    override fun search(canceled: AtomicBoolean): List<EntryInfo> {
        val u = newKanjidicSearch()
        // Cancellation is checked once before the lookup, and the flag is also passed on to the
        // search.
        if (canceled.get()) {
            throw CancellationException()
        }
        val r = findBySkip(u, skip, 200, canceled)
        log.debug("Done, found ${r.size} kanji(s)")

        return r.kanjidicToEntryRefs().toInfos()
    }

    override val deinflections: Deinflections? get() {
        return null
    }

    override val highlight: MutableSet<String>? get() {
        return null
    }

    override fun producesKanjidicEntriesOnly(): Boolean {
        return true
    }

    companion object {
        @JvmStatic
        private val log = LoggerFactory.getLogger(SkipQuery::class.java)

        @Throws(IOException::class)
        private fun findBySkip(u: ISearchUtils, skip: SkipCode, maxResults: Int, canceled: AtomicBoolean): List<Kanjidic2Entry> {
            val r = u.search(
                DBQuery.term("skip", skip.toSkip(), MatcherEnum.Exact, false),
                Kanjidic2Entry::class.java, maxResults, KanjidicQuery.SORT_MOST_COMMON_FIRST, canceled
            )

            // sort by radicals to fulfill semantics of skip kanjidic search.
            return r.sortedBy { it.radicals }
        }
    }
}

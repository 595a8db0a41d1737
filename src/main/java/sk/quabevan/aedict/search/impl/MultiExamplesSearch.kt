/*
 * Searches several example-sentence dictionaries in turn, preferred ones first, and concatenates
 * their results until maxResults is reached or the search is canceled. newSearch falls back to a
 * plain ExamplesSearch when only one such dictionary is installed.
 */
package sk.quabevan.aedict.search.impl

import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.download.DictionaryFS
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryClass
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.search.lucene.DBQuery
import sk.quabevan.aedict.util.toLinkedSet

data class MultiExamplesSearch private constructor(private val ids: LinkedHashSet<DictionaryMeta>): IExamplesSearch {

    companion object {

        /**
         * More preferred dictionaries, this will prioritize searches in the given order
         */
        private val PREFERRED = listOf(DictionaryID.KOTOWAZA)

        /**
         * Ranks a dictionary by its position in PREFERRED, unlisted ones last: KOTOWAZA gets 0,
         * anything else 1, and the stable sortedBy keeps the rest in loaded order.
         */
        internal fun prefer(meta: DictionaryMeta): Int {
            val i = PREFERRED.indexOf(meta.id)
            return if (i < 0) PREFERRED.size else i
        }

        @JvmStatic
        fun newSearch(): IExamplesSearch {
            val local = DictionaryFS.loadLocalMeta()
            val engines = local.findByClass(DictionaryClass.EXAMPLE_SENTENCES).sortedBy { prefer(it) }.toLinkedSet()
            if (engines.isEmpty()) {
                throw IllegalArgumentException("Invalid state: no dictionaries with class EXAMPLE_SENTENCES found - expected to find at least Tatoeba. Available dictionaries: $local")
            }
            // The constructor rejects fewer than two dictionaries, so a single one gets a plain
            // ExamplesSearch.
            return if (engines.size == 1) {
                ExamplesSearch(engines.first())
            } else {
                MultiExamplesSearch(engines)
            }
        }
    }

    init {
        require (ids.size > 1) { "Parameter engines: invalid value $ids: must be 2 or more" }
    }

    override fun findByQuery(
        query: DBQuery,
        term: Any,
        maxResults: Int,
        canceled: AtomicBoolean
    ): List<EntryRef> {
        val ret = ArrayList<EntryRef>();

        for (id in ids) {
            if (canceled.get()) {
                break
            }
            // A new ExamplesSearch is created for each dictionary on every call; its index comes
            // from LuceneCache.
            val search = ExamplesSearch(id)

            if (canceled.get() || ret.size >= maxResults) {
                break
            }
            // Asks only for the remaining quota: with maxResults 10 and 4 hits so far, the next
            // dictionary gets 6. A maxResults of 0 returns an empty list without searching.
            ret.addAll(search.findByQuery(query, term, maxResults - ret.size, canceled))

            if (ret.size >= maxResults) {
                break
            }
        }

        return ret
    }
}

/*
 * Searches one example-sentence dictionary without sorting and converts ExamplesEntry hits into
 * EntryRefs tied to that dictionary.
 */
package sk.quabevan.aedict.search.impl

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.ExamplesEntry
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.dict.examplesToEntryRefs
import sk.quabevan.aedict.search.lucene.DBQuery
import sk.quabevan.aedict.search.lucene.ISearchUtils

/**
 * Search engine for examples.
 */
class ExamplesSearch(private val dic: DictionaryMeta) : IExamplesSearch {

    /**
     * Fetched once at construction; the object LuceneCache.get returns looks up and read-locks the
     * cached index on every search call.
     */
    private val utils: ISearchUtils = LuceneCache.get(dic.id)

    override fun findByQuery(
        query: DBQuery,
        term: Any,
        maxResults: Int,
        canceled: AtomicBoolean
    ): List<EntryRef> {
        try {
            return utils.search(query, ExamplesEntry::class.java, maxResults, null, canceled)
                .examplesToEntryRefs(dic)
        } catch (e: IOException) {
            // Only IOExceptions are rewrapped, adding the term to the message; other exceptions
            // pass through as thrown.
            throw IOException("Search for $term failed: ${e.message}", e)
        }
    }
}

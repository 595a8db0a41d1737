/*
 * Runs JMDict queries through an ISearchUtils and turns JMDictEntry hits into EntryRefs tagged
 * with the instance's DictionaryMeta. Equality, hashing and toString depend only on that meta, and
 * every query uses the shared SORT.
 */
package sk.quabevan.aedict.search.impl

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import org.apache.lucene.search.Sort
import org.apache.lucene.search.SortField

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.dict.toEntryRefs
import sk.quabevan.aedict.search.lucene.DBQuery
import sk.quabevan.aedict.search.lucene.ISearchUtils

class EdictSearch(private val origin: DictionaryMeta, private val utils: ISearchUtils):
    IJMDictSearch {

    companion object {
        /**
         * Orders hits by the "common" field first and breaks ties with "kc".
         */
        private val SORT = Sort(SortField("common", 10),
            SortField("kc", 8))

        /**
         * @return THE default EDICT dictionary
         */
        @JvmStatic
        @Throws(IOException::class)
        fun newDefaultJMDict(): IJMDictSearch {
            // LuceneCache.getJMDict throws IllegalStateException when EDICT_JB is missing from the
            // local dictionary metadata.
            return LuceneCache.getJMDict(DictionaryMeta.DictionaryID.EDICT_JB)
        }
    }

    override fun toString(): String {
        return "EdictSearch{" +
                origin +
                '}';
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as EdictSearch
        return origin == other.origin;
    }

    override fun hashCode(): Int {
        return origin.hashCode()
    }

    override fun findByQuery(query: DBQuery, maxResults: Int, canceled: AtomicBoolean): List<EntryRef> {
        // This check runs before the try, so a bad count escapes as IllegalArgumentException
        // instead of being wrapped.
        require(maxResults > 0) { "Parameter maxResults: invalid value $maxResults: must be 1 or greater" }
        try {
            return utils.search(query, JMDictEntry::class.java, maxResults, SORT, canceled).toEntryRefs(origin)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw RuntimeException("Failed to run query $query", e)
        }
    }
}

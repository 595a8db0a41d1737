package sk.quabevan.aedict.search.impl

import java.util.concurrent.atomic.AtomicBoolean

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.download.DictionaryFS
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.search.lucene.DBQuery

/**
 * Searches multiple JMDicts (EDICT_JB and maybe some other downloaded dicts) at once.
 *
 */
data class MultiJMDictSearch(private val ids: LinkedHashSet<DictionaryMeta.DictionaryID>) : IJMDictSearch {
	private val log: Logger = LoggerFactory.getLogger(javaClass)

	init {
		// Zero or one dictionary is handled by newSearch, which returns a single engine instead.
		require(ids.size > 1) { "Parameter engines: invalid value $ids: must be 2 or more"}
	}

	override fun findByQuery(query: DBQuery, maxResults: Int, canceled: AtomicBoolean): List<EntryRef> {
		log.debug("Searching for $query max=$maxResults in $ids")

		val ret = mutableListOf<EntryRef>()

		for (id in ids) {
			if (canceled.get()) return ret

			val jmDict = LuceneCache.getJMDict(id)

			// The limit is checked again after the possibly slow index load, so a cancel during
			// loading is honoured and no dictionary is queried once the cap is reached.
			if (canceled.get() || ret.size >= maxResults) return ret

			// Each dictionary gets only the remaining quota, so the total never exceeds
			// maxResults; e.g. max 50 with 30 found asks the next for 20.
			ret += jmDict.findByQuery(query, maxResults - ret.size, canceled)

			if (ret.size >= maxResults) break
		}

		if (ret.size > 1) {
			// Merged results are reordered by commonality across dictionaries; every entry must
			// carry a jmDictEntry or this throws.
			ret.sortBy { it.jmDictEntry!!.commonality }
		}

		return ret
	}

	companion object {

		/**
		 * Creates new Search engine over multiple JMDicts.
		 *
		 * Dicts not loaded are ignored and if all ids are of dicts, that are not present, return EDICT_JB (last hope) search.
		 */
		@JvmStatic
		fun newSearch(ids: LinkedHashSet<DictionaryMeta.DictionaryID>): IJMDictSearch {
			// Copied so filtering below leaves the caller's set untouched.
			val ids2 = LinkedHashSet(ids)

			require(ids2.isNotEmpty()) {"Parameter ids: invalid value $ids2: must not be empty"}

			val meta = DictionaryFS.loadLocalMeta()

			// Ids of dictionaries not present locally are dropped.
			ids2.retainAll(meta.toMap().keys)

			if (ids2.isEmpty()) {
				ids2.add(DictionaryMeta.DictionaryID.EDICT_JB)
			}

			if (ids2.size == 1) {
				return LuceneCache.getJMDict(
					meta.findFirst(DictionaryMeta.DictionaryClass.JMDICT, ids2.iterator().next().subclass)?.id
						?: throw IllegalStateException("No JMDicts locally present???: $meta")
				)
			}

			return MultiJMDictSearch(ids2)
		}
	}
}

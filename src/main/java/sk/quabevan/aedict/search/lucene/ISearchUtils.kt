package sk.quabevan.aedict.search.lucene

import java.util.concurrent.atomic.AtomicBoolean

import org.apache.lucene.index.CorruptIndexException
import org.apache.lucene.search.Sort

import sk.quabevan.aedict.util.Boxable

/**
 * Utility for searching whole lucene DB's.
 * 
 */
interface ISearchUtils {

	/**
	 * Search for query, collect no more than maxResults and return as list.
	 */
	@Throws(CorruptIndexException::class)
	fun <T: Boxable> search(query: DBQuery, resultClass: Class<T>, maxResults: Int, sort: Sort?, canceled: AtomicBoolean): List<T>
}

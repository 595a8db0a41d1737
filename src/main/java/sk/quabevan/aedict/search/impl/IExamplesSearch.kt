/*
 * Contract for example-sentence lookups; ExamplesSearch uses term only to label failure messages.
 */
package sk.quabevan.aedict.search.impl

import java.util.concurrent.atomic.AtomicBoolean

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.search.lucene.DBQuery

interface IExamplesSearch {

    fun findByQuery(query: DBQuery, term: Any, maxResults: Int, canceled: AtomicBoolean): List<EntryRef>
}

/*
 * A query that never finds anything: search returns an empty list without looking at the cancel
 * flag, and dbQuery, deinflections and highlight are all null. It has no delegates, reports the
 * JMDICT class and keeps the term only to show it in displayableQuery.
 */
package sk.quabevan.aedict.search

import java.util.concurrent.atomic.AtomicBoolean

import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.inflection.Deinflections
import sk.quabevan.aedict.search.lucene.DBQuery

data class EmptyQuery(override val term: String) : ITermQuery {

    override val delegates: List<ITermQuery> get() = listOf()

    override val dictionaryClass: DictionaryMeta.DictionaryClass get() {
        return DictionaryMeta.DictionaryClass.JMDICT
    }

    override val displayableQuery: String
        get() = "Nothing to search for: '$term'"

    override fun search(canceled: AtomicBoolean): List<EntryInfo> {
        return emptyList()
    }

    override val dbQuery: DBQuery? get() {
        return null
    }

    override val deinflections: Deinflections? get() {
        return null
    }

    override val highlight: Set<String>? get() {
        return null
    }

    override fun producesKanjidicEntriesOnly(): Boolean {
        return true
    }
}

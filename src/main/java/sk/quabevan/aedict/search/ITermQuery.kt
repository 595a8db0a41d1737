/*
 * Describes a dictionary search query and combines several queries into one. A Union runs its
 * delegates' searches in order, merges the results, drops repeated entries by ref and passes the
 * list to a caller-given sorter, while its other properties are derived from the delegates.
 * unionQuery builds a Union from a collection and skips nulls. findd and getd walk a query tree to
 * find a query of a given type.
 */
package sk.quabevan.aedict.search

import java.io.Serializable
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.inflection.Deinflections
import sk.quabevan.aedict.search.lucene.DBQuery

interface ITermQuery : Serializable {
    /**
     * Term with which the user queried
     */
    val term: String
    val displayableQuery: String
    val dbQuery: DBQuery?
    val delegates: List<ITermQuery>

    val deinflections: Deinflections?
    val dictionaryClass: DictionaryMeta.DictionaryClass
    @Throws(CancellationException::class, Exception::class)
    fun search(canceled: AtomicBoolean): List<EntryInfo>
    /** fixme: deprecate this */
    val highlight: Set<String>?
    /** fixme: deprecate this */
    fun producesKanjidicEntriesOnly(): Boolean

    data class Union(
            override val delegates: List<ITermQuery>,
            @Volatile var fallbackMessage: String? = null,
            val sorter: (ArrayList<EntryInfo>) -> Unit) : ITermQuery {

        init {
            // At least one delegate is needed because term and dictionaryClass read delegates[0].
            require(delegates.isNotEmpty(), { "Parameter delegates: invalid value $delegates: must contain 1 or more items" })
        }

        companion object {
            @Deprecated(message = "foo")
            fun compound(vararg queries: ITermQuery?): ITermQuery? {
                // toSet collapses duplicate queries, unionQuery drops nulls, and the sorter is a
                // no-op, so results stay in delegate order.
                return queries.toSet().unionQuery {  }
            }
        }

        override val highlight: Set<String>? by lazy {
            delegates.mapNotNull { it.highlight }.flatten().toSet()
        }

        /**
         * The term of the first delegate
         */
        override val term: String get() = delegates[0].term

        override val dictionaryClass: DictionaryMeta.DictionaryClass
            get() = delegates[0].dictionaryClass

        override val displayableQuery: String
            get() = delegates.map { it.displayableQuery }.toSet().joinToString()

        override val deinflections: Deinflections? get() = delegates.map { it.deinflections }.firstOrNull { it != null }

        override fun search(canceled: AtomicBoolean): List<EntryInfo> {
            var list = arrayListOf<EntryInfo>()
            for (query in delegates) {
                list.addAll(query.search(canceled))
                // Cancellation is checked only between delegates, so a delegate search that is
                // already running is not interrupted here.
                if (canceled.get()) {
                    throw CancellationException()
                }
            }
            if (!list.isEmpty()) {
                // Keeps the first entry for each ref, so earlier delegates win: refs a, b, a
                // become a, b before sorting.
                list = list.distinctBy { it.ref }.toMutableList() as ArrayList<EntryInfo>
                sorter(list)
            }
            // Reading the volatile field once means the check and the mock entry use the same
            // value.
            val fallback = fallbackMessage
            if (list.isEmpty() && fallback != null) {
                list.add(JMDictEntry.mock(fallback))
            }
            return list
        }

        /**
         * ORs every non-null delegate DBQuery, or gives null when no delegate has one.
         */
        override val dbQuery: DBQuery?
            get() = delegates.mapNotNull { it.dbQuery }.let { list ->
                if (list.isEmpty()) null else DBQuery.or(list)
            }

        override fun toString(): String {
            return "${javaClass.simpleName}:$delegates"
        }

        override fun producesKanjidicEntriesOnly(): Boolean = false
    }
}

fun Collection<ITermQuery?>.unionQuery(sorter: (ArrayList<EntryInfo>) -> Unit): ITermQuery? = filterNotNull()
        .let {
            // A collection that is empty after dropping nulls yields null, so Union's non-empty
            // requirement is never violated here.
            if (it.isEmpty()) null else ITermQuery.Union(it, sorter = sorter)
        }

/**
 * Checks this query first, then searches the delegates depth-first in list order and returns the
 * first match or null.
 */
fun <T : ITermQuery> ITermQuery.findd(clazz: Class<T>): T? {
    if (clazz.isInstance(this)) {
        return clazz.cast(this)
    } else {
        return this.delegates.asSequence().map { it.findd(clazz) }.filterNotNull().firstOrNull()
    }
}

inline fun <reified T : ITermQuery> ITermQuery.getd(): T = findd(T::class.java) ?: throw IllegalStateException("No query of type ${T::class.java} found in $this")

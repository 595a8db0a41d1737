/*
 * Finds kanji by school grade, JLPT level or "hl" value by turning each selected value into one
 * term query and OR-ing them all. The constructor validates the value ranges. search() runs the
 * combined query against KANJIDIC with the caller's sort, caps it at 1000 hits and turns the hits
 * into entry infos. Only search() queries the index; the other members are fixed values.
 */
package sk.quabevan.aedict.search

import java.util.EnumSet
import java.util.concurrent.atomic.AtomicBoolean

import org.apache.lucene.search.Sort
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.JLPTLevel
import sk.quabevan.aedict.dict.Kanjidic2Entry
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.dict.kanjidicToEntryRefs
import sk.quabevan.aedict.dict.toInfos
import sk.quabevan.aedict.inflection.Deinflections
import sk.quabevan.aedict.search.lucene.DBQuery

/**
 * Search kanji by its grade.
 */
internal data class SearchByGrade(
    private val joyo: Set<Int>,
    private val jlpt: EnumSet<JLPTLevel>,
    private val heisig: Set<Int>,
    private val sort: Sort
) : ITermQuery {

    init {
        for (intValue in joyo) {
            // Allowed grades are 1 to 6 and 8, so a set such as {7} or {9} throws
            // IllegalArgumentException at construction.
            require(intValue in 1..8 && intValue != 7) { "Parameter joyo: invalid value $joyo: must contain 1..6, 8 only" }
        }
        for (intValue in heisig) {
            require(intValue in 1..56) { "Parameter heisig: invalid value $heisig: must be 1..56 only" }
        }
    }

    override val term: String
        get() = "joyo $joyo, jlpt $jlpt, heisig $heisig"

    override val displayableQuery: String get() {
        return "Search by grade: $term"
    }

    override fun search(canceled: AtomicBoolean): List<EntryInfo> {
        // A kanji matches if it meets any single criterion. For example, joyo {1} with jlpt {N5}
        // returns the union of both groups, not their overlap.
        val list: List<DBQuery> = joyo.map { value: Int -> DBQuery.term("grade", value.toString()) }
        val list1: List<DBQuery> = jlpt.map { jlpt -> DBQuery.term("jlpt", jlpt.jlpt.toString()) }
        var list2: List<DBQuery> = list + list1
        val list3: List<DBQuery> =
            heisig.map { value: Int -> DBQuery.term("hl", value.toString()) }
        list2 = list2 + list3
        // When all three sets are empty, no query is built and no index is opened.
        if (list2.isEmpty()) {
            return emptyList()
        }
        val query: DBQuery = DBQuery.or(list2)
        log.debug("Searching for kanji $term")
        val list4 = newKanjidicSearch()
            .search(query, Kanjidic2Entry::class.java, 1000, sort, canceled)
        log.debug("Done, found " + list4.size + " kanji(s)")
        return list4.kanjidicToEntryRefs().toInfos()
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(SearchByGrade::class.java)
    }

    override val delegates: List<ITermQuery>
        get() = emptyList()

    override val dictionaryClass: DictionaryMeta.DictionaryClass
        get() = DictionaryMeta.DictionaryClass.KANJIDIC2

    override val deinflections: Deinflections? get() = null

    /**
     * Null because the query is built only inside search().
     */
    override val dbQuery: DBQuery? get() = null

    override val highlight: Set<String>? get() = null

    override fun producesKanjidicEntriesOnly(): Boolean = true
}

/*
 * Finds KANJIDIC kanji that contain every code point of a parts string, with an optional
 * stroke-count range. Each part becomes its own term and all terms are AND-ed. When both stroke
 * bounds are given, an OR over every stroke count in the range is added. Results are capped at
 * 1000, sorted by the "stroke" field and then the "common" field, and converted to entry infos.
 */
package sk.quabevan.aedict.search

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import org.apache.lucene.search.Sort
import org.apache.lucene.search.SortField
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.Kanjidic2Entry
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.dict.kanjidicToEntryRefs
import sk.quabevan.aedict.dict.toInfos
import sk.quabevan.aedict.inflection.Deinflections
import sk.quabevan.aedict.search.lucene.DBQuery
import sk.quabevan.aedict.search.lucene.ISearchUtils
import sk.quabevan.aedict.util.codePoints

/**
 * Search KANJIDIC by kanji parts and (optionally) stroke number.
 */
internal data class SearchByParts(
    private val parts: String,
    private val minStrokes: Int?,
    private val maxStrokes: Int?
) : ITermQuery {

    init {
        require(!parts.isBlank()) { "parts is blank" }
    }

    override val term: String
        get() = parts + if ((minStrokes == null && maxStrokes == null)) "" else " $minStrokes..$maxStrokes"

    override val displayableQuery: String get() {
        return "Search by parts: $term"
    }

    override fun search(canceled: AtomicBoolean): List<EntryInfo> {
        log.debug("Searching for kanji with parts $parts and stroke number $minStrokes..$maxStrokes")
        val db = newKanjidicSearch()
        // Cancellation is checked only once before the query; after that, the flag is passed on to
        // the index search.
        if (canceled.get()) {
            throw CancellationException()
        }
        val kanjidic2Entries = findByParts(
            utils = db,
            parts = parts,
            minStrokeCount = minStrokes,
            maxStrokeCount = maxStrokes,
            maxResults = 1000,
            canceled = canceled
        )
        log.debug("Done, found " + kanjidic2Entries.size + " kanji(s)")
        return kanjidic2Entries.kanjidicToEntryRefs().toInfos()
    }

    override fun toString(): String {
        return "SearchByParts{'$parts' $minStrokes..$maxStrokes}"
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(SearchByParts::class.java)

        private fun findByParts(
            utils: ISearchUtils,
            parts: String,
            minStrokeCount: Int?,
            maxStrokeCount: Int?,
            maxResults: Int,
            canceled: AtomicBoolean
        ): List<Kanjidic2Entry> {
            // Repeats the blank check because this helper can be called apart from the
            // constructor's validation.
            require(!parts.isBlank()) { "parts is blank" }

            // each part is a separate query
            val list = ArrayList<DBQuery>()
            // Each code point is indexed as its base-36 string. For example, 一 (U+4E00, 19968)
            // becomes the term "feo".
            for (j in parts.codePoints) {
                // A single supplementary-plane code point anywhere in parts makes the whole search
                // return nothing; it is not merely skipped.
                if (j >= 0x10000) {
                    return emptyList() // don't search for multibyte kanji parts: stored part list will surely not contains it
                }
                list.add(DBQuery.term("parts", j.toString(Character.MAX_RADIX)))
            }

            // add stroke number restrictions
            if (minStrokeCount != null && maxStrokeCount != null) {
                // The stroke filter applies only when both bounds are non-null, so a one-sided
                // bound is ignored. A min greater than max throws.
                require(minStrokeCount <= maxStrokeCount) { "Parameter minStrokeCount: invalid value $minStrokeCount: must be <= max stroke count $maxStrokeCount" }
                // A range of 3..5 becomes strokes:3 OR strokes:4 OR strokes:5, and that group is
                // AND-ed with the part terms.
                list.add(
                    DBQuery.or(
                        (minStrokeCount..maxStrokeCount).map { value: Int ->
                            DBQuery.term(
                                "strokes", value.toString()
                            )
                        }
                    )
                )
            }

            // Every part term, plus the optional stroke group, must match.
            return utils.search(
                DBQuery.and(list),
                Kanjidic2Entry::class.java,
                maxResults,
                LEAST_STROKES_COMMON,
                canceled
            )
        }

        /**
         * Orders results by the "stroke" field first and breaks ties on the "common" field.
         */
        private val LEAST_STROKES_COMMON: Sort =
            Sort(SortField("stroke", 10), SortField("common", 4))
    }

    override val delegates: List<ITermQuery>
        get() = emptyList()

    override val dictionaryClass: DictionaryMeta.DictionaryClass
        get() = DictionaryMeta.DictionaryClass.KANJIDIC2

    override val deinflections: Deinflections? get() = null

    override val dbQuery: DBQuery? get() = null

    override val highlight: Set<String>? get() = null

    override fun producesKanjidicEntriesOnly(): Boolean = true
}

/*
 * Looks up each given kanji in kanjidic and returns entry infos in the same order as the input.
 * search walks the kanji list and asks find for each one. find builds a term query, optionally
 * narrowed by JLPT level and grade, and expects at most one hit. A kanji with no hit is dropped,
 * or replaced by a mock entry when no filter is set and mocking is on. The query exposes no DB
 * query, highlight or deinflections, so search is the only way it produces results.
 */
package sk.quabevan.aedict.search

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.JLPTLevel
import sk.quabevan.aedict.dict.Kanjidic2Entry
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.toInfos
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryClass
import sk.quabevan.aedict.inflection.Deinflections
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.search.lucene.DBQuery
import sk.quabevan.aedict.search.lucene.ISearchUtils

/** Resolves given kanjis [k] in kanjidic and returns entries for each. Unknown kanjis are either skipped or mocked,
 * depending on [mockUnknownKanjis]. */
internal data class ResolveKanjis(private val k: List<Kanji>, private val jlpt:JLPTLevel?, private val grade:Int?,
		val mockUnknownKanjis: Boolean, val strokeResolver:(Kanji.() -> Int?)?): ITermQuery {
	override val delegates = emptyList<ITermQuery>()
	override val highlight: Set<String>? get() = null
	override val deinflections: Deinflections? get() = null
	override val dictionaryClass = DictionaryClass.KANJIDIC2
	override val term get() = k.joinToString("")
	override val displayableQuery get() = term
	override fun producesKanjidicEntriesOnly() = true
	override val dbQuery: DBQuery? get() = null

	override fun search(canceled:AtomicBoolean): List<EntryInfo> {
		log.debug("Resolving kanjis $term")
		val utils = newKanjidicSearch()
		if (canceled.get()) throw CancellationException()
		val entries = ArrayList<EntryRef>()
		for (kanji in k) {
			if (canceled.get()) throw CancellationException()
			val entry = find(utils, kanji)
			if (entry == null) {
				log.warn("Kanji $kanji (0x${Integer.toHexString(kanji.codePoint)}) not present in kanjidic")
				// A mock is made only when no JLPT or grade filter is set, because a miss under a
				// filter means the kanji fails the filter, not that it is absent; in that case
				// strokeResolver must be non-null or the !! throws, and a null stroke count
				// becomes 1.
				if (jlpt == null && grade == null && mockUnknownKanjis) {
					entries.add(EntryRef.of(Kanjidic2Entry.mock(kanji, strokeResolver!!(kanji) ?: 1,
							"Kanji $kanji (u${kanji.hexCode}) is not present in Kanjidic. Please consider informing Jim Breen about this issue.")))
				}
				continue
			}
			entries.add(EntryRef.of(entry))
		}
		// Skipped kanjis leave the result shorter than k, for example 3 kanjis with one unmatched
		// under a grade filter give 2 entries.
		if (entries.size != k.size) log.warn("Matched only ${entries.size} kanjidic entries but there were ${k.size} kanjis")
		return entries.toInfos()
	}

	/** Finds the entry for [kanji], optionally restricted to [jlpt] level and [grade].
	 * @return null if no entry found */
	private fun find(utils:ISearchUtils, kanji:Kanji): Kanjidic2Entry? {
		var query = DBQuery.term("kanji", kanji.kanji(), MatcherEnum.Substring, true)
		if (jlpt != null) query = DBQuery.and(query, DBQuery.term("jlpt", "${jlpt.jlpt}"))
		if (grade != null) query = DBQuery.and(query, DBQuery.term("grade", "$grade"))
		// The limit of 2 is enough to detect duplicates. The fresh AtomicBoolean means this lookup
		// ignores the caller's cancel flag, which is checked between kanjis instead.
		val list = utils.search(query, Kanjidic2Entry::class.java, 2, null, AtomicBoolean())
		// A kanji must map to a single entry, so a second match is treated as an error rather than
		// silently picking one.
		if (list.size > 1) throw RuntimeException("Multiple entries for kanji $kanji")
		return list.getOrNull(0) as Kanjidic2Entry?
	}

	companion object {
		@JvmStatic
		private val log = LoggerFactory.getLogger(ResolveKanjis::class.java)
	}
}

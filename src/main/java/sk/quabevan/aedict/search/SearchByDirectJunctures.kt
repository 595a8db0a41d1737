/*
 * Lists kanjis that are composed directly of a given character. It queries the dparts field of the
 * kanjidic index with the character's base-36 encoded code point. search runs that query, sorted
 * by JLPT level and then by most common first, and wraps each hit in an EntryInfo.
 */
package sk.quabevan.aedict.search

import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.Kanjidic2Entry
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryClass
import sk.quabevan.aedict.inflection.Deinflections
import sk.quabevan.aedict.kanji.JpCharacter
import sk.quabevan.aedict.search.lucene.DBQuery

/** Searches kanjidic for kanjis which are composed directly of [part] */
internal data class SearchByDirectJunctures(private val part:JpCharacter): ITermQuery {
	override val delegates = emptyList<ITermQuery>()
	/**
	 * The highlight holds only the part itself.
	 */
	override val highlight: Set<String> by lazy { setOf(part.toString()) }
	override val deinflections: Deinflections? get() = null
	override val dictionaryClass = DictionaryClass.KANJIDIC2
	override val term get() = part.toString()
	override val displayableQuery get() = "Direct compounds of $term"
	override fun producesKanjidicEntriesOnly() = true
	override val dbQuery get() = DBQuery.term("dparts", part.base36EncodedCodePoint)

	override fun search(canceled:AtomicBoolean): List<EntryInfo> {
		val query = dbQuery
		log.debug("Searching for kanji $term: $query")
		val kanjis = newKanjidicSearch()
				.search(query, Kanjidic2Entry::class.java, 1000, KanjidicQuery.SORT_JLPT_THEN_MOST_COMMON_FIRST, canceled)
		log.debug("Done, found ${kanjis.size} kanji(s)")
		return ArrayList<EntryInfo>().apply {
			// mapTo appends in the sorted order, so the result keeps the JLPT-then-common
			// ordering.
			kanjis.mapTo(this) { EntryInfo(EntryRef.of(it), null, null) }
		}
	}

	companion object {
		@JvmStatic
		private val log = LoggerFactory.getLogger(SearchByDirectJunctures::class.java)
	}
}

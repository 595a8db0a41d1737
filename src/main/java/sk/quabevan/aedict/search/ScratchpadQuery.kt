/*
 * Finds dictionary words made from runs of the given kanjis and falls back to kanjidic for kanjis
 * that fit no word. search scans left to right. From the current start it tries the longest span
 * first and shrinks it until some word containing all kanjis of that span is found, then continues
 * after the span. A one-kanji span is resolved through KanjidicQuery with mocking on. For example,
 * given A, B and C, it tries ABC, then AB; if AB matches, C is then resolved in kanjidic.
 */
package sk.quabevan.aedict.search

import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryClass
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.inflection.Deinflections
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.search.lucene.DBQuery

/** Searches [kanjis] in [searchIn]. Going from the left, it finds words containing the longest possible run of the kanjis;
 * kanjis not found in any such word are resolved in kanjidic one by one. */
data class ScratchpadQuery(private val kanjis: List<Kanji>, private val searchIn: LinkedHashSet<DictionaryID>,
		val strokeResolver:(Kanji.() -> Int?)?): ITermQuery {
	override val delegates = emptyList<ITermQuery>()
	override val dbQuery: DBQuery? get() = null
	override val deinflections: Deinflections? get() = null
	override val dictionaryClass = DictionaryClass.JMDICT
	override val term get() = kanjis.joinToString("")
	override val displayableQuery get() = "words containing all kanjis: ${kanjis.joinToString("")}. " +
			"If no such word is found, finds words containing a subset of those kanjis; ultimately shows each kanji separately."

	init {
		require(kanjis.isNotEmpty()) { "Parameter kanjis: invalid value $kanjis: must not be empty" }
		// Caps the input size, since each start position may run one word search per possible span
		// end.
		require(kanjis.size < 1000) { "kanjis is too long: ${kanjis.size}, must be less than 1000" }
	}

	override fun producesKanjidicEntriesOnly() = false
	override val highlight: Set<String> by lazy { kanjis.map { it.kanji() }.toSet() }

	override fun search(canceled:AtomicBoolean): List<EntryInfo> {
		val entries = ArrayList<EntryInfo>()
		var start = 0
		var anyFound = false
		while (start < kanjis.size) {
			for (end in kanjis.size downTo start+1) {
				if (canceled.get()) throw CancellationException()
				// A lone kanji is searched as words only when the whole input is that one kanji;
				// otherwise it goes straight to kanjidic below.
				if (end > start+1 || kanjis.size == 1) {// if it contains only 1 then don't search but rather search kanjidic
					val extracted = JMDictQuery.containingKanjis(kanjis.subList(start, end), searchIn).search(canceled)
					if (extracted.isNotEmpty()) {
						// All matches are kept only when the span reaches the last kanji and no
						// earlier span found words; otherwise only the first match represents the
						// span.
						if (end >= kanjis.size && !anyFound) entries.addAll(extracted)
						else entries.add(extracted[0])
						start = end
						anyFound = true
						break
					}
				}
				// Reached when the one-kanji span was skipped or found nothing, so start always
				// advances and the loop ends.
				if (end == start+1) {// contains only 1 
					KanjidicQuery.resolve(kotlin.collections.listOf(kanjis[start]), null, null, true, strokeResolver).search(canceled).let {
						entries.addAll(it)
					}
					start++
					break
				}
			}
		}
		return entries
	}

	override fun toString() = "${javaClass.simpleName}{$term}"
}

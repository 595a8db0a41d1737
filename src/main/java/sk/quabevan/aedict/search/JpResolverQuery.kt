/*
 * Each word is resolved in insertion order and all results are concatenated. Single kanji go
 * through KanjidicQuery.resolve. Other words go through JMDictQuery.forJpTerm, trying matchers
 * from strict to loose and keeping only the first matcher that finds anything.
 */
package sk.quabevan.aedict.search

import java.util.Arrays
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.inflection.Deinflections
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.kanji.isSingleKanji
import sk.quabevan.aedict.search.lucene.DBQuery

/**
 * Resolves given Japanese words: a single kanji is looked up in Kanjidic, other words are searched
 * in JMDict with progressively looser matchers until something is found.
 */
public data class JpResolverQuery(private val words: LinkedHashSet<String>,
																	private val searchIn: LinkedHashSet<DictionaryMeta.DictionaryID>) : ITermQuery {

	override val term: String get() = words.joinToString()
	override val displayableQuery: String get() = term
	override val highlight: Set<String> get() = words
	override val dictionaryClass: DictionaryMeta.DictionaryClass get() = DictionaryMeta.DictionaryClass.JMDICT;

	override fun search(canceled: AtomicBoolean): List<EntryInfo> {
		val result : ArrayList<EntryInfo> = ArrayList()
		for (word in words) {
			// Cancellation is checked before every word and again before each matcher attempt.
			if (canceled.get()) throw CancellationException()
			if (word.isSingleKanji()) {
				val kanji = Kanji(word);
				val kq = KanjidicQuery.resolve(kanji);
				result.addAll(kq.search(canceled))
			} else if (!searchIn.isEmpty()) {
				for (match in SEARCH) {
					if (canceled.get()) throw CancellationException()
					val set = JMDictQuery.forJpTerm(word,match,searchIn);
					val found = set.search(canceled)
					// The break keeps looser matches out once a stricter matcher hits; an exact
					// hit returns only exact results.
					if (!found.isEmpty()) {
						result.addAll(found)
						break
					}
				}

			}

		}
		return result
	}


	/**
	 * There are no delegates, query or deinflections here, because search does all the work
	 * itself.
	 */
	override val delegates: List<ITermQuery> get() {
		return emptyList()
	}

	/**
	 * This is false even when every word is a single kanji.
	 */
	override fun producesKanjidicEntriesOnly(): Boolean {
		return false;
	}

	override val dbQuery: DBQuery? get() {
		return null;
	}

	override val deinflections: Deinflections? get() {
		return null;
	}


	companion object {

		/**
		 * The order sets precedence: Exact, then EndsWith, StartsWith and Substring.
		 */
		private val SEARCH : List<MatcherEnum> = Arrays.asList(MatcherEnum.Exact, MatcherEnum.EndsWith, MatcherEnum.StartsWith, MatcherEnum.Substring)
	}

}

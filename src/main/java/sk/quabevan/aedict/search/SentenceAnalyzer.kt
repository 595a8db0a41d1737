package sk.quabevan.aedict.search

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.ExamplesEntry
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.kanji.containsKanji
import sk.quabevan.aedict.kanji.isSingleKanji
import sk.quabevan.aedict.search.impl.EdictSearch
import sk.quabevan.aedict.search.lucene.DBQuery
import sk.quabevan.aedict.search.lucene.and

/**
 * Analyses given [words]
 * and returns a list of corresponding entries, one per word. Unrecognized words get a mock entry.
 */
@Throws(CancellationException::class)
fun analyzeDeinflectedWords(words: List<ExamplesEntry.Word>, canceled: AtomicBoolean): List<EntryRef> {
    // An empty list is rejected, so the result always holds at least one entry, one per input word
    // in the same order.
    require(words.isNotEmpty()) { "deinflectedWords is empty" }
    val result = ArrayList<EntryRef>()
    val search = EdictSearch.newDefaultJMDict()
    for (word in words) {
        if (canceled.get()) {
            throw CancellationException()
        }
        val dictionaryForm = word.dictionaryForm
        // first try searching by dictionary form and in sentence
        if (word.inSentence != null && dictionaryForm.containsKanji()) {
            var candidates = search.findByQuery(
                DBQuery.jpStartsWith(dictionaryForm) and DBQuery.jpExact(word.inSentence!!),
                1,
                canceled
            )
            if (candidates.isNotEmpty()) {
                result.add(candidates[0])
                continue
            }
        }
        if (canceled.get()) {
            throw CancellationException()
        }

        // single kanji: try KANJIDIC
        if (dictionaryForm.isSingleKanji()) {
            val entry = Kanji(dictionaryForm)
            val candidates =
                KanjidicQuery.resolve(
                    listOf(entry),
                    null,
                    null
                ).search(canceled)
            if (candidates.isNotEmpty()) {
                result.add(candidates[0].ref)
                continue
            }
        }

        // EDICT
        val reading = word.reading
        var candidates: List<EntryRef>
        // When the reading equals the dictionary form, the word is written in kana, so up to 100
        // exact matches are fetched to find one without kanji.
        if (reading == dictionaryForm) {
            candidates = search.findByJapanese(dictionaryForm, MatcherEnum.Exact, 100, canceled)
            // Relies on every JMDict search result carrying a jmDictEntry; a null would throw
            // here.
            val kanaOnly = candidates.firstOrNull { !it.jmDictEntry!!.kanji.isNotEmpty() }
            if (kanaOnly != null) {
                // prefer kana-only entries
                candidates = listOf<EntryRef>(kanaOnly)
            }
        } else {
            candidates = search.findByQuery(
                DBQuery.jpExact(dictionaryForm) and DBQuery.jpExact(reading),
                1,
                canceled
            )
        }
        // When the reading-restricted lookup finds nothing, fall back to the dictionary form alone
        // and ignore the reading.
        if (candidates.isEmpty()) {
            candidates = search.findByJapanese(dictionaryForm, MatcherEnum.Exact, 1, canceled)
        }
        if (candidates.isNotEmpty()) {
            result.add(candidates[0])
        } else {
            // nothing found -> mock entry
            result.add(JMDictEntry.mock(dictionaryForm).ref)
        }
    }
    return result
}

/**
 * Analyses the words of this entry
 * and returns a list of corresponding entries, one per word. Unrecognized words get a mock entry.
 */
@Throws(CancellationException::class)
fun ExamplesEntry.analyzeDeinflectedWords(canceled: AtomicBoolean): List<EntryRef> {
    require(this.words.isNotEmpty()) { "deinflectedWords is empty: $this" }
    return analyzeDeinflectedWords(this.words, canceled)
}

/**
 * Wrap [this] query with one that runs a query analysis if nothing is found.
 */
fun ITermQuery.analysisFallback(
    analysisFallbackPrependAsExampleSentence: Boolean,
    searchIn: LinkedHashSet<DictionaryMeta.DictionaryID>,
    builder: JMDictQuery.Builder
): ITermQuery {
    // The arguments are passed through unchanged. The wrapping query decides when to run the
    // analysis and how.
    return AnalysisFallbackQuery(
        this,
        analysisFallbackPrependAsExampleSentence,
        searchIn,
        builder
    )
}

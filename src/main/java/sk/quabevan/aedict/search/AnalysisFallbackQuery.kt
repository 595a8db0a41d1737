/*
 * Wraps another term query and forwards every member to it except search, toString and delegates.
 * When the wrapped search finds nothing for a non-blank term containing kana or kanji, search runs
 * sentence analysis over the searchIn dictionaries and returns those results instead. It marks the
 * first result with the fallback remark and can first prepend a whole-sentence entry. The same
 * cancel flag goes to both the delegate and the analyzer.
 */
package sk.quabevan.aedict.search

import java.util.concurrent.atomic.AtomicBoolean

import org.slf4j.LoggerFactory

import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.kanji.containsKanaOrKanji

data class AnalysisFallbackQuery(val delegate: ITermQuery, val analysisFallbackPrependAsExampleSentence: Boolean,
                                 val searchIn: LinkedHashSet<DictionaryMeta.DictionaryID>, val builder: JMDictQuery.Builder?) : ITermQuery by delegate {
    override fun search(canceled: AtomicBoolean): List<EntryInfo> {
        val first = delegate.search(canceled)
        if (first.isEmpty()) {
            if (term.isBlank()) {
                log.debug("Term is blank, not performing analysis of $this")
            } else if (term.containsKanaOrKanji()) {
                log.debug("No results received from JMDict, trying to analyze $term")
                val start = System.currentTimeMillis()
                val analyzed = SentenceAnalyzer(searchIn, true).analyzeByWords(term, canceled).toMutableList()
                val refOfFirst = if (analyzed.isEmpty()) null else analyzed[0].ref
                // Holds only for exactly one analyzed item that has a JMDict entry; refOfFirst
                // cannot be null when the size is 1.
                val isAnalyzed = analyzed.size == 1 && refOfFirst!!.jmDictEntry != null
                if (isAnalyzed && builder != null && builder.matches(refOfFirst!!.jmDictEntry!!, term)) {
                    // we do not want the result in this case to be an unnecessary analyzed single-word response
                    analyzed.clear()
                }
                if (!analyzed.isEmpty()) {
                    if (analysisFallbackPrependAsExampleSentence) {
                        // The prepended sentence entry has no dictionary and takes its reading
                        // from the analysis results; it then becomes the item that carries the
                        // remark.
                        analyzed.add(0, EntryInfo(EntryRef.of(SentenceReadingResolver.resolve(term, analyzed), null as DictionaryMeta?), null, null))
                    }
                    analyzed[0].remark = JMDictQuery.SENTENCE_ANALYSIS_FALLBACK
                    // Checks that producedByAnalysisFallback recognises the marking just made.
                    require(JMDictQuery.producedByAnalysisFallback(analyzed)) { "Must be marked as produced by SENTENCE ANALYSIS FALLBACK: ${analyzed[0]}" }
                }
                log.debug("Analysis produced ${analyzed.size} items in ${(System.currentTimeMillis() - start)}ms")
                // Returns the analysis even when it is empty, in place of the delegate's empty
                // result.
                return analyzed
            } else {
                log.debug("Term $term does not contain kanji/kana, not performing analysis of $this")
            }
        }
        // Reached when the delegate found results, or when the term is blank or has no kana or
        // kanji.
        return first
    }

    override fun toString() = "AnalysisFallbackQuery{$delegate}"

    override val delegates: List<ITermQuery> get() = listOf(delegate)

    companion object {
        @JvmStatic
        private val log = LoggerFactory.getLogger(AnalysisFallbackQuery::class.java)
    }
}

/*
 * Narrows a delegate query's results to entries whose Japanese text matches any of the patterns,
 * unless the delegate's results came from the analysis fallback. All other query members forward
 * to the delegate.
 */
package sk.quabevan.aedict.search

import java.util.concurrent.atomic.AtomicBoolean

import org.slf4j.LoggerFactory

import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.matchesJp

data class GlobFilterOut(
        val patterns:Set<Regex>,
        val delegate: ITermQuery,
        val hardFilterOut:Boolean,
): ITermQuery by delegate {
    override val delegates: List<ITermQuery>
        get() = listOf(delegate)
    override fun search(canceled:AtomicBoolean): List<EntryInfo> {
        // This is a copy of the delegate's results, so the filtering below never changes the
        // delegate's own list.
        val entries = ArrayList(delegate.search(canceled))
        if (!JMDictQuery.producedByAnalysisFallback(entries)) {
            val f = entries.filter { e -> patterns.any { p -> e.matchesJp(p) } }
            log.debug("Globbing filtering received ${entries.size} entries; ${f.size} matched glob")
            // A soft filter with no matches returns the whole list. For example, 5 entries with 0
            // matches and hardFilterOut false gives all 5.
            if (f.isNotEmpty() || hardFilterOut) {
                return f
            }
        }

        return entries
    }
    companion object {
        @JvmStatic
        private val log = LoggerFactory.getLogger(GlobFilterOut::class.java)
    }
}

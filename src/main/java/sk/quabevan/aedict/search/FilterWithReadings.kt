/*
 * Runs the delegate's search and keeps only results whose dictionary entry may have reading r for
 * this kanji.
 */
package sk.quabevan.aedict.search

import java.util.concurrent.atomic.AtomicBoolean

import sk.quabevan.aedict.kanji.Kanji

internal data class FilterWithReadings(
        val kanji: Kanji,
        val r: String,
        val delegate: ITermQuery,
) : ITermQuery by delegate {
    override val delegates: List<ITermQuery>
        get() = listOf(delegate)
    /**
     * The !! throws if any result has no dictionary entry.
     */
    override fun search(canceled:AtomicBoolean) = delegate.search(canceled).filter {it.ref.jmDictEntry!!.hasPossiblyReadings(kanji,r)}
}

/*
 * Tries every measure converter on the input. Each non-null conversion text becomes a synthetic
 * entry whose headword is the raw input.
 */
package sk.quabevan.aedict.search.quickanswers

import sk.quabevan.aedict.dict.JMDictEntry

object JapaneseMeasuresQuickAnswer : QuickAnswer {
    override val name: String
        get() = "Japanese Measures Auto-Conversion"

    override fun analyze(rawTrimmedInput: String): List<JMDictEntry> {
        // One suffix can match several converters, so "3町" yields both a length entry and an area
        // entry.
        allConverters
            .map { it.convert(rawTrimmedInput) }
            .filterNotNull()
            .let {
                return it.map { JMDictEntry.synthetic(rawTrimmedInput, it, "").jmDictEntry!! }
            }
    }
}

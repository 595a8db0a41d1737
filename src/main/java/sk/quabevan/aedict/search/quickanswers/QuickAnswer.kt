/*
 * Each quick answer maps trimmed input to zero or more synthetic entries, and its name labels
 * them.
 */
package sk.quabevan.aedict.search.quickanswers

import sk.quabevan.aedict.dict.JMDictEntry

interface QuickAnswer {
    fun analyze(rawTrimmedInput:String): List<JMDictEntry>
    val name:String
}

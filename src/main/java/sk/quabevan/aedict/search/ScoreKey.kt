/*
 * Sort key that hands each entry to the given SenseScore.
 */
package sk.quabevan.aedict.search

import sk.quabevan.aedict.dict.EntryInfo

internal class ScoreKey(private val getScore: SenseScore): (EntryInfo) -> Comparable<*> {
  override fun invoke(it: EntryInfo) = getScore.invoke(it);
}

/*
 * Sort key taken from the entry's JMDict commonality; entries without one throw.
 */
package sk.quabevan.aedict.search

import sk.quabevan.aedict.dict.EntryInfo

internal object SortCommonalityKey: (EntryInfo) -> Comparable<*> {
  override fun invoke(info: EntryInfo) = info.ref.jmDictEntry!!.commonality;
}

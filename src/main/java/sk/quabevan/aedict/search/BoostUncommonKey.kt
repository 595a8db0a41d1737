/*
 * Sort key giving false for common JMDict entries, so ascending sorts put them first.
 */
package sk.quabevan.aedict.search

import sk.quabevan.aedict.dict.EntryInfo

internal object BoostUncommonKey: (EntryInfo) -> Comparable<*> {
  override fun invoke(it: EntryInfo) = !it.ref.jmDictEntry!!.isCommon;
}

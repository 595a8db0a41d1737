/*
 * Boolean sort key: common entries give false and precede uncommon ones.
 */
package sk.quabevan.aedict.search

import sk.quabevan.aedict.dict.EntryInfo

internal object SortUncommonKey: (EntryInfo) -> Comparable<*> {
  override fun invoke(ei: EntryInfo) = !ei.ref.jmDictEntry!!.isCommon;
}

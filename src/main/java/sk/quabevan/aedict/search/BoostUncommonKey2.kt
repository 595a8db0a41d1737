/*
 * Like BoostUncommonKey: common JMDict entries map to false and sort first.
 */
package sk.quabevan.aedict.search

import sk.quabevan.aedict.dict.EntryInfo

internal object BoostUncommonKey2: (EntryInfo) -> Comparable<out Any?> {
  override fun invoke(it: EntryInfo) = !it.ref.jmDictEntry!!.isCommon;
}

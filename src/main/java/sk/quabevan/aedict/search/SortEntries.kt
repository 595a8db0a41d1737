/*
 * Hands the list to the JMDictQuery's sort; with a null sorter nothing happens.
 */
package sk.quabevan.aedict.search

import sk.quabevan.aedict.dict.EntryInfo

internal class SortEntries (private val sorter: JMDictQuery?) : (ArrayList<EntryInfo>) -> Unit {
  override fun invoke(entries: ArrayList<EntryInfo>) {
    sorter?.sort(entries);
  }

}

/*
 * Sort key that returns the value the given map holds for each entry's ref; a ref absent from the
 * map throws.
 */
package sk.quabevan.aedict.search

import java.util.HashMap

import sk.quabevan.aedict.dict.EntryInfo

internal class DistanceKey(private val distances: HashMap<Any, Any>): (EntryInfo) -> Comparable<*> {
  override fun invoke(it: EntryInfo): Comparable<*> {
    return distances.get(it.ref)!! as Comparable<*>;
  }
}

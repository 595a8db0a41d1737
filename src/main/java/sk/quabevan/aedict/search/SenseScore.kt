/*
 * Score is commonality plus the map distance truncated to Int, times 0.025: commonality 3 with
 * distance 10 gives 3.25.
 */
package sk.quabevan.aedict.search

import java.util.HashMap

import sk.quabevan.aedict.dict.EntryInfo

internal class SenseScore(private val distances: HashMap<Any, Any>): (EntryInfo) -> Float {
  override fun invoke(i: EntryInfo): Float {
    return i.ref.jmDictEntry!!.commonality + (distances.get(i.ref)!! as Number).toInt() / 20.0f * 0.5f;
  }

}

/*
 * Contract for a checkable list of entry references that resolves each reference, and each checked
 * position, to its entry details.
 */
package sk.quabevan.aedict3.dict

import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict3.util.android.list.ICheckableList

interface IEntryRefList : ICheckableList<EntryRef, EntryInfo> {

    fun getEntryInfo(refIndex : Int) : EntryInfo

    val checkedEntryInfos : List<EntryInfo> get() = checkedEntryPositions.map(::getEntryInfo)
}

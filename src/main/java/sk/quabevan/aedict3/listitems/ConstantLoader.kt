/*
 * Loader that returns the list it was built with as is and ignores the cancel flag, so it neither
 * filters nor reads storage. toString reports only the item count.
 */
package sk.quabevan.aedict3.listitems

import java.util.concurrent.atomic.AtomicBoolean
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.util.LoaderEx

class ConstantLoader(private val list: List<EntryRef>) : LoaderEx.LoaderImpl<EntryRef, EntryInfo> {
    override fun loadItemsInBackground(canceled: AtomicBoolean): LoaderEx.LoadableItems<EntryRef, EntryInfo> {
        return LoaderEx.LoadableItems(list)
    }

    override fun toString(): String {
        return "ConstantLoader{${list.size}}"
    }
}

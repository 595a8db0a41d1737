/*
 * List view over a fixed in-memory list of entry refs. Assigning list restarts the loader, and
 * newLoader wraps the current list in a ConstantLoader. The init block enables multi-select with
 * the entry-ref action mode.
 */
package sk.quabevan.aedict3.listitems

import android.content.Context
import android.support.v7.view.ActionMode
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict3.dict.AbstractEntryRefListView
import sk.quabevan.aedict3.dict.RefsActionModes

class ConstantEntryRefListView(ctx: Context) : AbstractEntryRefListView(ctx) {
    var list: List<EntryRef> = listOf()
        set(value) {
            field = value
            restartLoader()
        }

    init {
        val callback: ActionMode.Callback = RefsActionModes.EntryRefBuilder(this).m().create()
        enableMultiSelect(callback)
    }

    override fun newLoader(): ConstantLoader = ConstantLoader(list)
}

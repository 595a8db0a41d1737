/*
 * Click listener that opens the notepad on the given entry's row within a category. With exactly
 * one category it opens that one directly; otherwise it first asks the user to pick one from a
 * dialog.
 */
package sk.quabevan.aedict3.listitems

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.NotepadCategoryDB
import sk.quabevan.aedict3.NotepadActivity

internal class ShowInNotepad(
        val activity: Activity,
        val ref: EntryRef,
        val cats: List<NotepadCategoryDB>
) : View.OnClickListener {
    override fun onClick(v: View) {
        // An empty list also takes the dialog path, which then shows no items.
        if (cats.size == 1) {
            show(cats[0])
        } else {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("Which Category To Open")
            // The index `which` matches cats because the names are mapped in list order.
            builder.setItems(cats.map {it.name}.toTypedArray(), { dialog, which ->
                dialog.dismiss()
                show(cats[which])
            })
            builder.show()
        }
    }

    private fun show(cat: NotepadCategoryDB) {
        // The activity starts with this category selected and the entry's row located through
        // findEntryRow.
        NotepadActivity.launch(activity, null, NotepadActivity.GlobalState().apply {
            selectedCategoryId = cat.id
            selectedCategoryItem = cat.findEntryRow(ref)
        })
    }
}

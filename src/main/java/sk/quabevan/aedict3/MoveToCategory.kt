/*
 * Action mode for the notepad list that moves the checked entries of the shown category into
 * another category. Clicking the move action lists every other category in a dialog. Choosing one
 * adds the entries there, removes them from the source category by their tags, ends the mode and
 * refreshes the activity's tabs.
 */
package sk.quabevan.aedict3

import android.app.AlertDialog
import android.support.v7.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.NotepadCategoryDB
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.Snack

internal class MoveToCategory(private val fragment: NotepadListView) : ActionMode.Callback {
	override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
		fragment.activity.menuInflater.inflate(R.menu.move_to_category, menu)
		return true
	}

	/**
	 * The cast throws ClassCastException if the fragment is hosted by any other activity.
	 */
	private fun getActivity() = fragment.activity as NotepadActivity

	override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
		when (menuItem.itemId) {
			R.id.action_move_to_category -> {
				AlertDialog.Builder(fragment.activity).apply {
					val categoryId = fragment.cat.id
					val sourceCategory = AedictApp.getUserData().notepad.get(fragment.cat.id)
					val cats = arrayListOf<NotepadCategoryDB>()
					val names = arrayListOf<CharSequence>()
					for (db in AedictApp.getUserData().notepad.categories) {
						if (db.id != categoryId) {
							cats += db
							names += db.name
						}
					}
					// With only one category there is nowhere to move to, so a snack is shown and
					// no dialog is built.
					if (cats.isEmpty()) {
						Snack.snack("Notepad must have two or more categories to do this")
						return true
					}
					setItems(names.toTypedArray()) { dialogInterface, position ->
						val db = cats[position]
						// A category deleted while the dialog was open gets nothing; only the tabs
						// are refreshed.
						if (db.isDeleted()) {
							getActivity().updateTabs(false)
							return@setItems
						}
						val data = fragment.checkedEntryPositions
						val items = arrayListOf<EntryRef>()
						val tags = hashSetOf<String>()
						// Each checked position indexes both the item to copy and its tag, so the
						// tag removed from the source matches the entry added.
						for (i in data.map { it.toInt() }) {
							items += fragment.data!!.items[i]
							tags += fragment.data!!.getTag(i)!!
						}

						// The entries are added to the target before they are removed from the
						// source.
						db.addEntries(items, false, true)
						sourceCategory!!.remove(tags)

						actionMode.finish()

						getActivity().updateTabs(false)
					}
					setTitle("Select category")
					DialogUtils.killOnActivityDestroy(fragment.activity, this)
				}
				return true
			}
		}
		return false
	}

	override fun onDestroyActionMode(actionMode: ActionMode) {
	}

	/**
	 * Returning false reports that the menu was not changed.
	 */
	override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
		return false
	}
}

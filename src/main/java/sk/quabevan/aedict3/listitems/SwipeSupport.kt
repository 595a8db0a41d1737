/*
 * Adds swipe menus to entry lists shown in a SwipeMenuListView. addSwipeSupport installs a menu
 * creator that fills each row's menu with the configured swipe actions the fragment supports,
 * using each action's ordinal as the item id. A menu item click maps that id back to its enum
 * constant and runs it on the row's entry. When only one configured action is shown for the
 * fragment, finishing a swipe runs that action at once and closes the menu.
 */
package sk.quabevan.aedict3.listitems

import android.graphics.drawable.ColorDrawable
import com.baoyz.swipemenulistview.SwipeMenu
import com.baoyz.swipemenulistview.SwipeMenuCreator
import com.baoyz.swipemenulistview.SwipeMenuItem
import com.baoyz.swipemenulistview.SwipeMenuListView
import org.jetbrains.anko.dip
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.NotepadActivity
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.dict.IEntryRefList
import sk.quabevan.aedict3.dict.copyToClipboard
import sk.quabevan.aedict3.util.EntryTagsEditorDialog
import sk.quabevan.aedict3.util.android.IHasCaption
import sk.quabevan.aedict3.util.android.list.ActionModes
import sk.quabevan.aedict3.util.android.list.ICheckableList
import sk.quabevan.aedict3.util.export.Exporter2

object SwipeSupport {
	/**
	 * The ordinal of each constant is its menu item id, and the companion's clicked resolves ids
	 * through values(), so both rely on the same declaration order.
	 */
	enum class SwipeAction(private val icon: Int, private val caption: String) : IHasCaption {
		AddToNotepad(R.drawable.ic_add_to_notepad_white, "Add To Notepad") {
			override fun clicked(info: EntryInfo, fragment: ICheckableList<*, *>, index: Int) {
				NotepadActivity.add(fragment.activity!!, listOf(info.ref))
			}
		},
		CopyToClipboard(R.drawable.ic_content_copy_white_24dp, "Copy To Clipboard") {
			override fun clicked(info: EntryInfo, fragment: ICheckableList<*, *>, index: Int) {
				copyToClipboard(fragment.activity!!, listOf(info.ref))
			}
		},
		TagEntry(R.drawable.ic_label_white_24dp, "Tag Entry") {
			override fun clicked(info: EntryInfo, fragment: ICheckableList<*, *>, index: Int) {
				EntryTagsEditorDialog.edit(fragment, listOf(info.ref), null)
			}
		},
		SendAsFlashcard(R.drawable.ic_send_flashcard_white, "Send as Flashcard") {
			override fun clicked(info: EntryInfo, fragment: ICheckableList<*, *>, index: Int) {
				Exporter2(fragment.activity!!, false).setEntry(info).export()
			}
		},
		Delete(R.drawable.ic_delete_white_24dp, "Delete") {
			override fun clicked(info: EntryInfo, fragment: ICheckableList<*, *>, index: Int) {
				(fragment as ActionModes.OnDelete).delete(listOf(index))
			}

			// Hides Delete for fragments without ActionModes.OnDelete, so the cast in clicked runs
			// only where the menu offered the item.
			override fun isShown(fragment: IEntryRefList): Boolean {
				return fragment is ActionModes.OnDelete
			}
		};

		private fun addToMenu(menu: SwipeMenu) {
			menu.addMenuItem(SwipeMenuItem(menu.context).apply {
				// The Long literal is needed because 0xEE222222 exceeds Int range; toInt keeps the
				// 0xEE alpha byte.
				background = ColorDrawable(0xEE222222.toInt())
				width = menu.context.dip(48)
				setIcon(this@SwipeAction.icon)
				id = this@SwipeAction.ordinal
			})
		}

		override fun getCaption(): String = caption
		override fun getDescription(): String = caption

		abstract fun clicked(info: EntryInfo, fragment: ICheckableList<*, *>, index: Int)

		open fun isShown(fragment: IEntryRefList): Boolean = true

		companion object {
			fun register(menu: SwipeMenu, fragment: IEntryRefList) {
				val availableActions = AedictApp.getConfig().getSwipeActions()
				// Iterating values() orders menu items by enum declaration, not by their order in
				// the configuration.
				values().filter { availableActions.contains(it) && it.isShown(fragment) }.forEach { it.addToMenu(menu) }
			}

			fun clicked(menu: SwipeMenuItem, info: EntryInfo, fragment: ICheckableList<*, *>, index: Int) {
				// The id was set to the ordinal in addToMenu, so it indexes values() directly.
				values()[menu.id].clicked(info, fragment, index)
			}
		}
	}

	fun addSwipeSupport(fragment: IEntryRefList) {
		// Throws ClassCastException unless the fragment's list is a SwipeMenuListView.
		val listView = fragment.listView as SwipeMenuListView

		val creator = SwipeMenuCreator {
			SwipeAction.register(it, fragment)
		}
		// A swipe starts only once the touch passes 10 dp, converted to pixels by setSwipeStartX.
		listView.setSwipeStartX(10)
		listView.setMenuCreator(creator)
		listView.setOnSwipeListener(object : SwipeMenuListView.OnSwipeListener {
			override fun onSwipeStart(position: Int) {
			}

			override fun onSwipeEnd(position: Int) {
				// ignore negative positions
				if (position < 0) {
					return
				}

				// with a single available action, a completed swipe triggers that action directly
				val availableAction = AedictApp.getConfig().getSwipeActions().filter { it.isShown(fragment) }
				if (availableAction.size == 1) {
					val info: EntryInfo = fragment.getEntryInfo(position)
					val action: SwipeAction = availableAction.iterator().next()
					action.isShown(fragment)
					action.clicked(info, fragment as ICheckableList<*, *>, position)
					listView.closeSwipeMenu()
				}
			}
		})
		// Resolves the tapped item by index within this row's menu, then dispatches through its
		// id.
		listView.setOnMenuItemClickListener(SwipeMenuListView.OnMenuItemClickListener { position, menu, index ->
			val info: EntryInfo = fragment.getEntryInfo(position)
			SwipeAction.clicked(menu.getMenuItem(index), info, fragment as ICheckableList<*, *>, position)
			false
		})
	}
}

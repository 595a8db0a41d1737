package sk.quabevan.aedict3.cloud

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.NotepadCategoryDB
import sk.quabevan.aedict.userdatastorage.NotepadDB
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.util.ui

/**
 * Filesystem implementation of the notepad database. A static single instance.
 *
 * See [NotepadDB] for detailed documentation.
 */
internal object NotepadFS: NotepadDB {
	private val n: FileStorage.N get() = AedictApp.getFS().notepad

	override operator fun get(id: String): NotepadCategoryDB? {
		val idx = id.toInt()
		return ui {
			// Out-of-range indices give null rather than a facade; a non-numeric ID already threw
			// in toInt above.
			if (idx < 0 || categories.size <= idx)
				null
			else
				NotepadCategoryFS(idx)
		}
	}

	override val categories: List<NotepadCategoryDB>
		get() = n.get(false).categories.indices.map(::NotepadCategoryFS)

	/**
	 * Adds a new category after the given one, or as the first category if it is `null`.
	 */
	override fun createCategoryAfter(name: String, insertAfterCategory: NotepadCategoryDB?): NotepadCategoryDB {
		// A null target maps to -1, so the new category lands at index 0.
		val index = (insertAfterCategory as NotepadCategoryFS?)?.index ?: -1

		n.addAll(index + 1, name, 0, listOf(), false)
		// The returned facade is bound to index index+1; it points at another category if
		// categories before it are later removed.
		return NotepadCategoryFS(index + 1)
	}

	/**
	 * Reverses order of all categories in notepad.
	 */
	override fun reverseCategoryList() = n.reverseCategoryList()

	/**
	 * Deletes everything from this notepad, complete content and all categories.
	 */
	override fun clear() {
		ui {
			// Deletes from the last index down, so each deletion leaves the lower indices still to
			// be deleted unchanged.
			for (i in n.get(false).categories.size - 1 downTo 0)
				n.deleteCategory(i)
		}
	}

	/**
	 * Finds entry in the notepad.
	 *
	 * @param multiple  if `false`, returns only first occurrence, otherwise returns all occurrences
	 */
	override fun findEntry(entry: EntryRef, multiple: Boolean): List<NotepadCategoryDB> {
		return n.get(false).findEntry(entry, multiple).map { NotepadCategoryFS(it.category) }
	}

	/**
	 * Changes position of the category. A `null` target moves it to position `0`.
	 */
	override fun moveCategoryAfter(category: NotepadCategoryDB, insertAfterCategory: NotepadCategoryDB?) {
		// With no target the category moves to position 0; otherwise it moves to the position just
		// after the target category.
		n.moveCategory(category.index, (insertAfterCategory?.let { it.index + 1 } ?: 0))
	}

	override fun copyFrom(other: NotepadDB): Unit = throw UnsupportedOperationException("not implemented")
}

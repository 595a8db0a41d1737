package sk.quabevan.aedict3.cloud

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.EntryRefSort
import sk.quabevan.aedict.userdatastorage.NotepadCategoryDB
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.util.ui

/**
 * Filesystem stored notepad category reference. Provides a facade over the file-stored notepad.
 *
 * This facade is invalid (property [isDeleted] returns `true`) after its category was deleted!
 *
 * See [NotepadCategoryDB] for detailed documentation.
 */
internal class NotepadCategoryFS(val index: Int) : NotepadCategoryDB {
	/**
	 * A getter rather than a stored field, so every call reads the current notepad storage instead
	 * of a captured one.
	 */
	private val n: FileStorage.N get() = AedictApp.getFS().notepad

	/**
	 * Readable category name.
	 */
	override val name get() = n.get(false).categoryNames[index]

	/**
	 * Some value uniquely identifying this category in the notepad.
	 */
	override val id get() = index.toString()

	/**
	 * Deletes this category from notepad, deletion cannot be undone.
	 */
	override fun delete() {
		ui {
			if (!isDeleted())
				n.deleteCategory(index)
		}
	}

	/**
	 * Removes all items from this category.
	 */
	override fun clear() {
		ui {
			if (!isDeleted())
				n.clearCategory(index)
		}
	}

	/**
	 * Adds the list of entries into this category.
	 */
	override fun addEntries(entries: List<EntryRef>, uniqueOnly: Boolean, top: Boolean): Int {
		if (isDeleted())
			return 0

		// Top inserts at row 0; otherwise the insert position is the current category size, which
		// appends after the last item.
		return n.addAll(
			index, null, if (top) 0 else n.get(false).getCategory(index).size,
			entries.toMutableList(),
			uniqueOnly,
		)
	}

	override fun getContent(sort: EntryRefSort): List<Pair<EntryRef, String>> {
		if (isDeleted())
			return listOf()

		// the entry ID is its row index within the category
		return ui {
			n.get(false).categories[index].contents
				.mapIndexed { i, ref -> Pair(ref, i.toString()) }
				.let(sort::sortedPairs)
		}
	}

	/**
	 * Uses the no-argument getContent overload, which is declared on NotepadCategoryDB, so the
	 * count matches what an unsorted listing returns.
	 */
	override fun size() = if (isDeleted()) 0 else getContent().size

	/**
	 * Returns page of this category content.
	 */
	override fun getContent(offset: Int, count: Int, sort: EntryRefSort): List<Pair<EntryRef, String>> {
		val content = getContent(sort)
		// Both bounds are clamped to the content size, so an offset past the end yields an empty
		// page instead of throwing; negative offset or count is not clamped.
		return content.subList(
			offset.coerceAtMost(content.size),
			(offset + count).coerceAtMost(content.size)
		)
	}

	/**
	 * Finds row index of the given entry in this category, or `-1` if not found.
	 */
	override fun findEntryRow(entry: EntryRef): Int {
		// Only rows in this category count; the first match found is returned.
		return n.get(false).findEntry(entry, true)
			.firstOrNull { it.category == index }?.index ?: -1
	}

	/**
	 * Checks if this category has been deleted from the category list.
	 */
	override fun isDeleted() = ui { index >= n.get(false).getCategoryCount() }

	/**
	 * Changes the name of this category.
	 */
	override fun renameTo(newName: String) {
		if (!isDeleted())
			n.renameCategory(index, newName)
	}

	/**
	 * Removes entries from this category.
	 */
	override fun remove(entryIDs: Set<String>) {
		// Row indices are deleted highest first, so removing one row never shifts the rows still
		// waiting to be removed; a non-numeric ID throws here before storage is touched.
		val ints = entryIDs.map(String::toInt).sortedDescending()
		ui { n.deleteItems(index, ints) }
	}

	override fun copyFrom(other: NotepadCategoryDB, clearThis: Boolean) {
		if (clearThis)
			clear()

		// Entries from the other category are inserted at the top of this one, duplicates allowed.
		addEntries(other.getContent().map { it.first }, false, true)
	}
}

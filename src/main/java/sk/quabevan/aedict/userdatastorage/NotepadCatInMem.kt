/*
 * Keeps one notepad category as an in-memory list of entries in insertion order, owned by a
 * NotepadInMem whose category list decides whether it still exists. Equality goes by a random
 * UUID. The entry IDs returned by getContent are list positions as strings, and remove takes the
 * same strings back.
 */
package sk.quabevan.aedict.userdatastorage

import java.io.Serializable
import java.util.UUID

import sk.quabevan.aedict.dict.EntryRef

class NotepadCatInMem(
        override var name: String,
        private val notepad: NotepadInMem
) : NotepadCategoryDB, Serializable {
    override val id = UUID.randomUUID().toString()
    private val list = ArrayList<EntryRef>()

    override fun delete() {
        notepad.delete(this)
    }
    override fun isDeleted() = !notepad.categories.contains(this)

    override fun clear() {
        list.clear()
    }

    override fun addEntries(entries: List<EntryRef>, uniqueOnly: Boolean, top: Boolean): Int {
        if (isDeleted()) return 0
        // With uniqueOnly, duplicates in the input and entries already present are dropped: list
        // [A,B] and entries [B,C,C] add only C and return 1.
        val toAdd = if (uniqueOnly) {
            entries.toSet().toMutableList().apply { removeAll(list) }
        } else entries
        if (top) {
            list.addAll(0, toAdd)
        } else {
            list.addAll(toAdd)
        }
        return toAdd.size
    }

    override fun remove(entryIDs: Set<String>) {
        // Removes from the highest position down so earlier removals don't shift the positions
        // still to remove; non-numeric IDs are skipped.
        entryIDs.mapNotNull { it.toIntOrNull() }.sorted().reversed().forEach {
            list.removeAt(it)
        }
    }

    override fun getContent(sort: EntryRefSort): List<Pair<EntryRef, String>> = if (isDeleted()) emptyList()
    else list.mapIndexed { i, ref -> Pair(ref, i.toString()) }.let { sort.sortedPairs(it)}

    override fun size(): Int = list.size

    override fun getContent(offset: Int, count: Int, sort: EntryRefSort): List<Pair<EntryRef, String>>
            = getContent(sort).let {
        // The whole list is built and sorted before the clamped slice: size 5, offset 3, count 10
        // yields positions 3 and 4.
        it.subList(Math.min(offset, it.size), Math.min(offset + count, it.size))
    }

    override fun findEntryRow(entry: EntryRef): Int = list.indexOf(entry)

    override fun renameTo(newName: String) {
        name = newName
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as NotepadCatInMem

        return id == other.id
    }

    override fun hashCode(): Int = id.hashCode()

    override fun toString()
            = "NotepadCatInMem(name='$name', id='$id', size=${list.size} entries)"
}

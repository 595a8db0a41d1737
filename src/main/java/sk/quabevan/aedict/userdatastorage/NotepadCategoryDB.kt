/*
 * Defines a notepad category: a named list of entry references with an ID, which can be filled,
 * paged, sorted, copied and removed from by position ID.
 */
package sk.quabevan.aedict.userdatastorage

import sk.quabevan.aedict.dict.EntryRef

interface NotepadCategoryDB {
    val id: String
    val name: String
    fun size(): Int
    fun delete()
    fun renameTo(newName: String)
    fun isDeleted(): Boolean

    fun clear()
    fun addEntries(entries: List<EntryRef>, uniqueOnly: Boolean, top: Boolean = true): Int

    fun copyFrom(other: NotepadCategoryDB, clearThis: Boolean = true) {
        if (clearThis) {
            clear()
        }
        // Copies in pages of 100 in insertion order, appending to the end without deduplication. A
        // page shorter than 100 ends the loop, so 250 entries take three pages and exactly 200
        // take a third, empty one.
        var offset = 0
        while (true) {
            val list = other.getContent(offset, 100).map { it.first }
            addEntries(list, false, false)
            if (list.size < 100) break
            offset += 100
        }
    }

    fun remove(entryIDs: Set<String>)
    fun getContent(sort: EntryRefSort = EntryRefSort.ByOrdinal): List<Pair<EntryRef, String>>
    /**
     * @return In range [offset, offset + count)
     */
    fun getContent(offset: Int, count: Int, sort: EntryRefSort = EntryRefSort.ByOrdinal): List<Pair<EntryRef, String>>
    fun findEntryRow(entry: EntryRef): Int

    companion object {
        val DEFAULT_CATEGORY = "default"
    }
}

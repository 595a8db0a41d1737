package sk.quabevan.aedict.userdatastorage

import sk.quabevan.aedict.dict.EntryRef

interface RecentlyViewedDB {

    fun add(entry: EntryRef)

    fun addAll(entries: List<EntryRef>)

    fun get(): List<EntryRef>

    fun remove(entries: List<EntryRef>)

    fun clear()

    fun isEmpty(): Boolean

    /**
     * Preserves a given number of entries which were added newest.
     */
    fun preserveNewest(preserveCount: Int)

    /**
     * Replaces this store's content with the other's, so entries already here are dropped rather
     * than merged.
     */
    fun copyFrom(other: RecentlyViewedDB) {
        clear()
        addAll(other.get())
    }
}

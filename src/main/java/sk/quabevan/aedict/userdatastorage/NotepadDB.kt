/*
 * Defines an ordered collection of notepad categories, with an export of every entry and a copy
 * that rebuilds another notepad's categories in the same order.
 */
package sk.quabevan.aedict.userdatastorage

import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef

interface NotepadDB {
    val categories: List<NotepadCategoryDB>
    fun get(id: String): NotepadCategoryDB?
    val allEntriesForExport: List<EntryInfo>
        get() = categories.flatMap { db ->
            db.getContent().map { EntryInfo(it.first, null, null) }
        }

    fun clear()

    fun copyFrom(other: NotepadDB) {
        clear()
        // Each category is created after the previous one, the first at the top, so the copied
        // order matches the source.
        var cat: NotepadCategoryDB? = null
        other.categories.forEach {
            cat = createCategoryAfter(it.name, cat)
            cat!!.copyFrom(it)
        }
    }
    fun createCategoryAfter(name: String, insertAfterCategory: NotepadCategoryDB?): NotepadCategoryDB
    fun moveCategoryAfter(category: NotepadCategoryDB, insertAfterCategory: NotepadCategoryDB?)
    fun reverseCategoryList()

    fun findEntry(entry: EntryRef, multiple: Boolean): List<NotepadCategoryDB>
}

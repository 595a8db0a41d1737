/*
 * Stores notepad categories in an in-memory list whose order is the displayed order; categories
 * call back into delete to remove themselves.
 */
package sk.quabevan.aedict.userdatastorage

import java.io.Serializable

import sk.quabevan.aedict.dict.EntryRef

class NotepadInMem : NotepadDB, Serializable {
    private val cats = ArrayList<NotepadCatInMem>()

    internal fun delete(cat: NotepadCatInMem) {
        cats.remove(cat)
    }

    override fun get(id: String): NotepadCategoryDB? = cats.firstOrNull { it.id == id }

    override val categories: List<NotepadCategoryDB>
        get() {
            // Reading categories never yields an empty list, because the default category is
            // created on demand.
            if (cats.isEmpty()) {
                cats.add(NotepadCatInMem(NotepadCategoryDB.DEFAULT_CATEGORY, this))
            }
            return cats
        }

    override fun createCategoryAfter(name: String, insertAfterCategory: NotepadCategoryDB?): NotepadCategoryDB {
        val c = NotepadCatInMem(name, this)
        // A null anchor, or one not in the list since indexOf gives -1, puts the new category
        // first.
        val i = if (insertAfterCategory == null) 0 else cats.indexOf(insertAfterCategory) + 1
        cats.add(i, c)
        return c
    }
    override fun reverseCategoryList() {
        cats.reverse()
    }
    override fun clear() {
        cats.clear()
    }

    override fun findEntry(entry: EntryRef, multiple: Boolean) = cats
            .filter { it.findEntryRow(entry) >= 0 }
            .let { if (multiple) it else it.subList(0, Math.min(1, it.size)) }

    override fun moveCategoryAfter(category: NotepadCategoryDB, insertAfterCategory: NotepadCategoryDB?) {
        if (category == insertAfterCategory) return
        val cat = category as NotepadCatInMem
        delete(cat)
        // The index is looked up after removal, so the category lands right after the anchor
        // whether it was above or below it.
        val i = if (insertAfterCategory == null) 0 else {
            cats.indexOf(insertAfterCategory as NotepadCatInMem) + 1
        }
        cats.add(i, cat)
    }
}

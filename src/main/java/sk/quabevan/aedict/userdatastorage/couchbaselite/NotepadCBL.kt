/*
 * Implements one user's notepad on a Couchbase Lite database. Categories come from a by-user view,
 * and their order is a float ordinal stored on each category document. A new or moved category
 * gets an ordinal between its neighbours, so no other document is rewritten. Constructing an
 * instance lists the categories, which creates a default category when the user has none.
 */
package sk.quabevan.aedict.userdatastorage.couchbaselite

import com.couchbase.lite.Database
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.NotepadCategoryDB
import sk.quabevan.aedict.userdatastorage.NotepadDB

internal class NotepadCBL(private val db: Database, val userId: String) : NotepadDB {
    private val viewNotepadCategoriesByUserId = ViewNotepadCategoriesByUserId(db)
    private val viewNotepadCategoryByItemKeys = ViewNotepadCategoryByItemKeys(db)

    init {
        getCategories()
    }

    override fun get(id: String): NotepadCategoryDB? {
        return db.getExistingDocument(id)?.let { NotepadCategoryDoc(it, userId) }
    }

    override fun getCategories() = getCategories(true)

    private fun getCategories(autoCreateDefaultCat: Boolean): List<NotepadCategoryDB> {
        val all = viewNotepadCategoriesByUserId.find(userId)
        // Insertion passes false so that computing an ordinal never creates a default category.
        return if (all.isNotEmpty() || !autoCreateDefaultCat) all else listOf(NotepadCategoryDoc.createDefault(db, userId));
    }

    override fun clear() {
        db.transact { viewNotepadCategoriesByUserId.find(userId).forEach { it.delete() } }
    }

    override fun reverseCategoryList() {
        // Negating every ordinal inside one transaction reverses the order: 10, 20, 30 become -10,
        // -20, -30.
        db.transact { viewNotepadCategoriesByUserId.find(userId).forEach { it.ordinal = -it.ordinal;it.save() } }
    }

    private fun getInsertionOrdinal(insertAfterCategory: NotepadCategoryDB?): Float {
        val allCats = getCategories(false)
        return if (allCats.isEmpty())
            // The first category gets 10. Without an anchor, a category goes 10 below the list's
            // first element, so a first ordinal of 10 gives 0.
            10f
        else
            if (insertAfterCategory == null || insertAfterCategory.isDeleted) {
                (allCats.first().ordinal - 10);
            } else {
                val index = allCats.indexOfFirst { (it as NotepadCategoryDoc).id == insertAfterCategory.id }
                // A category inserted between ordinals 10 and 20 gets 15. After the last category
                // at 30, it gets 40.
                if (index < allCats.size - 1) {
                    (allCats[index + 1].ordinal + insertAfterCategory.ordinal) / 2;
                } else {
                    (insertAfterCategory.ordinal + 10);
                }
            }
    }

    override fun createCategoryAfter(name: String, insertAfterCategory: NotepadCategoryDB?): NotepadCategoryDB {
        val ordinal = getInsertionOrdinal(insertAfterCategory)
        return NotepadCategoryDoc.create(db, name, userId, ordinal)
    }

    override fun findEntry(entry: EntryRef, multiple: Boolean): List<NotepadCategoryDB> = viewNotepadCategoryByItemKeys.find(userId, entry, multiple)

    override fun moveCategoryAfter(category: NotepadCategoryDB, insertAfterCategory: NotepadCategoryDB?) {
        // A deleted category, or one moved after itself, keeps its ordinal.
        if (!category.isDeleted && (insertAfterCategory == null || category.id != insertAfterCategory.id)) {
            with(category as NotepadCategoryDoc) {
                if (!isDeleted) {
                    ordinal = getInsertionOrdinal(insertAfterCategory);
                    save();
                }
            }
        }
    }

}

/**
 * These casts assume every category here is a NotepadCategoryDoc; any other implementation makes
 * them throw.
 */
private val NotepadCategoryDB.ordinal get() = (this as NotepadCategoryDoc).ordinal;
private val NotepadCategoryDB.id get() = (this as NotepadCategoryDoc).id

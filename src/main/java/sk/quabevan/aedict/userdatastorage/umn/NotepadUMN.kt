/*
 * Stores notepad categories as NotepadCategoryUMN documents in a UMN store and serves them through
 * NotepadDB, wrapping each one in NotepadCatUMN. Category order is held in a float ordinal that
 * idxCategories indexes. New or moved categories get an ordinal placed between their neighbours,
 * so no other category needs rewriting. A second index maps entry keys to the categories whose
 * items contain that entry, and findEntry reads from it.
 */
package sk.quabevan.aedict.userdatastorage.umn

import com.gitlab.galnora.umn.core.For
import com.gitlab.galnora.umn.core.IndexingUMN
import com.gitlab.galnora.umn.core.UMN
import com.gitlab.galnora.umn.core.umnfacet

import java.util.UUID

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.NotepadCategoryDB
import sk.quabevan.aedict.userdatastorage.NotepadDB
import sk.quabevan.aedict.userdatastorage.keys

/**
 * Notepad storage.
 */
class NotepadUMN(private val umn: UMN) : NotepadDB {
    private val indexCat: IndexingUMN.IndexImpl<Float, NotepadCategoryUMN, NotepadCategoryUMN> = umn.umnfacet(IndexingUMN::class).getIndex(idxCategories)
    private val indexEntryRefToCat: IndexingUMN.IndexImpl<String, NotepadCategoryItemUMN, NotepadCategoryUMN> = umn.umnfacet(IndexingUMN::class).getIndex(idxEntryRefKeyToCategory)

    override fun get(id: String): NotepadCategoryDB? {
        // ids which are not valid UUIDs simply don't exist
        val allegedId = try {
            UUID.fromString(id)
        } catch (e: IllegalArgumentException) {
            return null
        }
        val doc: NotepadCategoryUMN? = umn.find(allegedId, NotepadCategoryUMN::class)
        return doc?.toDB(allegedId, umn)
    }

    override val categories: List<NotepadCategoryDB> get() = getCategories(true)

    /**
     * When no categories exist, reading them creates a default category at ordinal 100, so callers
     * of categories never get an empty list. getInsertionOrdinal passes false so that computing a
     * position does not create one as a side effect.
     */
    private fun getCategories(autoCreateDefaultCat: Boolean): List<NotepadCategoryDB> {
        var result = indexCat.getSequenceOfDocs(For.all()).map { it.second.toDB(it.first, umn) }.toList()
        if (result.isEmpty() && autoCreateDefaultCat) {
            // automatically create the default category
            val cat = NotepadCategoryUMN(NotepadCategoryDB.DEFAULT_CATEGORY, 100f)
            val id = umn.create(cat)
            val catdb = NotepadCatUMN(id, cat, umn)
            result = listOf(catdb)
        }
        return result
    }

    override fun clear() {
        categories.forEach { it.delete() }
    }

    /**
     * The result depends on the case. An empty store gives 10. A null or deleted anchor gives the
     * first category's ordinal minus 10. An anchor that has a successor gives the midpoint of the
     * two ordinals. The last anchor gives its ordinal plus 10. The list order is treated as
     * ordinal order. With ordinals 10 and 20, inserting after 10 gives 15, inserting after 20
     * gives 30, and inserting with no anchor gives 0.
     */
    private fun getInsertionOrdinal(insertAfterCategory: NotepadCategoryDB?): Float {
        val categories = getCategories(false)
        if (categories.isEmpty()) return 10f;
        if (insertAfterCategory == null || insertAfterCategory.isDeleted()) return categories.first().ordinal - 10
        val insertAfterCategoryPos = categories.indexOfFirst { (it as NotepadCatUMN).id == insertAfterCategory.id }
        val result = if (insertAfterCategoryPos < categories.size - 1) (insertAfterCategory.ordinal + categories[insertAfterCategoryPos + 1].ordinal) / 2
            else insertAfterCategory.ordinal + 10
        return result
    }

    override fun createCategoryAfter(name: String, insertAfterCategory: NotepadCategoryDB?): NotepadCategoryDB {
        val o = getInsertionOrdinal(insertAfterCategory)
        val c = NotepadCategoryUMN(name, o)
        val id1 = umn.create(c)
        return NotepadCatUMN(id1, c, umn)
    }

    override fun reverseCategoryList() {
        // Negating every ordinal reverses the order, so 10 and 20 become -10 and -20.
        indexCat.getSequenceOfDocs(For.all()).forEach { umn.update(it.first, it.second.copy(ordinal = -it.second.ordinal)) }
    }

    /**
     * When multiple is false, only the first category found for the entry's keys is returned.
     * Otherwise every matching category is returned, sorted by ordinal.
     */
    override fun findEntry(entry: EntryRef, multiple: Boolean):  List<NotepadCategoryDB> {
        if (!multiple) {
            val id = indexEntryRefToCat.findFirstDoc(For.KeySet(entry.keys))
            return id?.let { listOf(NotepadCatUMN(it.first, it.second, umn)) }.orEmpty()
        } else {
            return indexEntryRefToCat.findAllDocs(For.KeySet(entry.keys)).map { (uuid, doc) -> NotepadCatUMN(uuid, doc, umn) }.sortedBy { it.cat.ordinal }
        }
    }

    override fun moveCategoryAfter(category: NotepadCategoryDB, insertAfterCategory: NotepadCategoryDB?) {
        // Nothing happens for a deleted category, or when a category is asked to move after
        // itself. Only the moved category's ordinal is updated.
        if (!category.isDeleted() && (insertAfterCategory == null || category.id != insertAfterCategory.id)) {
            category as NotepadCatUMN
            val o = getInsertionOrdinal(insertAfterCategory)
            category.cat = category.cat.copy(ordinal = o)
            umn.update(category.uuid, category.cat)
        }
    }
}

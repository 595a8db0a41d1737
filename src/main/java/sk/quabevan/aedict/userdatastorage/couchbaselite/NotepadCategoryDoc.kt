/*
 * Keeps a notepad category in a Couchbase Lite document and manages the item documents that belong
 * to it. Items are separate NotepadCategoryItemDoc documents that point back through
 * ownerCategoryId and are ordered by a float ordinal. queryItems picks the view query for the
 * requested sort, and the listing, paging, counting, searching, clearing and adding methods all
 * build on that query. clear and addEntries run their writes inside transact, and remove runs
 * inside runInTransaction. Categories compare with each other by their own ordinal.
 */
package sk.quabevan.aedict.userdatastorage.couchbaselite

import com.couchbase.lite.Database
import com.couchbase.lite.Document
import com.couchbase.lite.Query
import com.couchbase.lite.TransactionalTask
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.EntryRefSort
import sk.quabevan.aedict.userdatastorage.NotepadCategoryDB
import sk.quabevan.aedict.userdatastorage.keys
import sk.quabevan.aedict.util.typedmap.internalJava

internal class NotepadCategoryDoc(doc: Document, userId: String?) : Doc(doc, userId),
    Comparable<NotepadCategoryDoc>, NotepadCategoryDB {
    override fun copyFrom(other: NotepadCategoryDB) {
        super.copyFrom(other)
    }

    override fun isDeleted(): Boolean {
        return doc.isDeleted
    }

    override fun compareTo(other: NotepadCategoryDoc) = ordinal.compareTo(other.ordinal)

    override var name: String by props
    var ordinal: Float by ConvertingProperty(Float::class.internalJava, props)

    private val viewNotepadCategoryByItemKeys = ViewNotepadCategoryByItemKeys(db)

    override val type: String
        get() = TYPE

    /**
     * Deletes the items before the category itself, so no item is left pointing at a category id
     * that no longer exists.
     */
    override fun delete() {
        clear()
        super.delete()
    }

    /**
     * Returns the query without running it, so callers can set skip or limit first. With the
     * defaults it is ascending by item ordinal.
     */
    fun queryItems(
        sort: EntryRefSort = EntryRefSort.ByOrdinal,
        descending: Boolean = false
    ): Query {
        return when (sort) {
            EntryRefSort.ByOrdinal -> ViewNotepadCategoryItemsByCatId(db).find(id, descending)
            EntryRefSort.ByFirstCommonReading ->
                ViewNotepadCategoryItemsByCatIdOrderedByFirstCommonReading(db).find(
                    id,
                    descending
                )
        }
    }

    override fun clear() {
        transact(db) {
            queryItems().run().forEach {
                it.document.delete()
            }
        }
    }

    override fun save() {
        super.save()
    }

    override fun getContent(sort: EntryRefSort): List<Pair<EntryRef, String>> {
        return queryItems(sort).run().map {
            val doc = NotepadCategoryItemDoc(it.document, null)
            doc.entryRef to doc.id
        }
    }

    /**
     * Skips offset rows and returns at most count rows, in the requested sort.
     */
    override fun getContent(
        offset: Int,
        count: Int,
        sort: EntryRefSort
    ): List<Pair<EntryRef, String>> {
        val query = queryItems(sort)
        query.skip = offset
        query.limit = count
        return query.run().map {
            val doc = NotepadCategoryItemDoc(it.document, null)
            doc.entryRef to doc.id
        }
    }

    /**
     * Scans the items in getContent() order. It returns the 0-based row of the first item that has
     * the same type as entry and shares at least one key with it, or -1 if there is none.
     */
    override fun findEntryRow(entry: EntryRef): Int {
        val keys = entry.keys
        getContent().forEachIndexed { index, it ->
            val ref = it.first
            if (ref.type != entry.type) return@forEachIndexed
            val refKeys = ref.keys
            if ((refKeys intersect keys).isNotEmpty()) {
                return index
            }
        }
        return -1
    }

    /**
     * Counts the items by running the full query.
     */
    override fun size(): Int = queryItems().run().count

    private fun firstItem(): NotepadCategoryItemDoc? {
        val query = queryItems()
        query.limit = 1
        val row = query.run().firstOrNull() ?: return null
        return NotepadCategoryItemDoc(row.document, userId)
    }

    /**
     * The first row of the descending query is the item with the highest ordinal.
     */
    private fun lastItem(): NotepadCategoryItemDoc? {
        val query = queryItems(descending = true)
        val row = query.run().firstOrNull() ?: return null
        return NotepadCategoryItemDoc(row.document, userId)
    }

    override fun addEntries(entries: List<EntryRef>, uniqueOnly: Boolean, top: Boolean): Int {
        // A deleted category accepts nothing and reports 0 items added.
        if (doc.isDeleted) return 0
        // new entries go after the last item, or right before the first one when adding to the top
        var ordinal = if (!top) {
            val doc = lastItem()
            (doc?.ordinal ?: 0f) + 10f
        } else {
            val doc = firstItem()
            (doc?.ordinal ?: 100f) - entries.size
        }
        var added = 0
        transact(db) {
            for (entry in entries) {
                if (uniqueOnly) {
                    // findEntry returns every category of this user that already holds the entry.
                    // The entry is skipped if this category is among them, and a skipped entry
                    // uses up no ordinal.
                    val currentlyPresent = findEntry(entry, true)
                    if (currentlyPresent.any { it.id == id }) continue
                }
                val item = NotepadCategoryItemDoc(doc.database.createDocument(), userId)
                item.ownerCategoryId = id
                item.ordinal = ordinal++
                item.save(entry)
                added++
            }
        }
        return added
    }

    private fun findEntry(entry: EntryRef, multiple: Boolean): List<NotepadCategoryDoc> {
        return viewNotepadCategoryByItemKeys.find(userId, entry, multiple)
    }

    override fun renameTo(newName: String) {
        if (!doc.isDeleted) {
            name = newName
            save()
        }
    }

    companion object {
        const val TYPE = "nc"
        /**
         * The new category is saved at once, so its document holds the name and ordinal before it
         * is returned.
         */
        fun create(db: Database, name: String, userId: String, ordinal: Float): NotepadCategoryDoc {
            val doc1 = db.createDocument()
            val doc = NotepadCategoryDoc(doc1, userId)
            doc.name = name
            doc.ordinal = ordinal
            doc.save()
            return doc
        }

        fun createDefault(db: Database, userId: String): NotepadCategoryDoc {
            // The default category gets ordinal 100.
            return create(db, NotepadCategoryDB.DEFAULT_CATEGORY, userId, 100f)
        }
    }

    /**
     * Ids with no existing document are ignored. An id whose item belongs to another category
     * throws IllegalArgumentException. Returning true from the task asks Couchbase Lite to commit.
     */
    override fun remove(entryIDs: Set<String>) {
        db.runInTransaction(TransactionalTask {
            for (entryId in entryIDs) {
                val d = doc.database.getExistingDocument(entryId)
                if (d != null) {
                    val item = NotepadCategoryItemDoc(d, userId)
                    if (item.ownerCategoryId != id) {
                        throw IllegalArgumentException("Parameter entryIDs: invalid value $entryIDs: contains $entryId which belongs to a different category! this=$id, other=${item.ownerCategoryId}")
                    }
                    item.delete()
                }
            }
            true
        })
    }
}

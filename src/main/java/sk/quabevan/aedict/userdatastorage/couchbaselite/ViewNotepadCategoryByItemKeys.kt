/*
 * Indexes notepad category items of type "nci" so that a dictionary entry reference can lead back
 * to the categories holding it. The map reads the "ref" attachment of each item and emits rows
 * keyed by [userId, ref type ordinal, key], with the owning category id as the value. find builds
 * the same triples from an EntryRef and loads the distinct categories.
 */
package sk.quabevan.aedict.userdatastorage.couchbaselite

import com.couchbase.lite.Database
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.keys
import sk.quabevan.aedict.util.Boxables

/**
 * For given UserId and ref value finds the categories which contain this ref value.
 * If multiple is false then at most one category is returned.
 */
class ViewNotepadCategoryByItemKeys(private val db: Database) {

    fun init() = db.getView(name).setMap({ props, out ->
        if (props.getType() == "nci") {
            val itemDocument = db.getDocument(props.id)
            val item = NotepadCategoryItemDoc(itemDocument, null)
            val ref = item.doc.currentRevision.getAttachment("ref").getContent().use { Boxables.read(EntryRef::class.java, it) }
            val categoryDocument = db.getDocument(item.ownerCategoryId)
            @Suppress("DEPRECATION")
            val cat = NotepadCategoryDoc(categoryDocument, props.getUserId()!!)
            // An EntryRef with three keys yields three rows, so an item is found through any one
            // of its keys.
            for (key in ref.keys) {
                out.emit(listOf(props.getUserId(), ref.type.ordinal, key), cat.id)
            }
        }
    }, version)

    fun find(userId: String, ref: EntryRef, multiple: Boolean) = db.getView(name).createQuery().let { query ->
        query.keys = ref.keys.map { listOf(userId, ref.type.ordinal, it) as Any }
        if (!multiple) {
            query.limit = 1
        }
        // Several keys can point to the same category, so the ids are deduplicated before the
        // documents are loaded.
        val catids = query.run().map { it.value as String }.toSet()
        catids.map {
            NotepadCategoryDoc(db.getDocument(it), userId)
        }.sorted()
    }

    companion object {
        private const val name = "ViewNotepadCategoryByUserIdAndItemKeys"
        private const val version = "1"
    }
}

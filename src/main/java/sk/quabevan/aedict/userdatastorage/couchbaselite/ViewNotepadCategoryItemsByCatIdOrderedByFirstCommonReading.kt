/*
 * Indexes notepad category items of type "nci" by [ownerCategoryId, sort key]. The sort key comes
 * from applying EntryRefSort.ByFirstCommonReading to the "ref" attachment of each item. find
 * returns an unrun query over the items of one category, so the rows come out ordered by that key,
 * ascending or descending.
 */
package sk.quabevan.aedict.userdatastorage.couchbaselite

import com.couchbase.lite.Database
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.EntryRefSort
import sk.quabevan.aedict.util.Boxables

class ViewNotepadCategoryItemsByCatIdOrderedByFirstCommonReading(private val db: Database) {

    fun init() = db.getView(name).setMap({ props, out ->
        if (props.getType() == "nci") {
            val itemDocument = db.getDocument(props.id)
            val item = NotepadCategoryItemDoc(itemDocument, null)
            val ref = item.doc.currentRevision.getAttachment("ref").getContent().use { Boxables.read(EntryRef::class.java, it) }
            val sort = EntryRefSort.ByFirstCommonReading
            // If the way this sort key is computed changes, version must change too, or rows that
            // are already indexed keep their old keys.
            out.emit(listOf(props["ownerCategoryId"], sort.getSortKey(ref)), null)
        }
    }, version)

    fun find(categoryId: String, descending: Boolean = false) = db.getView(name).createQuery().apply {
        prefixMatchLevel = 1
        this.descending = descending
        if (descending) {
            // see the comment in ViewNotepadCategoryItemsByCatId.find
            this.startKey = listOf(categoryId, hashMapOf<String, Any>())
            this.endKey = listOf(categoryId, null)
        } else {
            // Single-element key; with prefixMatchLevel = 1 it matches all items of the category.
            this.startKey = listOf(categoryId)
            this.endKey = listOf(categoryId)
        }
    }

    companion object {
        private const val name = "notepadCategoryItemsByCatIdOrderedByFirstCommonReading"
        private const val version = "1"
    }
}

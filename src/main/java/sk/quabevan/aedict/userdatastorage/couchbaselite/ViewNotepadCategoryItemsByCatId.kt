package sk.quabevan.aedict.userdatastorage.couchbaselite

import com.couchbase.lite.Database

class ViewNotepadCategoryItemsByCatId(private val db: Database) {

    fun init() = db.getView(name).setMap({ props, out ->
        if (props.getType() == "nci") {
            // Keys are [category id, ordinal], so the items of one category are kept together and
            // ordered by ordinal.
            out.emit(listOf(props["ownerCategoryId"], props["ordinal"]), null)
        }
    }, version)

    /**
     * The query is returned unrun; the caller runs it.
     */
    fun find(categoryId: String, descending: Boolean = false) = db.getView(name).createQuery().apply {
        prefixMatchLevel = 1
        this.descending = descending
        if (descending) {
            // A map collates after any ordinal and null before any, so this spans all items of the category.
            this.startKey = listOf(categoryId, hashMapOf<String, Any>())
            this.endKey = listOf(categoryId, null)
        } else {
            // Single-element key; with prefixMatchLevel = 1 it matches all items of the category.
            this.startKey = listOf(categoryId)
            this.endKey = listOf(categoryId)
        }
    }

    companion object {
        private const val name = "notepadCategoryItemsByCatId"
        private const val version = "1"
    }
}

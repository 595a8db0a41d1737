/*
 * Defines a view that indexes notepad category documents of type "nc" by user id, and queries that
 * view for one user's categories, returned sorted.
 */
package sk.quabevan.aedict.userdatastorage.couchbaselite

import com.couchbase.lite.Database

/**
 * Useful for finding the user categories.
 */
class ViewNotepadCategoriesByUserId(private val db: Database) {

    /**
     * init must run before find, so that the map function is registered under this version.
     */
    fun init() = db.getView(name).setMap({ props, out ->
        if (props.getType() == "nc") {
            out.emit(props.getUserId(), null)
        }
    }, version)

    fun find(userId: String) = db.getView(name).createQuery().let {
        @Suppress("UNCHECKED_CAST")
        it.keys = listOf(userId) as List<Any>?
        it.setPrefetch(true)
        it.run().map {
            NotepadCategoryDoc(it.document, null)
        }.sorted()
    }

    companion object {
        private const val name = "notepadCategoriesByUserId"
        private const val version = "1"
    }
}

/*
 * Indexes "rvitem" documents under the composite key [userId, key] and queries that index to
 * check, list and delete one user's items. init registers the map function, which every other
 * method relies on when it opens the view by name.
 */
package sk.quabevan.aedict.userdatastorage.couchbaselite

import com.couchbase.lite.Database
import com.couchbase.lite.View

class ViewRVItemsByUserIdKey(val db: Database) {
    fun init(): Boolean = view().setMap({ document, emitter ->
        if (document.getType() == "rvitem") {
            // Putting the user id first lets prefix queries on [userId] select one user's items.
            emitter.emit(listOf(document.getUserId(), document["key"]), null)
        }
    }, "1")

    fun delete(keys: Set<String>, userId: String) {
        db.transact {
            keys.forEach { key ->
                view().createQuery().apply {
                    this.setKeys(listOf(listOf(userId, key)))
                }.run().forEach { row ->
                    row.document.delete()
                }
            }
        }
    }

    fun isEmpty(userId: String): Boolean = view().createQuery().apply {
        // Level 1 matches every row whose first key element equals userId, whatever the second
        // element is.
        prefixMatchLevel = 1
        setStartKey(listOf(userId))
        setEndKey(listOf(userId))
        limit = 1
    }.run().count <= 0

    private fun view(): View = db.getView("rvitemsByUserIdKey")

    fun deleteAll(userId: String) {
        val query = view().createQuery().apply {
            prefixMatchLevel = 1
            setStartKey(listOf(userId))
            setEndKey(listOf(userId))
        }
        db.transact {
            query.run().forEach { row ->
                row.document.delete()
            }
        }
    }

    fun all(userId: String): List<RVItemCBL> = view().createQuery().run {
        prefixMatchLevel = 1
        setStartKey(listOf(userId))
        setEndKey(listOf(userId))
        run().map {
            RVItemCBL(it.document, userId)
        }
    }.sorted()
}

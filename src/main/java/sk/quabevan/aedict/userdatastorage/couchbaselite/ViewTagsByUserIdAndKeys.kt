/*
 * Indexes "tag" documents under [userId, key] and offers queries for all of a user's tags or for
 * exact key pairs. The delete, findFirst and find methods run those queries and either delete the
 * rows or wrap each row's document in a TagDoc.
 */
package sk.quabevan.aedict.userdatastorage.couchbaselite

import com.couchbase.lite.Database
import com.couchbase.lite.Query

class ViewTagsByUserIdAndKeys(private val db: Database) {
    fun init(): Boolean = db.getView("tagsByUserIdAndKeys").setMap({ document, emitter ->
        if (document.getType() == "tag") {
            // The cast requires "key" to be a String; any other type throws a ClassCastException
            // inside the map function.
            emitter.emit(listOf(document.getUserId(), document["key"] as String), null)
        }
    }, "1")

    fun queryAll(userId: String): Query = db.getView("tagsByUserIdAndKeys").createQuery().apply {
        startKey = listOf(userId)
        endKey = listOf(userId)
        prefixMatchLevel = 1
    }

    fun query(userId: String, keys: Set<String>): Query = db.getView("tagsByUserIdAndKeys").createQuery().apply {
        this.keys = keys.map { listOf(userId, it) }
    }

    fun delete(userId: String, keys: Set<String>) {
        query(userId, keys).run().forEach {
            it.document.delete()
        }
    }

    fun findFirst(userId: String, keys: Set<String>): TagDoc? =
            query(userId, keys).apply {
                this.keys = keys.map { listOf(userId, it) }
                // With limit 1, only the first matching row in index order is mapped; an empty
                // result gives null.
                limit = 1
                setPrefetch(true)
            }.run().map { row ->
                TagDoc(row.document, null)
            }.firstOrNull()

    fun find(userId: String, keys: Set<String>): List<TagDoc> =
            query(userId, keys).apply {
                this.keys = keys.map { listOf(userId, it) }
                setPrefetch(true)
            }.run().map {
                TagDoc(it.document, null)
            }
}

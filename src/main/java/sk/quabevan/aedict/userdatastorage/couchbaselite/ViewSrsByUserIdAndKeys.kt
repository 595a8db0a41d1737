/*
 * Indexes "srs" documents under [userId, key] and builds queries over that index, either for all
 * of a user's rows or for exact key pairs, which the find and delete methods run and turn into
 * SrsDoc values.
 */
package sk.quabevan.aedict.userdatastorage.couchbaselite

import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.Database
import com.couchbase.lite.Query

class ViewSrsByUserIdAndKeys(private val db: Database) {
    fun init(): Boolean = db.getView("srsByUserIdAndKeys").setMap({ document, emitter ->
        if (document.getType() == "srs") {
            emitter.emit(listOf(document.getUserId(), document["key"] as String), null)
        }
    }, "1")

    fun queryAll(userId: String): Query = db.getView("srsByUserIdAndKeys").createQuery().apply {
        startKey = listOf(userId)
        endKey = listOf(userId)
        prefixMatchLevel = 1
    }

    fun query(userId: String, keys: Set<String>): Query = db.getView("srsByUserIdAndKeys").createQuery().apply {
        // Each key becomes an exact [userId, key] pair, so keys {"a","b"} yield
        // [[userId,"a"],[userId,"b"]].
        this.keys = keys.map { listOf(userId, it) }
    }

    @Throws(CouchbaseLiteException::class)
    fun delete(userId: String, keys: Set<String>) {
        query(userId, keys).run()
                .forEach { row -> row.document.delete() }
    }

    fun findFirst(userId: String, keys: Set<String>): SrsDoc? =
            query(userId, keys).apply {
                limit = 1
                // Prefetch loads the document bodies along with the rows, so the rows carry their
                // documents' contents when SrsDoc is built.
                setPrefetch(true)
            }.run().map { row -> SrsDoc(row.document, null) }.firstOrNull()

    fun find(userId: String, keys: Set<String>): List<SrsDoc> =
            query(userId, keys).apply {
                setPrefetch(true)
            }.run().map { it ->
                SrsDoc(it.document, null)
            }
}

/*
 * Gives Couchbase Lite document property maps typed accessors for their type, id and user fields,
 * and prepares the database the storage layer uses. cblInitDb selects ForestDB storage, opens the
 * database named db and initializes each view while holding the database's monitor. transact runs
 * a block inside one database transaction.
 */
package sk.quabevan.aedict.userdatastorage.couchbaselite

import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.Database
import com.couchbase.lite.Manager
import com.couchbase.lite.TransactionalTask
import sk.quabevan.aedict.util.typedmap.getInternalJava
import java.io.File

internal var MutableMap<String, Any?>.type: String?
    get() = this["type"] as String?
    set(value) {
        this["type"] = value
    }

/**
 * The cast throws if the map has no _id entry or holds a non-string there.
 */
internal val Map<String, Any?>.id: String
    get() = this["_id"] as String

// The user id is kept as the document's single channel.
internal var MutableMap<String, Any?>.userId: String?
    get() = (this["channels"] as Iterable<*>?)?.firstOrNull() as String?
    set(value) {
        // This replaces any existing channels with a one-element set, so the getter's firstOrNull
        // reads back this value.
        this["channels"] = setOf(value)
    }

@Throws(CouchbaseLiteException::class)
public fun cblInitDb(manager: Manager) {
    // This is set before getDatabase so the database is opened with this storage engine.
    manager.storageType = "ForestDB"
    val db = manager.getDatabase("db")
    synchronized(db) {
        ViewNotepadCategoriesByUserId(db).init()
        ViewNotepadCategoryItemsByCatId(db).init()
        ViewNotepadCategoryItemsByCatIdOrderedByFirstCommonReading(db).init()
        ViewNotepadCategoryByItemKeys(db).init()
        ViewTagsByUserIdAndKeys(db).init()
        ViewSrsByUserIdAndKeys(db).init()
        ViewRVItemsByUserIdKey(db).init()
    }
}

// Database.getPath() is not accessible, so it is invoked via reflection.
public val Database.directory: File
    get() {
        val getPath = Database::class.java.getDeclaredMethod("getPath")
        getPath.isAccessible = true
        return File(getPath.invoke(this) as String)
    }

public fun Database.transact(block: () -> Unit) {
    runInTransaction(TransactionalTask {
        block()
        // Returning true reports the task as successful, so the transaction's changes are kept.
        true
    })
}

/**
 * The reified R lets the target class be read at runtime for ConvertingProperty's numeric
 * conversion.
 */
private inline fun <reified R> MutableMap<String, Any?>.conv() = ConvertingProperty<R>(R::class.internalJava, this)

/*
 * Opens one Couchbase Lite database named "db" with ForestDB storage. It builds the SRS, notepad,
 * tags and recently-viewed stores over that database, all scoped to the same user id. close shuts
 * the database and can also delete it, and files lists the contents of its directory.
 */
package sk.quabevan.aedict.userdatastorage.couchbaselite

import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.Database
import com.couchbase.lite.Manager
import java.io.File
import sk.quabevan.aedict.userdatastorage.RecentlyViewedDB
import sk.quabevan.aedict.userdatastorage.TagsDB
import sk.quabevan.aedict.userdatastorage.UserDataDB

class UserDataCBL @Throws(CouchbaseLiteException::class) constructor(val manager: Manager, val userId: String) : UserDataDB {
    val db: Database
    override val srs: SrsCBL
    override val notepad: NotepadCBL
    override val tags: TagsDB
    override val recentlyViewed: RecentlyViewedDB

    init {
        // The storage type is set before getDatabase, so the database is opened with ForestDB.
        manager.setStorageType(Manager.FORESTDB_STORAGE)
        db = manager.getDatabase("db")
        srs = SrsCBL(db, userId)
        notepad = NotepadCBL(db, userId)
        tags = TagsCBL(db, userId)
        recentlyViewed = RecentlyViewedCBL(db, userId)
    }

    override fun close(delete: Boolean) {
        db.close()
        if (delete) {
            db.delete()
        }
    }

    /**
     * Reassigns all documents owned by the current user id to the new user id.
     */
    fun changeUserId(newUserId: String) {
        db.transact {
            for (row in db.createAllDocumentsQuery().apply { setPrefetch(true) }.run()) {
                // Every document is scanned with prefetched properties, and only those whose
                // stored user id equals userId are rewritten. The userId property and the stores
                // built in init still hold the old id after this call.
                if (row.documentProperties.getUserId() == userId) {
                    row.document.update {
                        it.properties.setUserId(newUserId)
                        true
                    }
                }
            }
        }
    }

    /**
     * listFiles returns null when the directory is missing or cannot be read, and that case gives
     * an empty list.
     */
    override val files: List<File>
        get() = db.getDirectory().listFiles()?.toList() ?: emptyList()
}

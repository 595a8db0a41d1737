/*
 * Keeps a per-user recently viewed list as RVItemCBL documents, which are fetched and deleted
 * through ViewRVItemsByUserIdKey. A newer item gets a greater ordinal. add, addAll and
 * preserveNewest all treat the first item returned by all as the newest one.
 */
package sk.quabevan.aedict.userdatastorage.couchbaselite

import com.couchbase.lite.Database
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.RecentlyViewedDB

class RecentlyViewedCBL(private val db: Database, private val userId: String) : RecentlyViewedDB {
    private val viewRVItemsByUserIdKey = ViewRVItemsByUserIdKey(db)

    override fun get(): List<EntryRef> {
        return viewRVItemsByUserIdKey.all(userId).map { it.ref }
    }

    override fun remove(entries: List<EntryRef>) {
        // Matching goes by keyFor keys, so any stored item with the same kanjis and readings is
        // removed.
        viewRVItemsByUserIdKey.delete(entries.map(RVItemCBL.Companion::keyFor).toSet(), userId)
    }

    override fun preserveNewest(preserveCount: Int) {
        require(preserveCount >= 0) { "Parameter preserveCount: invalid value $preserveCount: must be 0 or greater" }
        if (preserveCount == 0) {
            clear()
        } else {
            val all = viewRVItemsByUserIdKey.all(userId)
            if (all.size > preserveCount) {
                db.transact {
                    // With 5 items and preserveCount 3, indexes 3 and 4 are deleted in one
                    // transaction.
                    for (rv in all.subList(preserveCount, all.size)) {
                        rv.delete()
                    }
                }
            }
        }
    }

    override fun clear() {
        viewRVItemsByUserIdKey.deleteAll(userId)
    }

    override fun add(entry: EntryRef) {
        // Deleting any earlier copy first keeps entries unique and moves a re-viewed entry to the
        // top.
        remove(listOf(entry))
        // An empty list starts ordinals at 1.
        val greatestOrdinal = (viewRVItemsByUserIdKey.all(userId).firstOrNull()?.ordinal ?: 0) + 1
        val item = RVItemCBL(db.createDocument(), userId)
        item.ordinal = greatestOrdinal
        item.create(entry)
    }

    override fun addAll(entries: List<EntryRef>) {
        db.transact {
            remove(entries)
            var greatestOrdinal = (viewRVItemsByUserIdKey.all(userId).firstOrNull()?.ordinal ?: 0) + 1
            // toSet drops duplicates but keeps their first-seen order. Reversing means the first
            // entry gets the greatest ordinal: with [A, B] and an existing maximum of 4, B gets 5
            // and A gets 6.
            for (entry in entries.toSet().reversed()) {
                val item = RVItemCBL(db.createDocument(), userId)
                item.ordinal = greatestOrdinal++
                item.create(entry)
            }
        }
    }

    override fun isEmpty(): Boolean {
        return viewRVItemsByUserIdKey.isEmpty(userId)
    }
}

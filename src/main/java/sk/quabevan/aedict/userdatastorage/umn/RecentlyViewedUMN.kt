/*
 * Keeps the recently-viewed entry references as RVItemUMN documents in the UMN store, found
 * through the rv_entryref index by each entry's key. Their order comes from sorting the documents.
 * A new item gets an ordinal one past that of the first sorted document. Adding first removes any
 * existing document for the same entry, so each entry is stored only once.
 */
package sk.quabevan.aedict.userdatastorage.umn

import com.gitlab.galnora.umn.core.For
import com.gitlab.galnora.umn.core.IndexingUMN
import com.gitlab.galnora.umn.core.UMN
import com.gitlab.galnora.umn.core.umnfacet

import java.util.UUID

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.RecentlyViewedDB

class RecentlyViewedUMN(private val umn: UMN) : RecentlyViewedDB {
    private val index: IndexingUMN.IndexImpl<String, RVItemUMN, RVItemUMN> = umn.umnfacet<IndexingUMN>().getIndex(rvUMNIndexDef)

    /**
     * Reads every indexed document and sorts it by RVItemUMN's own ordering; both get() and
     * getBiggestFreeOrdinal depend on this order.
     */
    private fun listDocs(): List<RVItemUMN> = index.findAllDocs(For.all()).values.sorted()

    override fun get(): List<EntryRef> = listDocs().map { it.ref }
    override fun remove(entries: List<EntryRef>) {
        // Looks up every document ID under the entry's key; distinct keeps one ID from being
        // deleted twice, and an entry with no document is skipped.
        entries.forEach { entry ->
            index.findAllIDs(For.Key(RVItemUMN.keyFor(entry))).distinct().forEach { id ->
                umn.delete(id)
            }
        }
    }

    /**
     * Preserves only X newest items of the [RecentlyViewedDB]. In case this object contains
     * more items, they are removed, otherwise nothing happens.
     */
    override fun preserveNewest(preserveCount: Int) {
        require(preserveCount >= 0) { "Parameter preserveCount: invalid value $preserveCount: must be 0 or greater" }
        if (preserveCount == 0) {
            clear()
        } else {
            // Pairs each ID with its document so the sorted tail can be deleted by ID; with 5
            // items and preserveCount 3, the items at positions 3 and 4 are deleted.
            val list: List<Pair<UUID, RVItemUMN>> = index.getSequenceOfDocs(For.all()).toList().sortedBy { it.second }
            if (list.size > preserveCount) {
                list.subList(preserveCount, list.size).forEach { umn.delete(it.first) }
            }
        }
    }

    override fun clear() {
        index.getSequenceOfIDs(For.all()).distinct().forEach { umn.delete(it) }
    }

    /**
     * An empty store yields 1; if the first sorted item has ordinal 7, the result is 8.
     */
    private fun getBiggestFreeOrdinal(): Int = 1 + (listDocs().firstOrNull()?.ordinal ?: 0)

    override fun add(entry: EntryRef) {
        remove(listOf(entry))
        val item = RVItemUMN(getBiggestFreeOrdinal(), entry)
        umn.create(item)
    }

    /**
     * Adds many items. The items are added in the same order as in the list, so that
     * the one on index 0 will be first.
     */
    override fun addAll(entries: List<EntryRef>) {
        remove(entries)
        var nextOrdinal = getBiggestFreeOrdinal()
        // toSet drops repeated entries, and reversing gives the last entry the lowest ordinal: for
        // [a, b, c] starting at 8, c gets 8, b gets 9 and a gets 10.
        entries.toSet().reversed().forEach { entry ->
            val item = RVItemUMN(nextOrdinal, entry)
            umn.create(item)
            nextOrdinal++
        }
    }

    override fun isEmpty(): Boolean = index.isEmpty()
}

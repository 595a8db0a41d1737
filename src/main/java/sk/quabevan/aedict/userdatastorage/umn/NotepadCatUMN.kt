/*
 * Exposes one notepad category, stored in a UMN store under its UUID, through the
 * NotepadCategoryDB operations. The category record holds only a name and an ordinal. Its entries
 * are separate NotepadCategoryItemUMN documents that point back through their owner id. They are
 * found through three indexes from the IndexingUMN facet: by ordinal, by first common reading, and
 * by entry-ref keys. Reads go through those indexes, while add, remove and clear create or delete
 * item documents directly in the store.
 */
package sk.quabevan.aedict.userdatastorage.umn

import com.gitlab.galnora.umn.core.For
import com.gitlab.galnora.umn.core.IndexingUMN
import com.gitlab.galnora.umn.core.UMN
import com.gitlab.galnora.umn.core.umnfacet
import java.util.UUID
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.EntryRefSort
import sk.quabevan.aedict.userdatastorage.NotepadCategoryDB
import sk.quabevan.aedict.userdatastorage.keys

/**
 * A single notepad category.
 */
class NotepadCatUMN(internal val uuid: UUID,
                    internal var cat: NotepadCategoryUMN,
                    private val umn: UMN) : NotepadCategoryDB {
    override val id: String get() = uuid.toString()
    override val name: String get() = cat.name
    /**
     * Items are cleared before the category record is deleted, because clear finds them by this
     * UUID and would leave them in the store if the record went first.
     */
    override fun delete() {
        clear()
        umn.delete(uuid)
    }
    /**
     * Deletion is judged only by whether the UUID still exists in the store, so an instance
     * reports deleted once any other code deletes the record.
     */
    override fun isDeleted(): Boolean = !umn.exists(uuid)

    @Suppress("UNCHECKED_CAST")
    private val index = umn.umnfacet(IndexingUMN::class).getIndex(idxCategoryItems)
    @Suppress("UNCHECKED_CAST")
    private val indexFCR = umn.umnfacet(IndexingUMN::class).getIndex(idxCategoryItemsByFCR)
    @Suppress("UNCHECKED_CAST")
    private val indexEntryRefToCat = umn.umnfacet(IndexingUMN::class).getIndex(idxEntryRefKeyToCategory)

    override fun size(): Int = index.getCount(IdxCategoryOrdinal.allFromCategory(uuid))

    override fun clear() {
        index.findAllIDs(IdxCategoryOrdinal.allFromCategory(uuid)).forEach {
            umn.delete(it)
        }
    }

    override fun renameTo(newName: String) {
        // The in-memory record is replaced even when the category is deleted, so name returns the
        // new value although nothing is written.
        cat = NotepadCategoryUMN(newName, cat.ordinal)
        if (!isDeleted()) {
            umn.update(uuid, cat)
        }
    }

    override fun remove(entryIDs: Set<String>) {
        entryIDs.forEach { s ->
            val uuid: UUID = try {
                UUID.fromString(s)
            } catch (e: IllegalArgumentException) {
                // Strings that do not parse as a UUID are skipped silently, and UUIDs with no
                // stored item are ignored as well.
                return@forEach
            }
            val entry: NotepadCategoryItemUMN? = umn.find(uuid, NotepadCategoryItemUMN::class)
            if (entry != null) {
                // The failing require stops the loop midway, so ids handled earlier in the set's
                // iteration order stay deleted.
                require(entry.ownerCategoryId == this.uuid) {
                    "Parameter entryIDs: invalid value $entryIDs: contains $s which belongs to a different category! this=${this.uuid}, other=${entry.ownerCategoryId}"
                }
                umn.delete(uuid)
            }
        }
    }

    /**
     * Scans the full content in order and returns the first row with the same type that shares at
     * least one key with the entry; returns -1 when none match.
     */
    override fun findEntryRow(entry: EntryRef): Int {
        val keys: Set<String> = entry.keys
        getContent().forEachIndexed { index, pair ->
            if (pair.first.type == entry.type && pair.first.keys.intersect(keys).isNotEmpty()) {
                return index
            }
        }
        return -1
    }

    override fun getContent(sort: EntryRefSort): List<Pair<EntryRef, String>> = when (sort) {
        EntryRefSort.ByOrdinal -> index.findAllDocs(IdxCategoryOrdinal.allFromCategory(uuid))
        EntryRefSort.ByFirstCommonReading -> indexFCR.findAllDocs(IdxCategoryItemsBySortKey.allFromCategory(uuid))
    }.entries.map { it.value.entry to it.key.toString() }

    override fun getContent(offset: Int, count: Int, sort: EntryRefSort): List<Pair<EntryRef, String>> {
        // Inclusive range, so offset 20 and count 10 gives rows 20..29, while count 0 gives an
        // empty range.
        val range: IntRange = offset..(offset + count - 1)
        return when (sort) {
            EntryRefSort.ByOrdinal -> index.findAllDocsPaged(IdxCategoryOrdinal.allFromCategory(uuid), range)
            EntryRefSort.ByFirstCommonReading -> indexFCR.findAllDocsPaged(IdxCategoryItemsBySortKey.allFromCategory(uuid), range)
        }.entries.map { it.value.entry to it.key.toString() }
    }

    private fun firstItem(): NotepadCategoryItemUMN? = index.findFirstDoc(IdxCategoryOrdinal.allFromCategory(uuid))?.second
    private fun lastItem(): NotepadCategoryItemUMN? = index.findLastDoc(IdxCategoryOrdinal.allFromCategory(uuid))?.second

    override fun addEntries(entries: List<EntryRef>, uniqueOnly: Boolean, top: Boolean): Int {
        if (isDeleted()) return 0
        var ordinal: Float
        // Top inserts take the slots just below the first ordinal: with a first ordinal of 5 and 3
        // entries they get 2, 3 and 4, and an empty category gives 97, 98 and 99.
        if (top) {
            val firstItemOrdinal: Float? = firstItem()?.ordinal
            ordinal = (firstItemOrdinal ?: 100f) - entries.size
        } else {
            val lastItemOrdinal: Float? = lastItem()?.ordinal
            // Bottom inserts start 10 past the last ordinal, so a last ordinal of 40 gives 50, 51,
            // and an empty category starts at 10.
            ordinal = (lastItemOrdinal ?: 0f) + 10f
        }

        var result = 0
        for (ref in entries) {
            if (uniqueOnly) {
                // The key index yields the ids of categories holding an entry that shares any key
                // with ref, so this test skips entries already in this category.
                val exists: Boolean = indexEntryRefToCat.findAllIDs(For.KeySet(ref.keys)).any { it == uuid }
                if (exists) {
                    continue
                }
            }
            umn.create(NotepadCategoryItemUMN(uuid, ordinal, ref))
            ordinal += 1
            result++
        }
        return result
    }
}

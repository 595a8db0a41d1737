/*
 * Stores one SRS box per key as SrsDoc documents in the UMN store, found through the srs index. An
 * entry reference can map to several keys: writes touch every key, while reads stop at the first
 * key that has a document. A missing document reads as box 0. export and copyFrom move the whole
 * store to and from a SimpleSRS.
 */
package sk.quabevan.aedict.userdatastorage.umn

import com.gitlab.galnora.umn.core.For
import com.gitlab.galnora.umn.core.IndexingUMN
import com.gitlab.galnora.umn.core.UMN
import com.gitlab.galnora.umn.core.umnfacet

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.userdatastorage.SrsDB
import sk.quabevan.aedict.userdatastorage.key
import sk.quabevan.aedict.userdatastorage.keys
import sk.quabevan.aedict3.util.SimpleSRS

class SrsUMN(private val umn: UMN) : SrsDB {
    private val index: IndexingUMN.IndexImpl<String, SrsDoc, SrsDoc> = umn.umnfacet<IndexingUMN>().getIndex(srsUMNIndex)

    /**
     * On a right guess the stored box is raised to at least 1 and then incremented, up to 5: box 0
     * becomes 2, box 4 becomes 5, and box 5 stays unchanged.
     */
    override fun guess(ref: EntryRef, guessedRight: Boolean) {
        if (!guessedRight) {
            // A wrong guess resets every key of the entry to box 1, whatever its old box was.
            setBox(ref, 1)
        } else {
            // in case saved box <=0 (SRS data missing), box=1, otherwise saved box
            val box = getBoxFor(ref).coerceAtLeast(1)

            // at last, increment the box
            if (box < 5) setBox(ref, box + 1)
        }
    }

    private fun setBox(entry: EntryRef, box: Int) {
        // Starts with all keys of the entry; keys that already have documents get those documents
        // updated in place and are dropped from this set, so only the remaining keys get new
        // documents.
        val keys = entry.keys.toMutableSet()
        // Iterates over a copy because the set is changed inside the loop.
        keys.toSet().forEach { key ->
            val existing = index.findAllDocs(For.Key(key))
            if (existing.isNotEmpty()) {
                keys.remove(key)
            }
            existing.forEach { (id, doc) ->
                doc.box = box.toByte()
                umn.update(id, doc)
            }
        }
        keys.forEach { umn.create(SrsDoc(it, box.toByte())) }
    }

    override fun getBoxFor(ref: EntryRef): Byte {
        // Keys are tried in order; the first key with a document decides the box, even if later
        // keys hold other boxes.
        ref.keys.forEach { key ->
            index.findFirstDoc(For.Key(key))?.let {
                return it.second.box
            }
        }
        // no value present in the storage
        return 0
    }

    override fun getBoxFor(kanji: Kanji): Byte {
        return index.findFirstDoc(For.Key(kanji.key))?.second?.box ?: 0
    }

    override fun clear() {
        index.getSequenceOfIDs(For.all()).forEach { umn.delete(it) }
    }

    override fun getBoxesFor(kanjis: List<Kanji>): ByteArray {
        return kanjis.map { getBoxFor(it) }.toByteArray()
    }

    override fun export(): SimpleSRS {
        val srs = SimpleSRS()
        // Each ID is read back as a document; an ID that yields null is skipped.
        index.findAllIDs(For.all()).forEach { id ->
            val doc = umn.find(id, SrsDoc::class)
            if (doc != null) {
                srs.tags.putFromRevmap(listOf(doc.key), SimpleSRS.Tag.get(doc.box))
            }
        }
        return srs
    }

    override fun copyFrom(other: SimpleSRS) {
        // Because the store is cleared first, keys absent from other do not survive the copy.
        clear()
        other.tags.map.forEach { (key, tag) -> umn.create(SrsDoc(key, tag.box)) }
    }
}

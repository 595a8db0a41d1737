/*
 * Keeps a colour and text tag per string key as TagDoc documents in a UMN store, found through the
 * idxTagDoc index. A save spreads a list of entry refs over their keys, updates the document of
 * each key that has one and creates documents for the rest; a save with no colour and no text
 * deletes them instead. Lookups return the first document matching any key, cast to TagsDB.Tag,
 * and export and copyFrom convert to and from EntryTags.
 */
package sk.quabevan.aedict.userdatastorage.umn

import com.gitlab.galnora.umn.core.For
import com.gitlab.galnora.umn.core.IndexingUMN
import com.gitlab.galnora.umn.core.UMN
import com.gitlab.galnora.umn.core.umnfacet

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.userdatastorage.SpannedString
import sk.quabevan.aedict.userdatastorage.TagsDB
import sk.quabevan.aedict.userdatastorage.keys
import sk.quabevan.aedict3.util.EntryTags

class TagsUMN(private val umn: UMN) : TagsDB {
    private val index = umn.umnfacet(IndexingUMN::class).getIndex(idxTagDoc)

    override fun clear() {
        for (uuid in index.getSequenceOfIDs(For.all())) {
            umn.delete(uuid)
        }
    }

    private fun delete(keys: Set<String>) {
        // distinct keeps a document that is reached through more than one key from being deleted
        // twice.
        for (uuid in index.getSequenceOfIDs(For.KeySet(keys)).distinct()) {
            umn.delete(uuid)
        }
    }

    override fun save(ref: List<EntryRef>, color: Int?, text: SpannedString?) {
        if (color == null && text == null) {
            delete(keysOf(ref))
        } else {
            val keys = keysOf(ref).toMutableSet()
            // Iterates a copy because matched keys are removed from keys inside the loop.
            for (k in keys.toSet()) {
                val idx = index.findFirstID(For.Key(k))
                if (idx != null) {
                    umn.update(idx, TagDoc(k, color, text))
                    keys.remove(k)
                }
            }
            for (k in keys) {
                umn.create(TagDoc(k, color, text))
            }
        }
    }

    override fun get(kanji: Kanji): TagsDB.Tag? {
        return index.findFirstDoc(For.Key(kanji.kanji()))?.second as TagsDB.Tag?
    }

    override fun get(ref: EntryRef): TagsDB.Tag? {
        return index.findFirstDoc(For.KeySet(ref.keys))?.second as TagsDB.Tag?
    }

    override fun get(refs: List<EntryRef>): TagsDB.Tag? {
        return index.findFirstDoc(For.KeySet(keysOf(refs)))?.second as TagsDB.Tag?
    }

    override fun export(): EntryTags {
        val tag = EntryTags()
        for ((_, dox) in index.getSequenceOfDocs(For.all())) {
            tag.tags.putFromRevmap(listOf(dox.key), dox.toTag())
        }
        return tag
    }

    override fun copyFrom(other: EntryTags) {
        // Clearing first makes the copy replace the stored tags rather than merge with them.
        clear()
        for ((key, tag) in other.tags.map) {
            umn.create(TagDoc(key, tag.color, tag.spannedString))
        }
    }
}

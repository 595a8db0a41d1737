/*
 * Stores per-user tags, each a colour and styled text, as TagDoc documents keyed by entry keys and
 * looked up through ViewTagsByUserIdAndKeys. save updates the documents that already exist for the
 * given keys and creates documents for the remaining keys. When both values are null, save deletes
 * the documents instead. export and copyFrom convert between the stored documents and an EntryTags
 * value, and copyFrom replaces everything the user had.
 */
package sk.quabevan.aedict.userdatastorage.couchbaselite

import com.couchbase.lite.Database
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.userdatastorage.SpannedString
import sk.quabevan.aedict.userdatastorage.TagsDB
import sk.quabevan.aedict.userdatastorage.keys
import sk.quabevan.aedict3.util.EntryTags

class TagsCBL(val db: Database, val userId: String) : TagsDB {
    private val viewTagsByUserIdAndKeys = ViewTagsByUserIdAndKeys(db)

    override fun clear() {
        // Deletes the user's tag documents one row at a time, outside any transaction.
        for (row in viewTagsByUserIdAndKeys.queryAll(userId).run()) {
            row.document.delete()
        }
    }

    override fun save(ref: List<EntryRef>, color: Int?, text: SpannedString?) {
        // A tag with neither colour nor text counts as no tag, so its documents are deleted.
        if (color == null && text == null) {
            viewTagsByUserIdAndKeys.delete(userId, ref.keys)
        } else {
            db.transact {
                // A mutable copy lets matched keys be struck off. For keys {a, b, c} with stored
                // tags for a and c, both are updated and only b gets a new document.
                val keys = ref.keys.toMutableSet()
                viewTagsByUserIdAndKeys.find(userId, keys).let {
                    for (doc in it) {
                        doc.save(color, text)
                    }
                    keys.removeAll(it.map { it.key })
                }
                for (key in keys) {
                    val tag = TagDoc(db.createDocument(), userId)
                    tag.key = key
                    tag.save(color, text)
                }
            }
        }
    }

    /**
     * A kanji is looked up by its own string as a single key.
     */
    override operator fun get(kanji: Kanji): TagsDB.Tag? =
        viewTagsByUserIdAndKeys.findFirst(userId, setOf(kanji.kanji()))

    override operator fun get(ref: EntryRef): TagsDB.Tag? =
        viewTagsByUserIdAndKeys.findFirst(userId, ref.keys)

    override operator fun get(refs: List<EntryRef>): TagsDB.Tag? =
        viewTagsByUserIdAndKeys.findFirst(userId, refs.keys)

    override fun export(): EntryTags {
        val tags = EntryTags()
        db.transact {
            val query = viewTagsByUserIdAndKeys.queryAll(userId)
            query.setPrefetch(true)
            for (row in query.run()) {
                val tag = TagDoc(row.document, null)
                tags.tags.putFromRevmap(listOf(tag.key), tag.toTag())
            }
        }
        return tags
    }

    override fun copyFrom(other: EntryTags) {
        // Clearing runs separately from, and before, the transaction that writes the new tags.
        clear()
        db.transact {
            for (tag in other.tags.map.entries) {
                val doc = TagDoc(db.createDocument(), userId)
                doc.key = tag.key
                doc.save(tag.value.color, tag.value.spannedString)
            }
        }
    }
}

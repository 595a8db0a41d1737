/*
 * Keeps a tag, an optional color and text, for a single entry, a list of entries, or a kanji. It
 * can be exported to and filled from an EntryTags snapshot.
 */
package sk.quabevan.aedict.userdatastorage

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict3.util.EntryTags

interface TagsDB {
    fun export(): EntryTags
    fun copyFrom(other: EntryTags)

    operator fun get(ref: EntryRef): TagsDB.Tag?
    operator fun get(refs: List<EntryRef>): TagsDB.Tag?
    operator fun get(kanji: Kanji): TagsDB.Tag?
    fun save(ref: List<EntryRef>, color: Int?, text: SpannedString?)
    fun clear()
    /**
     * Clearing a tag is the same as saving it with both color and text set to null.
     */
    fun clearTag(ref: List<EntryRef>) = save(ref, null, null)

    interface Tag {
        val color: Int?
        val text: String?
        val spannedText: SpannedString?
        companion object {
            // A shared Tag whose three fields are all null.
            val EMPTY: Tag = object : Tag {
                override val color = null
                override val text = null
                override val spannedText = null
            }
        }
    }
}

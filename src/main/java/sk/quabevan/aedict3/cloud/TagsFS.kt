/*
 * Exposes the app's tag storage through the TagsDB interface. Every call fetches the current tag
 * store from AedictApp.getFS(), and reads wrap EntryTags.Tag in a TagsDB.Tag view, with null
 * staying null.
 */
package sk.quabevan.aedict3.cloud

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.userdatastorage.SpannedString
import sk.quabevan.aedict.userdatastorage.TagsDB
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.util.EntryTags

object TagsFS : TagsDB {
    /**
     * The view reads through to the wrapped tag; spannedText is non-null only when the tag's
     * string is non-null.
     */
    private fun EntryTags.Tag?.toDB() = if (this == null) null else object : TagsDB.Tag {
        override val color: Int? get() = this@toDB.color
        override val text: String? get() = string
        override val spannedText: SpannedString?
            get() = this@toDB.string?.let { SpannedString(it, spans) }
    }

    private fun EntryTags.Tag?.getDb(): TagsDB.Tag? {
        return this.toDB()
    }

    /**
     * A getter, so each call uses whatever getFS() returns at that moment.
     */
    private val t get() = AedictApp.getFS().tags

    override fun get(kanji: Kanji): TagsDB.Tag? = t.get(kanji).getDb()

    override fun get(ref: EntryRef): TagsDB.Tag? = t.get(ref).getDb()

    /**
     * Gives the tag of the first ref in list order that has one; an empty list or no tagged ref
     * yields null.
     */
    override fun get(refs: List<EntryRef>): TagsDB.Tag? = refs.asSequence().map { t.get(it) }.filterNotNull()
            .firstOrNull().getDb()

    override fun clear() {
        t.clear()
    }

    override fun save(ref: List<EntryRef>, color: Int?, text: SpannedString?) {
        // With neither color nor text given, null is stored instead of an empty tag.
        t.put(ref, when {
            color == null && text == null -> null
            else -> EntryTags.Tag(color, text?.string, text?.spans ?: emptyList())
        })
    }

    override fun copyFrom(other: EntryTags) {
        t.copyFrom(other)
    }

    override fun export(): EntryTags = AedictApp.getFS().getOrEmpty<EntryTags>(UserFile.Tags, true)
}

package sk.quabevan.aedict.userdatastorage.umn

import sk.quabevan.aedict.userdatastorage.SpannedString
import sk.quabevan.aedict.userdatastorage.TagsDB
import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Unboxable
import sk.quabevan.aedict.util.typedmap.Box
import sk.quabevan.aedict3.util.EntryTags

/**
 * A single user tag document. There are possibly many [TagDoc] per [EntryRef] (e.g. tags
 * `foo` and `bar` for `ja_JP_JMdict_net_3_1.1-高-たか-01578390`), but only one [RVItemUMN] - a single
 * recently-viewed item.
 * @param key the hash key; see [getKey] for more details
 * @param color the color of the tag, `null` = default color
 * @param spannedText the string contents of the tag - either plain text or spanned
 */
class TagDoc(val key: String, override val color: Int?, override val spannedText: SpannedString?) : TagsDB.Tag, Boxable {

    /**
     * Derived from spannedText, so it is null exactly when spannedText is null.
     */
    override val text: String? get() = spannedText?.string

    /**
     * Field names here must match those read in unbox; color and spannedText may be null and come
     * back as null.
     */
    override fun box(): Box = Box()
            .putInt("color", color)
            .putBoxable("spannedText", spannedText)
            .putString("key", key)

    /**
     * Missing spans become an empty list, so EntryTags.Tag never receives null spans.
     */
    fun toTag() = EntryTags.Tag(color, text, spannedText?.spans ?: listOf())

    override fun toString() = "TagDoc(key='$key', color=$color, spannedText=$spannedText)"

    companion object : Unboxable<TagDoc> {
        @JvmStatic
        override fun unbox(box: Box): TagDoc = TagDoc(
                key = box["key"].string().get(),
                color = box["color"].integer().orNull(),
                spannedText = box["spannedText"].boxable(SpannedString::class.java).orNull())
    }
}

/*
 * Fills the metadata area of a dictionary entry row: a color strip from the entry's tag, the tag
 * list in the side pane, and an info text. The info text is built from the formatted tag, the
 * remark, the origin and the deinflections. The first showMeta looks the tag up in user data by
 * ref and hands it to the second, which does all the work. hideMeta passes a null ref, so no tag
 * is looked up and both the color strip and the empty info text are hidden.
 */
package sk.quabevan.aedict3.listitems

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import org.jetbrains.anko.backgroundColor
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.TagsDB
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.dict.formatTo
import sk.quabevan.aedict3.util.EntryTag
import sk.quabevan.aedict3.util.android.SpanStringBuilder
import sk.quabevan.aedictkanjidrawpractice.util.android.activity

class DictEntryMeta(val entrySidePane: EntrySidePaneView, val tagColor: View, val tagText: TextView) {
    fun showMeta(ref: EntryRef?,
                  entryMetaChangedListener: EntryMetaChangedListener? = null,
                  showNotepadButton: Boolean = true,
                  showEntryOrigin: Boolean = AedictApp.getConfig().isShowEntryOrigin,
                  tagFormat: EntryTag.Format = AedictApp.getConfig().tagFormat,
                  info: EntryInfo? = null) {
        // A null ref skips the tag lookup and yields a null tag, so nothing is shown for it.
        showMeta(if (ref == null) null else AedictApp.getUserData().tags[ref], ref, entryMetaChangedListener, showNotepadButton, showEntryOrigin, tagFormat, info)
    }

    fun showMeta(entryTag: TagsDB.Tag?, ref: EntryRef?,
                  entryMetaChangedListener: EntryMetaChangedListener? = null,
                  showNotepadButton: Boolean = true,
                  showEntryOrigin: Boolean = AedictApp.getConfig().isShowEntryOrigin,
                  tagFormat: EntryTag.Format = AedictApp.getConfig().tagFormat,
                  info: EntryInfo? = null) {
        // show color
        tagColor.visibility = if (entryTag?.color == null) View.GONE else View.VISIBLE
        // The fallback 0 only applies when the strip is already GONE.
        tagColor.backgroundColor = entryTag?.color ?: 0

        // taglist (if applicable)
        entrySidePane.showMeta(entryTag, ref, entryMetaChangedListener, showNotepadButton)

        // info line (if applicable)
        val theme = tagText.activity as ContextThemeWrapper
        val b = SpanStringBuilder(theme)
        // This local shadows the tagText view property, which is why the view is reached below
        // through this.tagText.
        val tagText = if (entryTag != null) tagFormat.get(EntryTag(entryTag)) else null
        // A blank formatted tag adds nothing; a tag formatted as "fav" is added as "[fav]".
        if (tagText?.isNotBlank() == true) {
            b.append('[').append(tagText).append(']')
        }
        val remark = info?.remark
        if (remark != null && remark.isNotBlank()) {
            // A space separates pieces only when text precedes, so there is no leading space; tag
            // "fav", remark " note " and origin "X" give "[fav] note X".
            if (b.isNotEmpty()) {
                b.append(' ')
            }
            b.append(remark.trim())
        }

        val origin = if (showEntryOrigin) ref?.origin else null
        if (origin != null) {
            if (b.isNotEmpty()) {
                b.append(' ')
            }
            b.append(origin)
        }

        if (info?.isDeinflected() == true) {
            if (b.isNotEmpty()) {
                b.append('\n') //initial deinflected tag goes always to the new line
            }
            // Deinflections are formatted straight into the same builder, after the newline added
            // above.
            info.deinflections!!.formatTo(b)
        }
        // Single-line mode applies only for FirstLineOnly without deinflections, since those
        // always start on a new line and must stay visible.
        this.tagText.setSingleLine(tagFormat == EntryTag.Format.FirstLineOnly && info?.isDeinflected() != true)

        // now set the text
        this.tagText.text = b
        // With no tag text, remark, origin or deinflections, the builder is empty and the view is
        // hidden.
        this.tagText.visibility = if (b.isEmpty()) View.GONE else View.VISIBLE
    }

    fun hideMeta() {
        showMeta(null)
    }
}

/*
 * Builds a narrow vertical column of per-entry actions: a tag button, a notepad button and a tiny
 * label listing notepad categories, each 48dp wide. Anko's builders attach every view they create
 * through addView, so the overridden addView lets addTop push extra views above these built-in
 * ones. showMeta is called for each entry to decide which controls are visible, to color the tag
 * button and to bind the click handlers to the given reference.
 */
package sk.quabevan.aedict3.listitems

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.padding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.TagsDB
import sk.quabevan.aedict.util.ellipsize
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.EntryTagsEditorDialog
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.activity

class EntrySidePaneView(ctx: Context) : _LinearLayout(ctx) {
    init {
        orientation = VERTICAL
    }

    /**
     * Square 48dp tap target with 8dp padding; showMeta later replaces its background with the tag
     * color.
     */
    private val tagEditBtn = imageView {
        setImageDrawable(attrDrawable(R.attr.icon_action_labels))
        padding = dip(8)
        scaleType = ImageView.ScaleType.FIT_CENTER
        backgroundResource = R.drawable.list_selector_bg
    }.lparams(width = dip(48), height = dip(48))

    private val showNotepadBtn = imageView {
        setImageDrawable(attrDrawable(R.attr.icon_action_notepad))
        padding = dip(8)
        scaleType = ImageView.ScaleType.FIT_CENTER
        backgroundResource = R.drawable.list_selector_bg
    }.lparams(width = dip(48), height = dip(48))

    private val showNotepadCategory = textView {
        singleLine = true
        textColor = attrColor(R.attr.text_color_primary)
        textSize = 8f
        gravity = Gravity.CENTER
    }.lparams(width = dip(48), height = wrapContent)

    /**
     * Because this field is declared after the three views, it still holds the JVM default 0 while
     * they are created. They therefore go in at indexes 0, 1 and 2, which keeps their declaration
     * order, and only then does this initializer set -1.
     */
    private var addToIndex = -1;

    /**
     * Appends normally while addToIndex is negative; otherwise it inserts at that index and
     * advances it, so consecutive views stay in call order. The indexed overload called here is a
     * different method from this override.
     */
    override fun addView(child: View) {
        if (addToIndex < 0) {
            super.addView(child)
        } else {
            addView(child, addToIndex++)
        }
    }

    // Views added within the block are inserted at the top, keeping their order.
    fun addTop(block: EntrySidePaneView.() -> Unit) {
        // Example: with children [tag, notepad, label], a block that adds X and then Y puts X at 0
        // and Y at 1, giving [X, Y, tag, notepad, label].
        addToIndex = 0
        block()
        // Restores append mode so that views added later go to the end.
        addToIndex = -1
    }

    internal fun showMeta(entryTag: TagsDB.Tag?,
                          ref: EntryRef?,
                          entryMetaChangedListener: EntryMetaChangedListener?,
                          showNotepadButton: Boolean) {
        val tagExists = entryTag != null
        // Without a tag the color is 0, a fully transparent ARGB value, so the button background
        // is cleared.
        val tagColor = entryTag?.color ?: 0

        // The tag editor needs a reference to work on, so the button shows only when both a tag
        // and a reference are present.
        tagEditBtn.visibility = if (tagExists && ref != null) View.VISIBLE else View.GONE

        if (tagExists && ref != null) {
            tagEditBtn.setOnClickListener {
                EntryTagsEditorDialog.edit(activity as FragmentActivity, entryMetaChangedListener, listOf(ref), null)
            }
        }

        tagEditBtn.setBackgroundColor(tagColor)

        // Without the flag or a reference the lookup is skipped, and the resulting empty list
        // hides both notepad views.
        val showInNotepad = if (showNotepadButton && ref != null)
            AedictApp.getUserData().notepad.findEntry(ref, true)
        else
            emptyList()

        val showCustomNotepadExists = showInNotepad.isNotEmpty()

        showNotepadBtn.visibility = if (showCustomNotepadExists)
            View.VISIBLE
        else
            View.GONE
        showNotepadCategory.visibility = if (showCustomNotepadExists)
            View.VISIBLE
        else
            View.GONE

        if (showCustomNotepadExists) {
            // At most five names are joined with ", " and any further ones become "..."; the
            // result is then shortened by ellipsize with a limit of 20 to fit the narrow label.
            val categories = showInNotepad.joinToString(limit = 5) { it.name }
            showNotepadCategory.text = categories.ellipsize(20)

            // ref cannot be null here: the list is only non-empty when the lookup ran, and the
            // lookup only runs with a non-null ref.
            showNotepadBtn.setOnClickListener(ShowInNotepad(activity, ref!!, showInNotepad))
        }
    }


}

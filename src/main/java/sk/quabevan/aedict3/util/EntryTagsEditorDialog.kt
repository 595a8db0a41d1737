/*
 * Shows an alert dialog for editing the tag of one or more dictionary entries. The dialog has a
 * rich-text note with bold, italic and underline toggles and a color choice, and both are
 * pre-filled from the first entry's stored tag. Save writes the same color and text to every
 * entry, and Clear Tag removes the tags of every entry. Both then notify the optional change
 * listener and finish the optional action mode. The constructor is private, so callers go through
 * the companion edit functions, which show a snack message for an empty selection before any
 * dialog is built.
 */
package sk.quabevan.aedict3.util

import android.app.AlertDialog
import android.content.Context
import android.support.v4.app.FragmentActivity
import android.support.v7.view.ActionMode
import android.text.Spannable
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageView

import org.jetbrains.anko.AnkoContext

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.TagsDB
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.aedictUltimate
import sk.quabevan.aedict3.listitems.EntryMetaChangedListener
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.RichTextExtension
import sk.quabevan.aedict3.util.android.Views
import sk.quabevan.aedict3.util.android.list.ICheckableList
import sk.quabevan.aedict3.util.android.snack

class EntryTagsEditorDialog
private constructor(private val activity: FragmentActivity,
                    changeListener: EntryMetaChangedListener?,
                    refs: List<EntryRef>,
                    actionMode: ActionMode?) {

    private val ui = EntryTagsEditorUI()
    private val builder: AlertDialog.Builder
    private val contents: View

    init {
        // An empty list is rejected here because the initial tag is read from refs[0].
        if (refs.isEmpty())
            throw IllegalArgumentException("Parameter refs: invalid value $refs: empty list")
        val wrapper = ContextThemeWrapper(activity, if (AedictApp.getConfig().isLightTheme) R.style.Aedict_Theme_Light else R.style.Aedict_Theme_Dark)
        val context: Context = wrapper
        builder = AlertDialog.Builder(context)
        contents = ui.createView(AnkoContext.create(context, false))
        builder.setView(contents)
        builder.setPositiveButton("Save") { di, which ->
            Views.setSoftKeyboardVisible2(false, ui.text)
            // The save runs 500 ms after the keyboard is asked to hide, and the text and color are
            // read when the delayed block runs, not at the click.
            AedictApp.handler.postDelayed({
                val string = EntryTag.toSpannedString(ui.text.text as Spannable)
                AedictApp.getUserData().tags.save(refs, ui.colors.checkedColor, string)
                changeListener?.onEntryMetaChanged()
                actionMode?.finish()
                di.dismiss()
            }, 500)
        }
        builder.setNegativeButton("Cancel") { di, w -> di.dismiss() }
        builder.setNeutralButton("Clear Tag") { di, w ->
            AedictApp.getUserData().tags.clearTag(refs)
            changeListener?.onEntryMetaChanged()
            actionMode?.finish()
            di.dismiss()
        }

        // Only the first entry's tag fills the editor, so other entries' differing tags are not
        // shown; a missing tag falls back to TagsDB.Tag.EMPTY.
        var tag = AedictApp.getUserData().tags[refs[0]]
        if (tag == null) {
            tag = TagsDB.Tag.EMPTY
        }
        ui.colors.checkedColor = tag.color
        val string = EntryTag(tag).getString(false, true)
        ui.text.setText(string ?: "")

        setupRichTextButton(ui.bold, RichTextExtension.SpanType.Bold)
        setupRichTextButton(ui.italic, RichTextExtension.SpanType.Italic)
        setupRichTextButton(ui.underline, RichTextExtension.SpanType.Underlined)
    }

    private fun setupRichTextButton(button: ImageView, spanType: RichTextExtension.SpanType) {
        button.setOnClickListener {
            // Each click builds a new RichTextExtension over the same text field and flips that
            // span type.
            RichTextExtension(ui.text).flip(spanType)
        }
    }

    fun show() {
        DialogUtils.killOnActivityDestroy(activity, builder)
    }

    companion object {

        fun edit(context: ICheckableList<*, *>, refs: List<EntryRef>, actionMode: ActionMode?) {
            // Throws if the list has no activity; the list becomes the change listener only when
            // it implements EntryMetaChangedListener.
            edit(context.activity!!, context as? EntryMetaChangedListener, refs, actionMode)
        }

        fun edit(activity: FragmentActivity, entryMetaChangedListener: EntryMetaChangedListener?, refs: List<EntryRef>, actionMode: ActionMode?) {
            activity.aedictUltimate("Tag Editing") {

                if (refs.isEmpty())
                    snack("No entries selected")
                else
                    EntryTagsEditorDialog(activity, entryMetaChangedListener, refs, actionMode).show()
            }
        }
    }


}

/*
 * Builds the tag editor layout with Anko and keeps references to its inputs for the caller.
 * createView must run before any of the lateinit properties are read, since it is the only place
 * they are assigned. The layout stacks, top to bottom, a centred color picker, a caption, a
 * multi-line tag text field and a row of three 40dp bold, italic and underline icons. No listeners
 * are attached here, so the caller reads and wires these views after inflating.
 */
package sk.quabevan.aedict3.util

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.multiLineEditText
import sk.quabevan.aedict3.util.android.ColorRadioView
import sk.quabevan.aedict3.util.android.JpLocaleTextView
import sk.quabevan.aedict3.util.android.colorRadio
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.horizontalLayout

internal class EntryTagsEditorUI : AnkoComponent<Context> {
    /**
     * Reading any of these before createView has run throws UninitializedPropertyAccessException.
     */
    lateinit var colors: ColorRadioView
    lateinit var text: EditText
    lateinit var bold: ImageView
    lateinit var italic: ImageView
    lateinit var underline: ImageView
    /**
     * Returns the vertical layout as the root view, and it fills its parent in both directions.
     */
    override fun createView(ui: AnkoContext<Context>) = with(ui) {
        verticalLayout {
            layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
            // The qualified receiver assigns this component's property rather than resolving
            // against the nested layout receiver.
            this@EntryTagsEditorUI.colors = colorRadio().lparams {
                gravity = Gravity.CENTER
            }
            textView("Tag Text:") .lparams()
            this@EntryTagsEditorUI.text = multiLineEditText {
                JpLocaleTextView.init(this)
            }.lparams(width = matchParent, height = wrapContent)
            // The row fills the width, and each icon keeps its fixed 40dp size inside it.
            horizontalLayout {
                this@EntryTagsEditorUI.bold = imageView {
                    // The selector background gives the icons pressed-state feedback like list
                    // items.
                    backgroundResource = R.drawable.list_selector_bg
                    setImageDrawable(attrDrawable(R.attr.icon_action_bold))
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }.lparams(width = dip(40), height = dip(40))
                this@EntryTagsEditorUI.italic = imageView {
                    backgroundResource = R.drawable.list_selector_bg
                    setImageDrawable(attrDrawable(R.attr.icon_action_italic))
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }.lparams(width = dip(40), height = dip(40))
                this@EntryTagsEditorUI.underline = imageView {
                    backgroundResource = R.drawable.list_selector_bg
                    setImageDrawable(attrDrawable(R.attr.icon_action_underline))
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }.lparams(width = dip(40), height = dip(40))
            }.lparams(width = matchParent, height = wrapContent)
        }
    }
}

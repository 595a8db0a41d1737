/*
 * Builds a dictionary result row in code with Anko: a horizontal layout whose weighted vertical
 * column stacks furigana, the kanji and readings line, the senses and a one-line tag, followed by
 * a side pane and a narrow color strip. Init fills the view fields that the base class declares,
 * so they are all set once construction finishes. kanjiTextSize lets callers rescale the headword
 * and the furigana together.
 */
package sk.quabevan.aedict3.listitems

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.JpLocaleTextView
import sk.quabevan.aedict3.util.android.jpLocaleTextView
import sk.quabevan.aedict3.util.android.jpTextView
import sk.quabevan.aedict3.util.android.furiganaView
import sk.quabevan.aedictkanjidrawpractice.util.android.TextStyle
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor
import sk.quabevan.aedictkanjidrawpractice.util.android.textStyle

class UniversalDictListItem(ctx: Context, listView: EntryMetaChangedListener? = null) : AbstractDictListItem(ctx, listView) {
    /**
     * Assigned inside the vertical column in init; as lateinit, any read before that assignment
     * throws.
     */
    override lateinit var tagText: JpLocaleTextView
    override val entrySidePane: EntrySidePaneView
    override val tagColor: View

    /**
     * The getter reads the headword view's size, and the setter applies the same value to the
     * furigana, truncated to Int; the furigana step is skipped while furiganaView is null.
     */
    var kanjiTextSize: Float
        get() = kanjisAndReadings.textSize
        set(value) {
            kanjisAndReadings.textSize = value
            furiganaView?.textSize = value.toInt()
        }

    init {
        layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
        minimumHeight = dip(64)

        orientation = LinearLayout.HORIZONTAL

        // Weight 1f lets this column take whatever width is left after the side pane and the strip
        // that follow it.
        verticalLayout {
            furiganaView = furiganaView {}.lparams(width = matchParent, height = wrapContent) {
                setMargins(dip(6), dip(8), dip(6), 0)
            }
            kanjisAndReadings = jpTextView {
                textSize = 22f
                textColor = attrColor(R.attr.text_color_primary)
            }.lparams(width = matchParent, height = wrapContent) {
                setMargins(dip(6), dip(8), dip(6), 0)
            }
            senses = jpLocaleTextView { textSize = 16f }.lparams(width = matchParent, height = wrapContent) {
                horizontalMargin = dip(6)
            }
            tagText = jpLocaleTextView {
                textSize = 14f
                textStyle = setOf(TextStyle.Italic)
                singleLine = true
                // Long tag lists are cut to one line ending in an ellipsis, so the tag never adds
                // extra lines to the row.
                ellipsize = TextUtils.TruncateAt.END
            }.lparams(width = matchParent, height = wrapContent) {
                horizontalMargin = dip(6)
            }
        }.lparams(weight = 1f)


        entrySidePane = entrySidePane {}.lparams()

        // A strip 4dp wide and as tall as the row, exposed as tagColor so it can be tinted.
        tagColor = view().lparams(dip(4), matchParent)
    }
}

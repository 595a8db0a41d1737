/*
 * Shows one dictionary entry as a horizontal list row: a large kanji on the left, a weighted
 * column holding the kanjis-and-readings, senses and tag lines, then an EntrySidePaneView and a
 * thin colour strip on the right. The init block assigns the text views inherited from
 * AbstractDictListItem, so the base class can fill them in. The two font-size properties let
 * callers resize the kanji and readings text after construction.
 */
package sk.quabevan.aedict3.listitems

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.JpLocaleTextView
import sk.quabevan.aedict3.util.android.JpTextView
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor
import sk.quabevan.aedictkanjidrawpractice.util.android.textStyle
import sk.quabevan.aedictkanjidrawpractice.util.android.TextStyle

/**
 * Custom view which is actually a list item in a listview. It displays the dictionary entry.
 */
class LargerKanjiDictListItem(ctx: Context, listView: EntryMetaChangedListener? = null)
    : AbstractDictListItem(ctx, listView) {

    /**
     * This is lateinit var rather than val because it is assigned inside the verticalLayout
     * lambda, where Kotlin cannot assign a val that belongs to the constructor.
     */
    override lateinit var tagText: JpLocaleTextView
    override val entrySidePane: EntrySidePaneView
    override val tagColor: View

    init {
        layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
        minimumHeight = dip(64)
        orientation = HORIZONTAL

        // ankoView with theme 0 adds the view directly to this row, and the child order fixes the
        // left-to-right layout.
        largeKanji = ankoView({ JpTextView(it) }, 0) {
            textSize = 48f
            textColor = attrColor(R.attr.text_color_primary)
        }.lparams {
            setMargins(dip(6), dip(8), dip(6), 0)
        }

        // A weight of 1f gives this column all the width left over beside the kanji and side pane.
        verticalLayout {
            kanjisAndReadings = ankoView({ JpTextView(it) }, 0) {
                textSize = 17f
                textColor = attrColor(R.attr.text_color_primary)
            }.lparams(matchParent, wrapContent) {
                setMargins(0, dip(8), 0, 0)
            }

            senses = ankoView({ JpLocaleTextView(it) }, 0) {
                textSize = 16f
            }.lparams(matchParent, wrapContent)

            tagText = ankoView({ JpLocaleTextView(it) }, 0) {
                textSize = 14f
                textStyle = setOf(TextStyle.Italic)
                // One line, ellipsized at the end, so long tag lists never make the row taller.
                singleLine = true
                ellipsize = TextUtils.TruncateAt.END
            }.lparams(matchParent, wrapContent)
        }.lparams(weight = 1f)

        entrySidePane = ankoView({ EntrySidePaneView(it) }, 0) {
        }.lparams()

        // Added last, so it sits at the right edge: 4dp wide and as tall as the row.
        tagColor = view().lparams(width = dip(4), height = matchParent)
    }

    var kanjiFontSizeSp: Float
        get() = largeKanji!!.textSize
        set(value) {
            // This uses TextView.setTextSize(float), which takes sp units.
            largeKanji!!.textSize = value
        }

    var readingsFontSizeSp: Float
        get() = kanjisAndReadings.textSize
        set(value) {
            kanjisAndReadings.textSize = value
        }
}

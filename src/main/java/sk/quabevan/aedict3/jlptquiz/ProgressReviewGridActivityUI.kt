/*
 * Builds the quiz progress review screen with the Anko DSL as one vertical column: a card holding
 * a kanji list item, a kanji grid, and a bottom panel with a sorting radio group and a level
 * multi-spinner with a clear button. createView stores every built view in the lateinit fields, so
 * reading any field before createView runs throws UninitializedPropertyAccessException.
 */
package sk.quabevan.aedict3.jlptquiz

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

import sk.quabevan.aedict3.multiSpinner
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.listitems.LargerKanjiDictListItem
import sk.quabevan.aedict3.listitems.largerKanjiDictListItem
import sk.quabevan.aedict3.unitedkanjisearch.ScrollableKanjiGridView
import sk.quabevan.aedict3.unitedkanjisearch.scrollableKanjiGrid
import sk.quabevan.aedict3.util.android.MultiSpinner
import sk.quabevan.aedict3.util.android.packedRadioGroup
import sk.quabevan.aedict3.util.android.PackedRadioGroupView
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.hint
import sk.quabevan.aedictkanjidrawpractice.util.android.horizontalLayout

class ProgressReviewGridActivityUI : AnkoComponent<Activity> {
    lateinit var entry: LargerKanjiDictListItem
    lateinit var listItemView: FrameLayout
    lateinit var grid: ScrollableKanjiGridView
    lateinit var sorting: PackedRadioGroupView
    lateinit var kanjiLevel: MultiSpinner
    lateinit var kanjiLevelClear: ImageButton

    /**
     * Each call builds a fresh view tree and reassigns all six fields, so they always point at the
     * views from the latest call.
     */
    override fun createView(ui: AnkoContext<Activity>): LinearLayout = with(ui) {
        verticalLayout {
            // hidden until a kanji is selected in the grid
            listItemView = frameLayout {
                backgroundDrawable = attrDrawable(R.attr.card)
                // GONE rather than INVISIBLE, so the hidden card takes no height and the grid can
                // use that space.
                visibility = View.GONE
                // The list item sits inside listItemView, so it only shows when the outer frame's
                // visibility is changed.
                entry = largerKanjiDictListItem {
                    backgroundResource = R.drawable.list_selector_bg
                }
            }.lparams(matchParent, wrapContent)
            // Weight 1 lets the grid take all the height left after the wrap-content card and
            // bottom panel are measured.
            grid = scrollableKanjiGrid {
            }.lparams(matchParent, matchParent, 1f)
            verticalLayout {
                backgroundDrawable = attrDrawable(R.attr.bg_rounded_full)
                sorting = packedRadioGroup {
                }.lparams(matchParent, wrapContent)
                horizontalLayout {
                    // Weight 1 stretches the spinner across the row, leaving a fixed 48dp square
                    // for the clear button beside it.
                    kanjiLevel = multiSpinner {
                    }.lparams(matchParent, dip(48), 1f)
                    kanjiLevelClear = imageButton {
                        setImageDrawable(attrDrawable(R.attr.icon_action_cancel))
                        backgroundResource = R.drawable.list_selector_bg
                        hint("Unselects all kanji levels")
                    }.lparams(dip(48), dip(48))
                }.lparams(matchParent, wrapContent)
            }.lparams(matchParent, wrapContent)
        }
    }
}

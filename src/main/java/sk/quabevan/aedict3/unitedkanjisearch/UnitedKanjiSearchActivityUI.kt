/*
 * Builds the kanji search screen inside a navigation drawer and keeps references to its parts for
 * the activity to use. createView picks one of three layouts: a side-by-side layout with a result
 * view when the window is at least 720dp wide, otherwise a horizontal layout in landscape or a
 * vertical layout in portrait. Every branch assigns scratchpad, buttonBar, kanjiGrid and
 * fragmentsFrame. So createView must run before these lateinit fields or kanjiGridWeight are read.
 */
package sk.quabevan.aedict3.unitedkanjisearch

import android.app.Activity
import android.content.res.Configuration
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.navigationDrawer
import sk.quabevan.aedictkanjidrawpractice.util.android.HORIZONTAL_LAYOUT_FACTORY
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable

class UnitedKanjiSearchActivityUI : AnkoComponent<Activity> {
    lateinit var scratchpad: ScratchpadView
    lateinit var buttonBar: UnitedKanjiSearchButtonBar
    lateinit var kanjiGrid: ScrollableKanjiGridView
    /**
     * Only the wide layout creates a result view, so this stays null in the narrower layouts and
     * callers must handle its absence.
     */
    var resultView: MyResultView? = null
    lateinit var fragmentsFrame: FrameLayout

    override fun createView(ui: AnkoContext<Activity>) = with(ui) {
        navigationDrawer {
            val displayMetrics = ctx.resources.displayMetrics
            val windowWidth = displayMetrics.widthPixels
            // widthPixels is in pixels, so the threshold goes through dip; at a density of 2.0 it
            // is 1440 px, and a 1080 px wide window takes the else branch.
            if (windowWidth >= dip(720)) {
                ankoView(HORIZONTAL_LAYOUT_FACTORY, 0) {
                    verticalLayout {
                        scratchpad = scratchpadView {  }.lparams(width = matchParent, height = wrapContent)
                        // The grid's weight of 2 is set against fragmentsFrame's weight of 1 in
                        // the same column, and kanjiGridWeight can change it later.
                        kanjiGrid = scrollableKanjiGrid { } .lparams(width = matchParent, height = matchParent, weight = 2f)
                        buttonBar = unitedKanjiSearchButtonBar {  }.lparams(width = matchParent, height = wrapContent)
                        fragmentsFrame = frameLayout {
                        }.lparams(width = matchParent, height = matchParent, weight = 1f)
                    }.lparams(width = matchParent, height = matchParent, weight = 1f)
                    resultView = myResultView {
                    }.lparams(width = matchParent, height = matchParent, weight = 1f)
                }.lparams(width = matchParent, height = matchParent)
            } else {
                // Narrow landscape puts the fragment frame beside the search column instead of
                // below it, and moves the button bar above the grid.
                if (ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ankoView(HORIZONTAL_LAYOUT_FACTORY, 0) {
                        fragmentsFrame = frameLayout {
                            backgroundDrawable = attrDrawable(R.attr.bg_rounded_weaker)
                        }.lparams(width = matchParent, height = matchParent, weight = 1f)
                        verticalLayout {
                            scratchpad = scratchpadView {  }.lparams(width = matchParent, height = wrapContent)
                            buttonBar = unitedKanjiSearchButtonBar {  }.lparams(width = matchParent, height = wrapContent)
                            kanjiGrid = scrollableKanjiGrid { } .lparams(width = matchParent, height = matchParent, weight = 2f)
                        }.lparams(width = matchParent, height = matchParent, weight = 1f)

                    }.lparams(width = matchParent, height = matchParent)
                } else {
                    verticalLayout {
                        scratchpad = scratchpadView {  }.lparams(width = matchParent, height = wrapContent)
                        kanjiGrid = scrollableKanjiGrid { } .lparams(width = matchParent, height = matchParent, weight = 2f)
                        buttonBar = unitedKanjiSearchButtonBar {  }.lparams(width = matchParent, height = wrapContent)
                        fragmentsFrame = frameLayout {
                            backgroundDrawable = attrDrawable(R.attr.bg_rounded_weaker)
                        }.lparams(width = matchParent, height = matchParent, weight = 1f)
                    }.lparams(width = matchParent, height = matchParent)
                }
            }
        }
    }

    /**
     * The cast holds in every layout because kanjiGrid is always a child of a vertical
     * LinearLayout.
     */
    var kanjiGridWeight: Float
        set(value) {
            // The params are assigned back rather than only mutated, because setLayoutParams
            // requests a new layout pass so the weight change takes effect.
            kanjiGrid.layoutParams = (kanjiGrid.layoutParams as LinearLayout.LayoutParams).apply { weight = value }
        }
        get() = (kanjiGrid.layoutParams as LinearLayout.LayoutParams).weight
}

/*
 * A scroll view that holds the SKIP wizard and shows one step view at a time. It starts with
 * SkipWelcome through clear, then moves to Skip123 or Skip4 through nextWizardStep. A finished
 * code is searched through a LoaderEx that exists only while the view is attached to a window, and
 * the results go to the SearchKanjiDisplay. skipCard lets any Anko view manager build the cards
 * used by the steps.
 */
package sk.quabevan.aedict3.unitedkanjisearch

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout

import org.jetbrains.anko._ScrollView
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

import sk.quabevan.aedict.dict.SkipCode
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict.util.AndroidUI
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict3.unitedkanjisearch.ScrollableKanjiGridView.Cell
import sk.quabevan.aedict.util.closeQuietly
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.unitedkanjisearch.UnitedKanjiSearchActivity.KanjiSearchFragment
import sk.quabevan.aedict3.unitedkanjisearch.UnitedKanjiSearchActivity.SearchKanjiDisplay
import sk.quabevan.aedict3.util.android.Views

class SkipWizardFragment(ctx: Context, private val display: SearchKanjiDisplay) : _ScrollView(ctx), KanjiSearchFragment {
    /**
     * Created on attach and closed on detach, so calling searchForSkip before the view is attached
     * fails on the uninitialized property.
     */
    private lateinit var loader: LoaderEx

    init {
        layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
        id = Views.generateViewId()
        clear()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        loader = LoaderEx(AedictApp.getLoader(), false, AndroidUI)
    }

    override fun onDetachedFromWindow() {
        loader.closeQuietly()
        super.onDetachedFromWindow()
    }

    /**
     * Values 1, 2 and 3 go to Skip123 along with the number, and any other value, including 4,
     * opens Skip4.
     */
    internal fun nextWizardStep(skip: Int) {
        if (skip < 4)
            setCurrent(Skip123(this, skip))
        else
            setCurrent(Skip4(this))
    }

    internal fun searchForSkip(skip: SkipCode) {
        display.showIndeterminateProgressBar()
        val query = KanjidicQuery.skip(skip)
        // A null result shows nothing. Otherwise the items are copied into a new list for the
        // display, and a load failure is rethrown as a RuntimeException.
        loader.load(LoadAsCells(query), object : LoaderEx.OnResultCallback<Cell, Any?> {
            override fun onResult(result: LoaderEx.LoadableItems<Cell, Any?>?) {
                if (result != null) {
                    display.showKanjiList(ArrayList(result.items))
                }
            }

            override fun onFailure(cause: Throwable) {
                throw RuntimeException(cause)
            }
        })
    }

    /**
     * Removing all views first keeps exactly one step in the scroll view. The full width and
     * wrapped height let a tall step scroll.
     */
    private fun setCurrent(fragment: View) {
        removeAllViews()
        addView(fragment)
        fragment.layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent)
    }

    override fun clear() {
        setCurrent(SkipWelcome(this))
    }
}

/**
 * Wraps the receiver's context, creates the SkipCard, adds it to the receiver and returns it, so
 * callers can chain onClick as SkipWelcome does.
 */
internal fun ViewManager.skipCard(caption: String, text: Int): SkipCard {
    val card = SkipCard(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0), caption, text)
    AnkoInternals.addView(this, card)
    return card
}

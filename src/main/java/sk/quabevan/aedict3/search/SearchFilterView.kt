package sk.quabevan.aedict3.search

import android.view.ViewManager
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Creates a [SearchFilterView], applies [init] to it and adds it to this view manager.
 */
fun ViewManager.searchFilterView(init: SearchFilterView.() -> Unit): SearchFilterView {
    // Theme 0 means the context is wrapped without applying a separate theme.
    val view = SearchFilterView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    view.init()
    // Init runs before the view is added, so its configuration is in place when the parent first
    // sees it.
    AnkoInternals.addView(this, view)
    return view
}

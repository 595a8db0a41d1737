/*
 * Result list for one ITermQuery. searchFor stores the query, sets up highlighting and kanji
 * display, and restarts the loader. The loader is built by newLoader as a MyLoader around the
 * stored query, which runs the search in the background and turns the entries into loadable items
 * through ResultActivity.toLoadableItems. The query is kept in the saved instance state together
 * with the superclass state. A swipe menu list is used instead of a plain ListView when allowSwipe
 * is set.
 */
package sk.quabevan.aedict3.search

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.ViewManager
import android.widget.ListView
import com.baoyz.swipemenulistview.SwipeMenuListView
import org.jetbrains.anko.internals.AnkoInternals
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.search.ITermQuery
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict3.dict.AbstractEntryRefListView
import sk.quabevan.aedict3.dict.IEntryRefList
import sk.quabevan.aedict3.dict.RefsActionModes
import sk.quabevan.aedict3.listitems.SwipeSupport
import java.io.Serializable
import java.util.concurrent.atomic.AtomicBoolean

open class SearchResultView(ctx: Context, val allowSwipe: Boolean = true) : AbstractEntryRefListView(
        ctx,
        { if (allowSwipe) SwipeMenuListView(it) else ListView(it) }) {
    companion object {
        private val log: Logger = LoggerFactory.getLogger(SearchResultView::class.java)
    }

    var query: ITermQuery ? = null
        private set


    init {
        enableMultiSelect(RefsActionModes.EntryRefBuilder(this).m().create())
    }

    fun searchFor(term: ITermQuery?, senseShowMaxOneLine: Boolean, force: Boolean) {
        // Repeating the same query (compared with equals) after data has loaded does nothing
        // unless force is set.
        if (!force && query == term && data != null) {
            log.info("Already performed search for term $term, ignoring request")
            return
        }

        query = term
        this.senseShowMaxOneLine = senseShowMaxOneLine
        // Large kanji are shown only for queries that produce Kanjidic entries only; a null term
        // turns this off.
        largeKanji = term?.producesKanjidicEntriesOnly() ?: false

        // A null term clears the highlight and drops the loader, so nothing is loaded.
        if (term == null) {
            setHighlight(null)
            destroyLoader()
        }
        else {
            setHighlight(term.highlight)
            restartLoader()
        }
    }

    // The superclass state is nested under "super" and the query under "term", so the query must
    // be Serializable.
    override fun onSaveInstanceState(): Bundle {
        return Bundle().apply {
            putParcelable("super", super.onSaveInstanceState())
            putSerializable("term", query as Serializable?)
        }
    }

    override fun onRestoreInstanceState(state: Parcelable ?) {
        if (state == null) {
            super.onRestoreInstanceState(state)
        }
        else {
            val bundle = state as Bundle
            super.onRestoreInstanceState(bundle.getParcelable<Parcelable>("super"))
            // Restoring sets only the query; no new search is started here.
            query = bundle.getSerializable("term") as ITermQuery?
        }
    }

    // The loader is restarted only in the non-null branch of searchFor, so the query is set
    // whenever that path builds a loader.
    override fun newLoader(): LoaderEx.LoaderImpl<EntryRef, EntryInfo> = MyLoader(query!!)

    override fun handleLoaderError(error: Throwable) =
            handleDictionaryCrash(error)


    // The search checks the cancel flag passed in by the loader.
    class MyLoader(private val query: ITermQuery) : LoaderEx.LoaderImpl<EntryRef, EntryInfo>, Any() {
        override fun loadItemsInBackground(canceled: AtomicBoolean): LoaderEx.LoadableItems<EntryRef, EntryInfo> {
            return ResultActivity.toLoadableItems(query.search(canceled))
        }

        override fun toString(): String {
            return "${javaClass.name}:$query"
        }

    }

    // Swipe support is added each time the view is attached, and only for swipe-enabled lists.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()


        if (allowSwipe) {
            SwipeSupport.addSwipeSupport(this as IEntryRefList)
        }
    }
}

/**
 * Creates a [SearchResultView] with the given [theme], applies [init] to it and adds it to this view manager.
 */
fun ViewManager.searchResultList(allowSwipe: Boolean, theme: Int = 0, init: SearchResultView.() -> Unit): SearchResultView {
    val view = SearchResultView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), theme), allowSwipe)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

/*
 * Lists the example sentences for one dictionary entry. The search query is chosen once at
 * construction: HodorQuery when the entry isHodor, otherwise ExamplesQuery.examplesFor with the
 * configured samples language and the value 100. newLoader wraps that query in TanakaLoader, or
 * returns EmptyLoader when there is no query. Each row is a TatoebaEntryListItem printed with the
 * query's highlight terms.
 */
package sk.quabevan.aedict3.dict

import android.content.Context
import android.view.View
import android.widget.Checkable
import java.util.concurrent.atomic.AtomicBoolean

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.search.ExamplesQuery
import sk.quabevan.aedict.search.HodorQuery
import sk.quabevan.aedict.search.ITermQuery
import sk.quabevan.aedict.search.isHodor
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict.util.Timing
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.search.ResultActivity

class TanakaResultView(ctx: Context, val entry: EntryRef) : AbstractEntryRefListView(ctx) {


    /**
     * The query is fixed for the view's lifetime, and newLoader and show both read this same
     * instance.
     */
    private val query: ITermQuery? = if (entry.isHodor()) {
        HodorQuery(true)
    } else {
        ExamplesQuery.examplesFor(entry, AedictApp.getConfig().samplesDictLang, 100)
    }


    init {
        RefsActionModes.EntryRefBuilder(this)
                .m()
                .create()
                .let { enableMultiSelect(it) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        restartLoader()
    }

    override fun handleLoaderError(error: Throwable) {
        handleDictionaryCrash(error)
    }

    override fun newLoader(): LoaderEx.LoaderImpl<EntryRef, EntryInfo> {
        // A null query yields EmptyLoader, so the list loads nothing instead of searching.
        return query?.let { TanakaLoader(query) } ?: EmptyLoader()
    }

    /**
     * show casts every row back to TatoebaEntryListItem, so this factory and show must stay in
     * step.
     */
    override fun createListItemView(position: Int): Checkable {
        return TatoebaEntryListItem(context)
    }

    override fun show(ref: EntryRef, tag: EntryInfo?, listItemView: View, position: Int) {
        (listItemView as TatoebaEntryListItem).print(ref, query!!.highlight)
    }

    class TanakaLoader(private val query: ITermQuery) : LoaderEx.LoaderImpl<EntryRef, EntryInfo> {

        /**
         * Runs the query, times it with Timing, and converts the hits through
         * ResultActivity.toLoadableItems.
         */
        override fun loadItemsInBackground(canceled: AtomicBoolean): LoaderEx.LoadableItems<EntryRef, EntryInfo> {

            // The !! makes a query whose highlight is null throw here, before any search runs.
            log.info("Searching in background for ${query.highlight!!}")
            val timing = Timing("search")
            val result = query.search(AtomicBoolean())
            log.info("Examples search result: ${result.size} item(s) in ${timing.finish()}")
            return ResultActivity.toLoadableItems(result)
        }


        /**
         * The label embeds the query's own string form.
         */
        override fun toString(): String {
            return "TanakaLoader:$query"
        }
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(TanakaResultView::class.java)
    }
}

package sk.quabevan.aedict3.util.android.list

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedict3.util.android._SwipeRefreshLayout
import sk.quabevan.aedict3.util.android.swipeRefreshLayout

/**
 * Abstract subclass of [FrameLayout] implementing a [ListView] that has three additional internal views and is lazy.
 * First the "Waiting for results" [ProgressBar] is shown and then performs it job. Once the job is done, one of these
 * situation happens:
 * 1) no results. In that case "No results" text is shown.
 * 2) error. Then the error text is shown.
 * 3) data returned. Whatever input data set is assigned to this view, is shown.
 */
public abstract class AbstractLazyListView(ctx: Context,
                                           listViewFactory: (Context) -> ListView = ::ListView,
                                           useSwipeToRefresh: Boolean = false)
:FrameLayout(ctx) {

    public val listView: ListView = listViewFactory(ctx)
    protected val swipeRefresh: _SwipeRefreshLayout?

    private val waiting: ProgressBar
    private val noResults: TextView
    private val errorText: TextView

    /**
     * True while results are pending. The progress bar is shown unless an error text is set.
     * Declared before init, so that the first updateVisibility there already sees it true.
     */
    protected var indeterminate: Boolean = true
        set(newValue) {
            field = newValue
            // Starting a new wait clears any earlier error. Otherwise the error would stay on
            // screen, because it takes precedence in updateVisibility.
            if (newValue) {
                error = ""
            }
            this@AbstractLazyListView.updateVisibility()
            // Keeps the pull-to-refresh spinner in step with the wait state. This has no effect
            // when swipe-to-refresh is off.
            swipeRefresh?.isRefreshing = this@AbstractLazyListView.indeterminate
        }

    init {
        if (!useSwipeToRefresh) {
            addView(listView)
            swipeRefresh = null
        } else {
            swipeRefresh = swipeRefreshLayout {
                layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)
                addView(listView)
            }
        }
        // Applied after the branch so the list fills the frame whether it sits directly in this
        // layout or inside the swipe layout.
        listView.layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)
        // Starts with an empty adapter so the adapter getter has a value to count before a real
        // one is assigned.
        listView.adapter = SimpleListAdapter.empty<Any?>()
        waiting = progressBar {
            layoutParams = FrameLayout.LayoutParams(dip(48), dip(48), Gravity.CENTER)
            isIndeterminate = true
        }
        noResults = textView {
            layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent, Gravity.CENTER)
            text = "No Results"
        }
        errorText = textView {
            layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent, Gravity.CENTER)
        }
        // Sets which single child is shown right away, so no child keeps its default visibility.
        this@AbstractLazyListView.updateVisibility()
    }

    /**
     * A blank string means no error. Any non-blank text hides the list and shows this text
     * instead.
     */
    protected var error: String
        get() = errorText.text.toString()
        set(newValue) {
            errorText.text = newValue
            this@AbstractLazyListView.updateVisibility()
        }

    /**
     * Visibility is not recomputed here, because changing the text does not change which child is
     * shown.
     */
    protected var emptyText: String
        get() = noResults.text.toString()
        set(value) {
            noResults.text = value
        }

    /**
     * Exactly one child is visible. Priority order is error, then waiting, then empty, then list.
     */
    private fun updateVisibility() {
        when {
            errorText.text.toString().isNotBlank() -> {
                listView.visibility = GONE
                waiting.visibility = GONE
                noResults.visibility = GONE
                errorText.visibility = VISIBLE
            }
            indeterminate -> {
                listView.visibility = GONE
                waiting.visibility = VISIBLE
                noResults.visibility = GONE
                errorText.visibility = GONE
            }
            // An adapter with zero items counts as "no results".
            adapter.count <= 0 -> {
                listView.visibility = GONE
                waiting.visibility = GONE
                noResults.visibility = VISIBLE
                errorText.visibility = GONE
            }
            else -> {
                listView.visibility = VISIBLE
                waiting.visibility = GONE
                noResults.visibility = GONE
                errorText.visibility = GONE
            }
        }
    }

    /**
     * Assigning an adapter ends the wait and clears any error, so the new data shows or the empty
     * text appears.
     */
    protected var adapter: ListAdapter
        get() = listView.adapter
        set(newAdapter) {
            listView.adapter = newAdapter
            // This must come before the error is cleared. Both setters recompute visibility, and
            // the second call sees the final state.
            indeterminate = false
            error = ""
        }
}

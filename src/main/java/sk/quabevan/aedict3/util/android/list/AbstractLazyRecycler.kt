/*
 * A FrameLayout stacks a RecyclerView, a centered indeterminate progress bar and a "No Results"
 * label, and shows exactly one of them. updateVisibility makes the choice: the progress bar while
 * indeterminate is true or no adapter is set, otherwise the label when the adapter has no items,
 * else the list. Setting adapter moves one shared data observer from the old adapter to the new
 * one, so later item changes re-run that choice. Subclasses assign layoutManager and adapter, then
 * set indeterminate to false once loading ends.
 */
package sk.quabevan.aedict3.util.android.list

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

/**
 * Implementation of the [RecyclerView] that has three internal views and is lazy:
 * First the "Waiting for results" [ProgressBar] is shown and then performs it job. Once the job is done, one of these
 * situations happens:
 * 1) no results. In that case "No results" text is shown.
 * 2) data returned. Whatever input data set is assigned to this view, is shown.
 */
public open class AbstractLazyRecycler : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    protected val recycler: RecyclerView

    private val waiting: ProgressBar
    private val noResults: TextView

    /**
     * The getter throws a NullPointerException until a layout manager has been assigned.
     */
    protected var layoutManager: RecyclerView.LayoutManager
        get() = recycler.layoutManager!!
        set(value) { recycler.layoutManager = value }

    protected var emptyText: String
        get() = noResults.text.toString()
        set(value) { noResults.text = value }

    /**
     * Starts true so the progress bar shows first; every assignment re-evaluates which view is
     * visible.
     */
    protected var indeterminate: Boolean = true
        set(value) { field = value; updateVisibility() }

    init {
        recycler = recyclerView {
            layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)
            setHasFixedSize(true)
        }
        waiting = progressBar {
            layoutParams = FrameLayout.LayoutParams(dip(48), dip(48), Gravity.CENTER)
            isIndeterminate = true
        }
        noResults = textView {
            layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent, Gravity.CENTER)
            text = "No Results"
        }
        // No adapter exists yet here, so this always shows the progress bar.
        updateVisibility()
    }

    private fun updateVisibility() {
        // With indeterminate false and an empty adapter the label shows; with indeterminate true
        // the progress bar shows even if items exist.
        if (adapter != null && !indeterminate) {
            if (adapter!!.itemCount <= 0) {
                recycler.visibility = GONE
                waiting.visibility = GONE
                noResults.visibility = VISIBLE
            } else {
                recycler.visibility = VISIBLE
                waiting.visibility = GONE
                noResults.visibility = GONE
            }
        } else {
            recycler.visibility = GONE
            waiting.visibility = VISIBLE
            noResults.visibility = GONE
        }
    }

    /**
     * Every notification, whatever its range, re-runs the full visibility choice, so removing the
     * last item switches to the label.
     */
    private val adapterDataObserver = object: RecyclerView.AdapterDataObserver() {
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            updateVisibility()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            updateVisibility()
        }

        override fun onChanged() {
            updateVisibility()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            updateVisibility()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            updateVisibility()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            updateVisibility()
        }
    }

    protected var adapter: RecyclerView.Adapter<*>?
        get() = recycler.adapter
        set(value) {
            // Detaching from the old adapter stops it from toggling this view, and re-assigning
            // the same adapter avoids registering the observer twice.
            recycler.adapter?.unregisterAdapterDataObserver(adapterDataObserver)
            recycler.adapter = value
            value?.registerAdapterDataObserver(adapterDataObserver)
            updateVisibility()
        }
}

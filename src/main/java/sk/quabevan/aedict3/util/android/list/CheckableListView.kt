/*
 * Shows items produced by an asynchronous loader in a list whose rows can be checked in a
 * multi-select action mode. restartLoader hands newLoader() to a lazily created LoaderEx, whose
 * callbacks pass the result to update. update rebuilds the adapter, records newly created row
 * views in listViews, and applies any scroll target that scrollTo or scrollToIndex stored while
 * data was null. After enableMultiSelect, a long press starts a support action mode; while
 * actionMode is set, clicks change checks and the title shows the count, and otherwise clicks go
 * to itemClickInterceptor and then onEntryRefClick. The closing extension routes change
 * notifications to the underlying adapter.
 */
package sk.quabevan.aedict3.util.android.list

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AbsListView.CHOICE_MODE_MULTIPLE
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Checkable
import android.widget.ListAdapter
import android.widget.ListView

import com.baoyz.swipemenulistview.SwipeMenuAdapter

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import sk.quabevan.aedict.util.AndroidUI
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict.util.LoaderEx.LoadableItems
import sk.quabevan.aedict.util.LoaderEx.LoaderImpl
import sk.quabevan.aedict.util.LoaderEx.OnResultCallback
import sk.quabevan.aedict.util.closeQuietly
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.activity

abstract class CheckableListView<I, T>(
    ctx: Context,
    listViewFactory: (Context) -> ListView = { ListView(it) },
    useSwipeToRefresh: Boolean = false
) :
    AbstractLazyListView(ctx, listViewFactory, useSwipeToRefresh), ICheckableList<I, T> {
    // Created on demand by getLoader and closed and dropped in onDetachedFromWindow, so a reload
    // after reattaching builds a fresh LoaderEx.
    private var loader: LoaderEx? = null
    // Pending scroll targets, kept only while data is null; update applies scrollToIndex in
    // preference to scrollTo when both are set.
    private var scrollTo: I? = null
    private var scrollToIndex: Int? = null
    /**
     * When not `null`, this means in action mode currently.
     */
    private var actionMode: ActionMode? = null
    /**
     * If not `null`, this is intercepting individual item clicks and allows to modify the behaviour.
     */
    var itemClickInterceptor: ((I) -> Boolean)? = null
    // One callback object is reused for every load started by restartLoader.
    private val loaderCallbacks = object : OnResultCallback<I, T> {
        override fun onResult(result: LoadableItems<I, T>?) {
            update(result)
        }

        // The default handleLoaderError throws, so the two assignments below run only when a
        // subclass override returns normally; the list then has empty data plus an error message.
        override fun onFailure(cause: Throwable) {
            handleLoaderError(cause)
            data = LoadableItems()
            error = "Failure: ${cause.message}"
        }
    }
    protected val listViews: MutableSet<View> = hashSetOf()

    init {
        // The non-null assertion relies on the superclass providing swipeRefresh whenever
        // useSwipeToRefresh is true.
        if (useSwipeToRefresh) {
            swipeRefresh!!.setOnRefreshListener {
                restartLoader()
            }
        }
        // The adapter view passed by the listener is cast back to ListView to match
        // onListItemClick's signature.
        listView.setOnItemClickListener { p, v, pos, id ->
            onListItemClick(p as ListView, v, pos, id)
        }
        listView.backgroundDrawable = attrDrawable(R.attr.bg_rounded_full)
    }

    /**
     * Called to handle loaders exceptions.
     */
    protected open fun handleLoaderError(error: Throwable) {
        throw RuntimeException("${javaClass.simpleName}: Loader failed: $error", error)
    }

    // Stays null until the first result arrives, and becomes null again when a load delivers null.
    final override var data: LoadableItems<I, T>? = null
        private set

    /**
     * Called to update views for our data.
     */
    protected abstract fun show(ref: I, tag: T?, listItemView: View, position: Int)

    /**
     * Called when the list entry is clicked.
     */
    protected abstract fun onEntryRefClick(item: I, itemIndex: Int, tag: T?)

    private fun getLoader(): LoaderEx {
        if (loader == null) {
            loader = LoaderEx(AedictApp.getLoader(), false, AndroidUI)
        }
        return loader!!
    }

    override fun onDetachedFromWindow() {
        loader?.closeQuietly()
        loader = null
        super.onDetachedFromWindow()
    }

    // Remembers the first visible row so the reloaded list returns to it, e.g. row 12 becomes
    // scrollToIndex 12; row 0 is not stored because the top is the default. Progress stays
    // indeterminate until update.
    protected fun restartLoader() {
        val first = listView.firstVisiblePosition
        if (first != 0) {
            scrollToIndex = first
        }
        indeterminate = true
        getLoader().load(newLoader(), loaderCallbacks)
    }

    // Goes through getLoader, so a loader is created just to be cancelled if none exists yet.
    fun destroyLoader() {
        getLoader().cancel()
    }

    /**
     * Creates new loader used to populate the items.
     */
    protected abstract fun newLoader(): LoaderImpl<I, T>

    /**
     * Updates our data; `null` data (e.g. a canceled load) just shows the indeterminate progress.
     */
    protected open fun update(data: LoadableItems<I, T>?) {
        // Assigned before the null check, so a null result also clears old data, and later scroll
        // calls are deferred until real data arrives.
        this.data = data
        // clear our list views ref
        listViews.clear()

        if (data == null) {
            log.info("Got null data, canceled?")
            indeterminate = true
            return
        }

        log.info("Got data: ${data.items.size} item(s)")

        // Recycled rows arrive as convertView and are only refreshed by show; background, layout
        // params and the listViews entry are set only when a new row is created.
        adapter = object : SimpleListAdapter<I>(data.items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val lstItem = convertView
                    ?: (createListItemView(position) as View).apply {
                        setBackgroundResource(R.drawable.list_bg)
                        layoutParams = AbsListView.LayoutParams(matchParent, wrapContent)
                        listViews.add(this)
                    }
                val item = data.items[position]
                val tag = data.getTag(position)

                show(item, tag, lstItem, position)

                return lstItem
            }
        }
        // Local copy so the nullable field can be smart-cast and passed on.
        val scrollToIndex = this.scrollToIndex
        if (scrollToIndex != null) {
            scrollToIndex(scrollToIndex)
        } else {
            scrollTo(scrollTo)
        }
    }

    /**
     * Scrolls to given index. If there is no data yet, scrolling is done once the data is set.
     */
    fun scrollToIndex(index: Int) {
        // With no data the index is stored and update applies it later.
        val data = this.data
        if (data == null) {
            this.scrollToIndex = index
            return
        }
        this.scrollToIndex = null

        // An out-of-range index is ignored but still clears the pending value; with 10 items,
        // index 10 does nothing.
        if (index < 0 || index >= data.items.size) {
            // invalid
        } else {
            listView.setSelectionFromTop(index, 0)
        }
    }

    /**
     * Scrolls to given item. If there is no data yet, scrolling is done once the data is set.
     */
    fun scrollTo(item: I?) {
        // The item is looked up with indexOf, so equals decides the match; a null or absent item
        // leaves the scroll position unchanged.
        val data = this.data
        if (data == null) {
            this.scrollTo = item
            return
        }
        this.scrollTo = null

        val index = if (item == null) -1 else data.items.indexOf(item)
        if (index >= 0) {
            scrollToIndex(index)
        }
    }

    /**
     * Creates new list item view.
     */
    protected abstract fun createListItemView(position: Int): Checkable

    /**
     * Checks if given entry can be used.
     */
    protected open fun isEnabled(e: I) = true

    override fun checkAll() {
        check(0 until itemCount)
    }

    // Acts only in action mode: earlier choices are cleared, then each index in the range is
    // checked or, for disabled entries, unchecked. Range values are used directly as item indices.
    override fun check(range: IntRange) {
        if (actionMode != null) {
            clearChoices()
            for (index in range) {
                val entry = data!!.items[index]
                listView.setItemChecked(index, isEnabled(entry))
            }
            updateActionMode()
        }
    }

    // Reads the current adapter, so it reflects the list last built by update.
    override val itemCount: Int
        get() = adapter.count

    // Counts only true values, because the sparse array can keep entries for positions that were
    // unchecked again. Disabled entries are not filtered here, unlike checkedEntryPositions.
    protected val checkedItemCount: Int
        get() = listView.checkedItemPositions.run {
            (0 until size()).count { valueAt(it) }
        }

    // Requires an active action mode. With zero checks the mode is finished, which runs
    // onDestroyActionMode and resets actionMode to null.
    private fun updateActionMode() {
        when (checkedItemCount) {
            0 -> actionMode!!.finish()
            else -> actionMode!!.setTitle("${checkedItemCount} item(s)")
        }
    }

    // Clicks before any data arrives are ignored. In action mode the list has already changed the
    // check; disabled entries are set back to unchecked, enabled ones update the title.
    open fun onListItemClick(l: ListView, v: View?, position: Int, id: Long) {
        val e = (data ?: return).items[position]
        if (actionMode != null) {
            if (!isEnabled(e)) {
                listView.setItemChecked(position, false)
            } else {
                updateActionMode()
            }
        } else {
            // Drops any check the multiple choice mode placed on this ordinary click.
            clearChoices()
            // treat as normal item selection
            if (!isEnabled(e)) {
                // nothing
            } else {
                // An interceptor returning true consumes the click, so onEntryRefClick is skipped.
                if (itemClickInterceptor?.invoke(e) == true) return
                onEntryRefClick(e, position, data!!.getTag(position))
            }
        }
    }

    private val isMultiSelectEnabled: Boolean
        get() = listView.choiceMode == CHOICE_MODE_MULTIPLE

    protected fun enableMultiSelect(callback: ActionMode.Callback) {
        val activity = activity as AppCompatActivity
        val listView = listView
        // Multiple choice mode doubles as the already-enabled flag, so repeated calls install the
        // listener only once.
        if (isMultiSelectEnabled) return
        listView.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, v, position, id ->
            listView.isLongClickable = false
            activity.startSupportActionMode(object : ActionMode.Callback {
                override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
                    return if (callback.onCreateActionMode(actionMode, menu)) {
                        listView.isLongClickable = false
                        true
                    } else false
                }

                override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
                    return callback.onPrepareActionMode(actionMode, menu)
                }

                override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
                    return callback.onActionItemClicked(actionMode, menuItem)
                }

                // Resets state before delegating, so the wrapped callback sees choices already
                // cleared.
                override fun onDestroyActionMode(actionMode: ActionMode) {
                    this@CheckableListView.actionMode = null
                    clearChoices()
                    listView.isLongClickable = true
                    callback.onDestroyActionMode(actionMode)
                }
            }).also {
                this@CheckableListView.actionMode = it
            }
            // Checks the pressed row, then runs the normal click path so disabled entries get
            // unchecked and the title gets its count.
            listView.setItemChecked(position, true)
            onListItemClick(listView, v, position, id)
            // With a dark theme, the action context bar is given a fixed dark background color.
            if (!AedictApp.getConfig().isLightTheme) {
                activity.findViewById<View>(R.id.action_context_bar)!!.setBackgroundColor(0xff111111.toInt())
            }
            true
        }
        // Set last; isMultiSelectEnabled reads this value on later calls.
        listView.choiceMode = CHOICE_MODE_MULTIPLE
    }

    /**
     * Notifies view about the change
     */
    fun notifyDataSetChanged() {
        adapter.notifyChanged()
    }

    // Notifies the adapter so visible rows redraw without their check state.
    fun clearChoices() {
        listView.clearChoices()
        notifyDataSetChanged()
    }

    override val checkedItems: List<I>
        get() = checkedEntryPositions.map { data!!.items[it] }

    // Keeps checked positions whose entries are enabled, sorted ascending; checked positions {5,
    // 2} with 5 disabled give [2].
    override val checkedEntryPositions: List<Int>
        get() = mutableListOf<Int>().apply {
            val sa = listView.checkedItemPositions
            for (i in 0..sa.size() - 1) {
                if (sa.valueAt(i)) {
                    val e = sa.keyAt(i)
                    // get the object by the key.
                    if (isEnabled(data!!.items[e])) {
                        add(e)
                    }
                }
            }
            sort()
        }

    // Empty selection gives IntRange.EMPTY and any gap gives null; [2, 3, 4] yields 2..4 while [2,
    // 4] returns null from inside the fold.
    override val checkedRange: IntRange?
        get() {
            val range = checkedEntryPositions
            if (range.isEmpty()) return IntRange.EMPTY

            // check continuity
            range.fold<Int, Int?>(null) { prev, value ->
                when {
                    prev == null -> value
                    value - prev > 1 -> {
                        // not continuous
                        return null
                    }
                    else -> value
                }
            }
            return range.first()..range.last()
        }

    // Refreshes the action mode title when the window regains focus during action mode.
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus && actionMode != null) {
            updateActionMode()
        }
    }

    override val activity: FragmentActivity
        get() = context.activity as FragmentActivity

    companion object {
        private val log: Logger = LoggerFactory.getLogger(CheckableListView::class.java)
    }
}

/**
 * A SwipeMenuAdapter is unwrapped recursively until a BaseAdapter is reached; any other adapter
 * type throws.
 */
fun ListAdapter.notifyChanged() {
    when (this) {
        is SwipeMenuAdapter -> this.wrappedAdapter.notifyChanged()
        is BaseAdapter -> this.notifyDataSetChanged()
        else -> throw IllegalStateException("Unsupported adapter $this, cannot notify for change")
    }
}

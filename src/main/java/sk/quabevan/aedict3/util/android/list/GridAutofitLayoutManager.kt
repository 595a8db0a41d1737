/*
 * Grid layout manager that sets its span count to the space across the scroll direction divided by
 * columnWidth, and retries on each layout until that space is positive.
 */
package sk.quabevan.aedict3.util.android.list

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView

class GridAutofitLayoutManager(context: Context, val columnWidth: Int) : GridLayoutManager(context, 1) {

	init {
		require(columnWidth >= 1) { "Parameter columnWidth: invalid value $columnWidth: must be 1 or greater" }
	}

	/**
	 * Computed once the list has a size; later size or orientation changes keep that span count.
	 */
	private var needsRecompute = true

	override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
		if (needsRecompute) {
			val totalSpace = if (orientation == RecyclerView.VERTICAL) {
				width - paddingRight - paddingLeft
			} else {
				height - paddingTop - paddingBottom
			}
			// For example, a width of 1000 with no padding and a columnWidth of 300 gives 3 spans,
			// and space narrower than one column still gives 1.
			spanCount = ((totalSpace / columnWidth).coerceAtLeast(1))
			needsRecompute = totalSpace <= 0
		}
		super.onLayoutChildren(recycler, state)
	}
}

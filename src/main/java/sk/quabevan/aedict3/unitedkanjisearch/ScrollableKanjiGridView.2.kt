package sk.quabevan.aedict3.unitedkanjisearch

import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

fun ViewManager.scrollableKanjiGrid(init: ScrollableKanjiGridView.() -> Unit): ScrollableKanjiGridView {
	return ankoView({ ScrollableKanjiGridView(it) }, 0, init)
}

/**
 * Converts kanji cells to grid cells; when [groupByStrokeCount] is set, a stroke-count header cell
 * is inserted whenever the stroke count changes.
 */
fun List<ScrollableKanjiGridView.KanjiCell>.toCells(groupByStrokeCount: Boolean): List<ScrollableKanjiGridView.Cell> {
	// Without grouping every kanji cell maps to exactly one grid cell, so no header is ever
	// inserted.
	if (!groupByStrokeCount) return map { it.toCell() }
	val result = ArrayList<ScrollableKanjiGridView.Cell>(size + 5)
	// Null before the first cell forces a header ahead of the first kanji, even for an
	// empty-stroke group; an empty list yields an empty result.
	var prevStrokeCount: Int? = null
	for (cell in this) {
		// Only changes between neighbours are detected, so the input should already be sorted by
		// stroke count, or the same count gets several headers.
		if (prevStrokeCount != cell.strokeCount) {
			result += ScrollableKanjiGridView.Cell.strokeCount(cell.strokeCount)
			prevStrokeCount = cell.strokeCount
		}
		result += cell.toCell()
	}
	return result
}

/*
 * Converts the results of an existing ITermQuery into kanji grid cells on the loader's background
 * thread; the `canceled` flag is ignored and `toString` labels the task with its query.
 */
package sk.quabevan.aedict3.unitedkanjisearch

import java.util.concurrent.atomic.AtomicBoolean

import sk.quabevan.aedict.search.ITermQuery
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict3.unitedkanjisearch.ScrollableKanjiGridView.Cell
import sk.quabevan.aedict3.util.loadToKanjiData

internal class LoadAsCells(val q: ITermQuery) : LoaderEx.LoaderImpl<Cell, Any?> {
    override fun toString(): String {
        return "SkipLoadAsCells(q=$q)"
    }

    override fun loadItemsInBackground(canceled: AtomicBoolean): LoaderEx.LoadableItems<Cell, Any?> {
        return q.loadToKanjiData();
    }

}

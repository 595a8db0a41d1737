/*
 * Loads the kanji found by KanjidicQuery.findByParts for the selected parts string and converts
 * them into kanji data cells. An empty string returns an empty item list without querying.
 */
package sk.quabevan.aedict3.unitedkanjisearch

import java.util.concurrent.atomic.AtomicBoolean
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict3.unitedkanjisearch.ScrollableKanjiGridView.Cell
import sk.quabevan.aedict3.util.loadToKanjiData

internal class KanjiPartsLoader(val selectedParts: String): LoaderEx.LoaderImpl<Cell, Any?> {
    override fun loadItemsInBackground(canceled: AtomicBoolean): LoaderEx.LoadableItems<Cell, Any?> {
        return if (selectedParts.isEmpty()) {
            LoaderEx.LoadableItems()
        } else {
            KanjidicQuery.findByParts(selectedParts, null, null).loadToKanjiData()
        }
    }

    override fun toString(): String {
        return "KanjiPartsLoader(selectedParts='$selectedParts')"
    }
}

package sk.quabevan.aedict3.unitedkanjisearch

import java.util.concurrent.atomic.AtomicBoolean
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict3.util.loadToKanjiData

internal class KanjiPartsLoader(val selectedParts: String): LoaderEx.LoaderImpl {
    override fun loadItemsInBackground(canceled: AtomicBoolean): LoaderEx.LoadableItems<*> {
        // No parts selected yields an empty result without running a query.
        return if (selectedParts.isEmpty()) {
            LoaderEx.LoadableItems()
        } else {
            loadToKanjiData(KanjidicQuery.findByParts(selectedParts, null, null))
        }
    }

    override fun toString(): String {
        return "KanjiPartsLoader(selectedParts='$selectedParts')"
    }
}

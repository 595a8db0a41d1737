/*
 * Runs the reading or term search in the background. The text is matched against kanjidic with
 * StartsWith and Exact matchers and the romanization set in the app config, and the matches are
 * converted to grid cells. A null search result becomes an empty LoadableItems, and the `canceled`
 * flag is never checked.
 */
package sk.quabevan.aedict3.unitedkanjisearch

import java.util.concurrent.atomic.AtomicBoolean

import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict3.unitedkanjisearch.ScrollableKanjiGridView.Cell
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.util.loadToKanjiData

internal class KanjisWithReadingLoader(val text: String) : LoaderEx.LoaderImpl<Cell, Any?> {
    override fun toString(): String {
        return "KanjisWithReadingLoader(text='$text')"
    }

    override fun loadItemsInBackground(canceled: AtomicBoolean): LoaderEx.LoadableItems<Cell, Any?> {
        // The Elvis fallback means callers always get a non-null item set.
        return (KanjidicQuery.search(text, MatcherEnum.StartsWith, MatcherEnum.Exact,
                AedictApp.getConfig().inputRomanization.r, null, null)?.loadToKanjiData()
                ?: LoaderEx.LoadableItems())
    }

}

/*
 * Pairs a spinner of reading choices for one kanji with a search result list below it.
 * updateSpinnerItems rebuilds the choices as one "any reading" query, then one JMDict query per
 * onyomi, kunyomi and namae reading. Choosing an item, or attaching the view, runs the selected
 * query into the result list. A romanization change rebuilds the choices, so their labels follow
 * the current setting.
 */
package sk.quabevan.aedict3.dict

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Spinner
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.spinner
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedict.dict.Kanjidic2Entry
import sk.quabevan.aedict.kanji.mapKatakanaToHiragana
import sk.quabevan.aedict.search.ITermQuery
import sk.quabevan.aedict.search.JMDictQuery
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.search.SearchResultView
import sk.quabevan.aedict3.search.searchResultList
import sk.quabevan.aedict3.util.RomajiKanaFragment
import sk.quabevan.aedict3.util.android.Option
import sk.quabevan.aedict3.util.android.fillTo

class KanjiInWordsView(ctx: Context, val entry: Kanjidic2Entry) : _LinearLayout(ctx), RomajiKanaFragment.RomajiListener {
    /**
     * Kept in the same order as the spinner items, so a spinner position indexes straight into
     * this list.
     */
    private val search = ArrayList<Option<ITermQuery>>()
    private val readings: Spinner
    private val searchResults: SearchResultView

    init {
        layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
        orientation = LinearLayout.VERTICAL
        readings = spinner {
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        }

        searchResults = searchResultList(false) {}.apply {
            layoutParams = LinearLayout.LayoutParams(matchParent, matchParent)
        }

        // Runs after both child views exist, because filling the spinner can trigger
        // performSearch.
        updateSpinnerItems()
    }

    private fun updateSpinnerItems() {
        // Cleared so that a rebuild from updateRomajiStatus does not duplicate options.
        search.clear()
        entry.run {
            val romanization = AedictApp.getConfig().displayRomanization
            kanji.run {
                val jmDictSubclass = AedictApp.getConfig().jmDictSubclass
                // This entry is always added first, so the list is never empty.
                search.add(Option("Any reading of $this", JMDictQuery.kanjiWithReading(this, null, jmDictSubclass)))
                onyomi.forEach {
                    // The query uses the hiragana form of the reading, and the label shows that
                    // form in the configured romanization.
                    val kanaReading = it.mapKatakanaToHiragana()
                    search.add(Option("$this: onyomi ${romanization.toRomaji(kanaReading)}", JMDictQuery.kanjiWithReading(this, kanaReading, jmDictSubclass)))
                }
                kunyomi.forEach {
                    val kanaReading = it.mapKatakanaToHiragana()
                    search.add(Option("$this: kunyomi ${romanization.toRomaji(kanaReading)}", JMDictQuery.kanjiWithReading(this, kanaReading, jmDictSubclass)))
                }
                namae.forEach {
                    val kanaReading = it.mapKatakanaToHiragana()
                    search.add(Option("$this: namae ${romanization.toRomaji(kanaReading)}", JMDictQuery.kanjiWithReading(this, kanaReading, jmDictSubclass)))
                }
            }
        }

        // The selection callback reruns the search each time the user picks a different reading.
        search.fillTo(readings, null, {
            performSearch()
        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Searches with the current spinner selection as soon as the view is shown.
        performSearch()
    }

    private fun performSearch() {
        val position = readings.selectedItemPosition
        searchResults.searchFor(search[position].value, false, false)
    }

    override fun updateRomajiStatus() {
        // Rebuilds all options so their labels use the new romanization.
        updateSpinnerItems()
    }
}

/*
 * Hosts several kanji search modes (drawing, parts, reading, SKIP) on one screen. The kanjis each
 * mode finds appear in a shared grid, and tapped kanjis collect in a scratchpad that is then run
 * as a dictionary query. Each mode view is created lazily and reports back through a Display
 * tagged with its enum value, so only the visible mode updates the grid, while every mode's latest
 * list stays in kanjiLists and is saved with the instance state. Results go to the embedded result
 * view when the layout has one, to a result activity started for result when launched with the
 * united-search action, or to a plain result activity otherwise. onResume shows the remembered
 * mode and attaches the scratchpad watcher, which onPause detaches again.
 */
package sk.quabevan.aedict3.unitedkanjisearch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import org.jetbrains.anko.setContentView
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.kanji.getKanjis
import sk.quabevan.aedict.search.EmptyQuery
import sk.quabevan.aedict.search.ITermQuery
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict.search.ScratchpadQuery
import sk.quabevan.aedict.search.unionQuery
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.NavigationDrawerFragment
import sk.quabevan.aedict3.search.ResultActivity
import sk.quabevan.aedict3.unitedkanjisearch.ScrollableKanjiGridView.Cell
import sk.quabevan.aedict3.util.KConfig.KanjiSearchEnum
import sk.quabevan.aedict3.util.android.Views
import sk.quabevan.aedict3.util.android.expectStringExtra
import sk.quabevan.aedict3.util.android.snack
import sk.quabevan.aedict3.util.sod.strokeResolver
import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

class UnitedKanjiSearchActivity : AppCompatActivity() {

    companion object {
        private val AREQUEST_SHOW_RESULT = 1
        private val AREQUEST_OCR = 2
        /**
         * Holds factories rather than views, so each mode's view is built only when first
         * requested, with this activity as Context and a Display tagged with that mode.
         */
        private val FRAGMENTS: HashMap<KanjiSearchEnum, (Context, SearchKanjiDisplay) -> KanjiSearchFragment> = hashMapOf(
                KanjiSearchEnum.KanjiPad to { c: Context, d: SearchKanjiDisplay -> KanjiDrawFragment(c, d) },
                KanjiSearchEnum.Parts to { c: Context, d: SearchKanjiDisplay -> PartsSearchView(c, d) },
                KanjiSearchEnum.Reading to { c: Context, d: SearchKanjiDisplay -> KanjiReadingSearchFragment(c, d) },
                KanjiSearchEnum.Skip to { c: Context, d: SearchKanjiDisplay -> SkipWizardFragment(c, d) }
        )
        private val log = LoggerFactory.getLogger(UnitedKanjiSearchActivity::class.java)

        fun launch(activity: Activity) {
            activity.startActivity(Intent(activity, UnitedKanjiSearchActivity::class.java))
        }
    }

    private val ui = UnitedKanjiSearchActivityUI()

    /**
     * Mode views already built and added to fragmentsFrame; only getFragment fills this map.
     */
    private val instances = hashMapOf<KanjiSearchEnum, KanjiSearchFragment>()
    /**
     * Starts from the configured mode; showFragment writes every change back to the config.
     */
    private var currentlyVisibleFragment = AedictApp.getConfig().kanjiSearch
    /**
     * Last list reported by each mode, kept while another mode is visible so that switching back
     * shows it again without a new search.
     */
    private val kanjiLists = hashMapOf<KanjiSearchEnum, ArrayList<Cell>>()

    /**
     * Registered in onResume and removed in onPause, so scratchpad edits only trigger searches
     * while the activity is resumed.
     */
    private val scratchpadWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) = updateQuickScratchpad()
    }

    /**
     * The result view exists only in the split layout; null means results open in a separate
     * activity.
     */
    private val isSplitMode: Boolean
        get() = ui.resultView != null

    /**
     * With this action a caller expects a result, so performSearch uses launchForResult and
     * onActivityResult passes the OK data back and finishes.
     */
    val isCalledForResult: Boolean
        get() = intent.action == "sk.quabevan.aedict3.action.ACTION_SEARCH_UNITED"

    override fun onCreate(savedInstanceState: Bundle?) {
        AedictApp.preActivityCreate(this)
        super.onCreate(savedInstanceState)

        ui.setContentView(this)

        ui.kanjiGrid.kanjiClicked = this::kanjiClicked
        // An explicit search with an empty scratchpad only shows a message and leaves current
        // results alone.
        ui.scratchpad.onSearch {
            when {
                ui.scratchpad.kanjis.isEmpty() -> snack("No kanjis to search for")
                else -> performSearch()
            }
        }
        ui.buttonBar.onSearchMode = this::showFragment
        ui.buttonBar.onOCR {
            when {
                // OCR starts only when the helper reports the app installed; the recognised kanji
                // comes back in onActivityResult under AREQUEST_OCR.
                Views.isInstalledOrInstallAedictOCR(this) -> {
                    val intent = Intent("sk.quabevan.aedictocr.action.ACTION_OCR_KANJI")
                    this.startActivityForResult(intent, AREQUEST_OCR)
                }
            }
        }
        ui.buttonBar.onClear { getFragment(currentlyVisibleFragment).clear() }
        ui.buttonBar.onViewAsList {
            // Searches every kanji currently listed in the grid, not the scratchpad contents.
            ResultActivity.launch(this, KanjidicQuery.resolve(ui.kanjiGrid.kanjis.getKanjis(), null, null), true)
        }
    }

    /**
     * Builds the mode view on first request and adds it to the frame once; later calls return the
     * cached one. Throws if FRAGMENTS has no factory for the value.
     */
    private fun getFragment(fragment: KanjiSearchEnum) = instances.getOrPut(fragment, {
        FRAGMENTS[fragment]!!(this, Display(fragment)).also { v ->
            ui.fragmentsFrame.addView(v as View)
        }
    })

    private fun showFragment(fragment: KanjiSearchEnum) {
        currentlyVisibleFragment = fragment
        AedictApp.getConfig().kanjiSearch = fragment
        // Shows the cached list for this mode, or an empty list if the mode has reported nothing
        // yet.
        ui.kanjiGrid.show(kanjiLists[fragment] ?: listOf())
        // Must run before the loop below, which only walks views already built.
        getFragment(fragment)
        ui.buttonBar.selected = fragment
        for ((key, value) in instances) {
            (value as View).visibility = when (fragment) {
                key -> View.VISIBLE
                else -> View.GONE
            }
        }
        // Edge-swipe opening of the navigation drawer is off while KanjiPad is shown, unless the
        // config enables it.
        NavigationDrawerFragment.get(this).setGestureOpenEnabled(fragment != KanjiSearchEnum.KanjiPad
                || AedictApp.getConfig().isEnableNavMenuWithKanjipad)
    }

    // called from the kanji grid and with OCR results
    private fun kanjiClicked(kanji: Kanji) {
        when {
            // A kanji already in the scratchpad text is not appended a second time.
            !ui.scratchpad.text.contains(kanji.kanji()) -> {
                log.debug("Clicked on kanji $kanji, adding to scratchpad")
                // While scratchpadWatcher is registered, this edit fires it, and in split mode
                // that re-runs the search.
                ui.scratchpad.text += kanji.kanji()

                // scratchpad changed, remove drawings etc.
                getFragment(currentlyVisibleFragment).clear()
            }
            else -> log.debug("Clicked on kanji $kanji, already present in the scratchpad")
        }
    }

    internal fun showIndeterminateProgressBar(frameType: KanjiSearchEnum) {
        // only the currently visible search mode may update the grid
        if (frameType == currentlyVisibleFragment) {
            // Passes null in place of a list until showKanjiList delivers this mode's results.
            ui.kanjiGrid.show(null)
        }
    }

    internal fun showKanjiList(kanjis: ArrayList<Cell>, callerFragment: KanjiSearchEnum) {
        // Stored even for a hidden mode, so its results are ready when that mode is shown.
        kanjiLists[callerFragment] = kanjis
        if (callerFragment == currentlyVisibleFragment) {
            ui.kanjiGrid.show(kanjis)
        }
    }

    private fun performSearch() {
        val contents = ArrayList(ui.scratchpad.kanjis)
        if (contents.isEmpty()) {
            // In split mode an empty scratchpad replaces the embedded results with an EmptyQuery;
            // otherwise nothing happens.
            if (isSplitMode) {
                ui.resultView!!.searchFor(EmptyQuery(""), true, false)
            }
        } else {
            performSearch(contents)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The key is absent on a fresh bundle, giving null, and kanjiLists is then left unchanged.
        @Suppress("UNCHECKED_CAST")
        val tmp = savedInstanceState.getSerializable("aedict:kanjiLists") as Map<KanjiSearchEnum, ArrayList<Cell>>?
        if (tmp != null) {
            kanjiLists.putAll(tmp)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved as a serializable HashMap, so the Cell lists inside must be serializable too.
        outState.putSerializable("aedict:kanjiLists", kanjiLists)
    }

    override fun onResume() {
        super.onResume()

        // Also the first call that applies visibility and grid contents after onCreate, which
        // never calls showFragment.
        showFragment(currentlyVisibleFragment)
        // Puts the cursor after the last character.
        ui.scratchpad.contents.setSelection(ui.scratchpad.text.length)
        ui.scratchpad.contents.addTextChangedListener(scratchpadWatcher)
        // Runs once by hand because edits made while paused are not seen by the watcher, e.g. an
        // OCR kanji added in onActivityResult, which runs before onResume.
        updateQuickScratchpad()
        // The grid gets weight 3 instead of 2 when the enlarge option is on.
        ui.kanjiGridWeight = if (AedictApp.getConfig().isKanjipadEnlarge) 3.0f else 2.0f
    }

    override fun onPause() {
        ui.scratchpad.contents.removeTextChangedListener(scratchpadWatcher)
        super.onPause()
    }

    private fun updateQuickScratchpad() {
        // The scratchpad is hidden while empty and shown once it holds text.
        ui.scratchpad.visibility = if (ui.scratchpad.isEmpty()) View.GONE else View.VISIBLE
        if (isSplitMode) {
            performSearch() // search instantly
        }
    }

    private fun performSearch(kanjis: List<Kanji>) {
        // Caps the query at 500 kanjis; 600 scratchpad kanjis search only the first 500.
        val kk = if (kanjis.size > 500) kanjis.subList(0, 500) else kanjis // should be enough
        var query: ITermQuery = ScratchpadQuery(kk, AedictApp.getConfig().jmDictSubclass, strokeResolver)
        // With one kanji the query becomes a union of its kanjidic entry and the scratchpad query;
        // with two or more only the scratchpad query runs.
        if (kk.size == 1) { // for one character we also want the kanjidic entry
            query = setOf(KanjidicQuery.resolve(kk, null, null), query).unionQuery { }!!
        }

        when {
            isSplitMode -> ui.resultView!!.searchFor(query, true, false)
            isCalledForResult -> ResultActivity.launchForResult(this, query, false, AREQUEST_SHOW_RESULT)
            else -> ResultActivity.launch(this, query, false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == AREQUEST_SHOW_RESULT && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data)
            finish()
        } else if (requestCode == AREQUEST_OCR && resultCode == Activity.RESULT_OK) {
            // On OK the OCR reply must carry the kanji string under the "kanji" extra; it is then
            // handled just like a tap in the grid.
            val kanji = data!!.expectStringExtra("kanji")
            log.info("Received kanji $kanji from OCR")
            kanjiClicked(Kanji(kanji))
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Callback that each mode view uses to report progress and results to the activity.
     */
    interface SearchKanjiDisplay {
        fun showIndeterminateProgressBar()
        fun showKanjiList(kanjis: ArrayList<Cell>)
    }

    /**
     * Carries the mode's enum value so the activity knows which mode is reporting and can ignore
     * hidden ones.
     */
    private inner class Display(private val s: KanjiSearchEnum) : SearchKanjiDisplay {
        override fun showIndeterminateProgressBar() {
            this@UnitedKanjiSearchActivity.showIndeterminateProgressBar(s)
        }

        override fun showKanjiList(kanjis: ArrayList<Cell>) {
            this@UnitedKanjiSearchActivity.showKanjiList(kanjis, s)
        }
    }

    /**
     * Every implementation must also be a View, since getFragment and showFragment cast it to one.
     */
    interface KanjiSearchFragment {
        fun clear()
    }
}

/**
 * Anko DSL builders for the custom result and scratchpad views, used with theme 0.
 */
fun ViewManager.myResultView(init: MyResultView.() -> Unit): MyResultView = ankoView({ MyResultView(it) }, 0, init)

fun ViewManager.scratchpadView(init: ScratchpadView.() -> Unit): ScratchpadView = ankoView({ ScratchpadView(it) }, 0, init)

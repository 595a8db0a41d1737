/*
 * Filter panel for the main search. The init block only builds rows of radio groups, spinners and
 * checkboxes; values and listeners are set in onAttachedToWindow. Every listener writes the user's
 * choice into the AedictApp config and then asks the host MainActivity to re-run its live search,
 * so the config is the state shared between the panel and the search. updateVisibility hides the
 * whole panel unless the advanced panel is enabled, and otherwise shows only the rows that apply
 * to the dictionary class being searched.
 */
package sk.quabevan.aedict3.search

import android.view.ViewManager
import org.jetbrains.anko.internals.AnkoInternals
import android.content.Context
import android.support.v4.app.FragmentActivity
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.spinner
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.dict.JLPTLevel
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.download.DictionaryFS
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.checkBox2
import sk.quabevan.aedict3.multiSpinner
import sk.quabevan.aedict3.util.KConfig
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.MultiSpinner
import sk.quabevan.aedict3.util.android.Option
import sk.quabevan.aedict3.util.android.PackedRadioGroupView
import sk.quabevan.aedict3.util.android.Snack
import sk.quabevan.aedict3.util.android.fillTo
import sk.quabevan.aedict3.util.android.packedRadioGroup
import sk.quabevan.aedict3.util.android.toListOfOptions
import sk.quabevan.aedictkanjidrawpractice.util.android.activity
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.hint
import sk.quabevan.aedictkanjidrawpractice.util.android.horizontalLayout
import java.io.IOException
import java.util.TreeSet

/**
 * Creates a [SearchFilterView], applies [init] to it and adds it to this view manager.
 */
fun ViewManager.searchFilterView(init: SearchFilterView.() -> Unit): SearchFilterView {
    // Theme 0 is passed to wrapContextIfNeeded, so the parent's context is used with no extra
    // theme.
    val view = SearchFilterView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

class SearchFilterView(ctx: Context) : _LinearLayout(ctx) {
    /**
     * The lateinit views are assigned inside the builder blocks of init, so they are set before
     * onAttachedToWindow reads them.
     */
    private lateinit var jpSearchParams: PackedRadioGroupView
    private lateinit var senseSearchParams: PackedRadioGroupView
    private lateinit var searchIn: PackedRadioGroupView
    private lateinit var dictSubclass: MultiSpinner
    private val dictSubclassLayout: LinearLayout
    private lateinit var wordType: Spinner
    private val wordTypeLayout: LinearLayout
    private val commonWordsOnly: CheckBox
    private lateinit var jlptEnabled: CheckBox
    private lateinit var jlptLevel: PackedRadioGroupView
    private val jlptLayout: LinearLayout
    private lateinit var grade: Spinner
    private val gradeLayout: LinearLayout

    /**
     * The stored level is the selected radio value only while the checkbox is checked, and null
     * otherwise, which clears the filter. For example, with the box checked and N3 selected,
     * filterJLPT becomes N3; unchecking stores null, while the radio group still shows N3 for when
     * the box is checked again. Both the checkbox click and the radio change end up here.
     */
    private fun jlptUserChanged() {
        val level = if (jlptEnabled.isChecked) jlptLevel.getSelected() as JLPTLevel? else null
        AedictApp.getConfig().filterJLPT = level
        liveSearch()
    }

    init {
        orientation = LinearLayout.VERTICAL

        horizontalLayout {
            frameLayout{
                backgroundDrawable = attrDrawable(R.attr.bg_rounded_full)
                // centers the enclosing horizontal row
                gravity = Gravity.CENTER

                jpSearchParams = packedRadioGroup {
                }.lparams(wrapContent, wrapContent)
            }.lparams(wrapContent, wrapContent) {
                // Both framed groups have weight 1, so they split the row's leftover width
                // equally.
                weight = 1f
            }

            frameLayout {
                backgroundDrawable = attrDrawable(R.attr.bg_rounded_full)
                gravity = Gravity.CENTER

                senseSearchParams = packedRadioGroup {
                }.lparams(wrapContent, wrapContent)
            }.lparams(wrapContent, wrapContent) {
                weight = 1f
            }
        }.lparams {
            width = matchParent
            height = wrapContent
        }

        horizontalLayout {
            textView("Search in") {
                gravity = Gravity.CENTER
            }.lparams(wrapContent, matchParent)

            searchIn = packedRadioGroup {
            }.lparams(wrapContent, wrapContent)
        }.lparams {
            width = matchParent
            height = wrapContent
        }

        dictSubclassLayout = horizontalLayout {
            textView("Dictionary:") {
                gravity = Gravity.CENTER
            }.lparams(wrapContent, matchParent)

            dictSubclass = multiSpinner {
            }.lparams(matchParent, wrapContent)
        }.lparams {
            width = matchParent
            height = wrapContent
        }

        wordTypeLayout = horizontalLayout {
            textView("Type:") {
                gravity = Gravity.CENTER
            }.lparams(wrapContent, matchParent)

            this@SearchFilterView.wordType = spinner() {
            }.lparams(matchParent, wrapContent)
        }.lparams {
            width = matchParent
            height = wrapContent
        }

        commonWordsOnly = checkBox2 {
            text = "Common Words Only"
            hint("Find common words only")
        }.lparams(matchParent, wrapContent)

        jlptLayout = horizontalLayout {
            jlptEnabled = checkBox2 {
                text = "JLPT"
                hint("Find words with given JLPT level only")
            }.lparams(wrapContent, wrapContent)

            jlptLevel = packedRadioGroup {}.lparams(wrapContent, wrapContent)
        }.lparams{
            width = matchParent
            height = wrapContent
        }

        gradeLayout = horizontalLayout {
            textView("Grade:") {
                gravity = Gravity.CENTER
            }.lparams(wrapContent, matchParent)

            grade = spinner() {
            }.lparams(matchParent, wrapContent)
        }.lparams {
            width = matchParent
            height = wrapContent
        }
    }

    /**
     * All values are re-read from the config on every attach. Each listener first stores the new
     * value and then triggers a search, so the search always runs with the updated config.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        updateDictionarySpinner()

        searchIn.show(object : PackedRadioGroupView.OnCheckedChangeListener {
            override fun onCheckedChanged(checkedOptionValue: Any?) {
                AedictApp.getConfig().searchIn = (checkedOptionValue as DictionaryMeta.DictionaryClass?)!!
                // The search target decides which rows are shown, so visibility is recomputed
                // before searching.
                updateVisibility()
                liveSearch()
            }
        }, AedictApp.getConfig().searchIn, SEARCH_IN)

        jpSearchParams.show(object : PackedRadioGroupView.OnCheckedChangeListener {
            override fun onCheckedChanged(checkedOptionValue: Any?) {
                val me = (checkedOptionValue as MatcherEnum?)!!
                AedictApp.getConfig().matcherJP = me
                Snack.snack("JP match: " + me).short()
                updateVisibility()
                liveSearch()
            }
        }, AedictApp.getConfig().matcherJP, JP_SEARCH)

        senseSearchParams.show(object : PackedRadioGroupView.OnCheckedChangeListener {
            override fun onCheckedChanged(checkedOptionValue: Any?) {
                val me = checkedOptionValue as MatcherEnum
                AedictApp.getConfig().matcherSense = me
                Snack.snack("Sense match: " + me).short()
                updateVisibility()
                liveSearch()
            }
        }, AedictApp.getConfig().matcherSense, SENSE_SEARCH)

        // The checkbox state is derived from whether a JLPT filter is stored. It is set before the
        // click listener is installed.
        jlptEnabled.isChecked = AedictApp.getConfig().filterJLPT != null
        jlptLevel.show(object : PackedRadioGroupView.OnCheckedChangeListener{
            override fun onCheckedChanged(checkedOptionValue: Any?) {
                jlptUserChanged()
            }
        }, AedictApp.getConfig().filterJLPT, JLPT_LEVEL)

        commonWordsOnly.isChecked = AedictApp.getConfig().isFilterCommonWordsOnly

        // Runs after the three radio groups are shown, so the rows match the restored search
        // target.
        updateVisibility()

        jlptEnabled.setOnClickListener {
            jlptUserChanged()
        }

        commonWordsOnly.setOnClickListener {
            AedictApp.getConfig().isFilterCommonWordsOnly = commonWordsOnly.isChecked
            liveSearch()
        }
    }

    /**
     * Loads the local JMDict dictionaries into a TreeSet, so they are sorted and their order is
     * stable. If loading fails with an IOException, the error is logged and the set is empty. The
     * word type spinner and the grade spinner are also refilled here, on every call.
     */
    private fun updateDictionarySpinner() {
        val dicts = try { TreeSet(DictionaryFS.loadLocalMeta().getJmDict()) } catch (e: IOException) {
            log.error("Failed to load local dictionaries", e)
            TreeSet()
        }
        // Entry i is checked when the id of the i-th sorted dictionary is in the configured
        // subclass set.
        val itemsEnabled = BooleanArray(dicts.size)
        val jmDictSubclass = AedictApp.getConfig().jmDictSubclass

        dicts.map { it.dictionaryDisplayableName }.zip(dicts.map { it.id })
                .forEachIndexed {
                    i, it ->
                    itemsEnabled[i] = jmDictSubclass.contains(it.second)
                }
        dictSubclass.setItems(dicts.map { it.dictionaryDisplayableName }, "All", itemsEnabled, MultiSpinner.MultiSpinnerListener {
            // The checked flags are mapped back to ids by position. For example, with dictionaries
            // [A, B, C] and flags [true, false, true], the stored set is {A.id, C.id}. The spinner
            // is then rebuilt so it reflects the saved selection.
            val selectedDicts = it.indices.filter { i -> it[i] }.map { dicts.map{ it.id }[it] }.toSet()
            AedictApp.getConfig().setJMDictSubclass(selectedDicts)
            updateDictionarySpinner()
            liveSearch()
        })

        // The initial selection is the ordinal of the stored word type. A null selection is
        // ignored.
        val items = KConfig.WordTypeEnum.values().toListOfOptions()
        items.fillTo(wordType, AedictApp.getConfig().searchWordType.ordinal) {
            if (it != null) {
                val wte = it.value!!
                log.info("User selected word type " + wte)
                AedictApp.getConfig().searchWordType = wte
                liveSearch()
            }
        }

        // The "All" option carries null, which means no grade filter. The other options carry 1 to
        // 6, then 8, 9 and 10, at positions 1 to 9. A stored grade that matches none of these
        // values makes indexOfFirst return -1.
        val gradeOptions = ArrayList<Option<Int?>>()
        gradeOptions.add(Option("All", null))
        for (grade in 1..6) {
            gradeOptions.add(Option("Junior school grade $grade (Kyouiku)", grade))
        }
        gradeOptions.add(Option("Junior High school (Jouyou)", 8))
        gradeOptions.add(Option("For use in names 1 (Jinmeiyou)", 9))
        gradeOptions.add(Option("For use in names 2 (Jinmeiyou)", 10))

        gradeOptions.fillTo(grade,
                gradeOptions.indexOfFirst {it.value == AedictApp.getConfig().filterGrade }) {
            if (it != null) {
                AedictApp.getConfig().filterGrade = it.value
                liveSearch()
            }
        }
    }

    /**
     * Requires the panel to be hosted by a MainActivity; any other activity fails the cast.
     */
    private fun liveSearch() = (activity as MainActivity).liveSearch()

    /**
     * Hides the whole panel unless the advanced panel is enabled. If it is shown, the info dialog
     * appears only once for its key. With JMDICT, the dictionary row (only if more than one JMDict
     * dictionary exists), the word type row, the common words checkbox and the JLPT row are shown.
     * With KANJIDIC2, the JLPT and grade rows are shown. With EXAMPLE_SENTENCES, none of these
     * rows are shown.
     */
    internal fun updateVisibility() {
        val visible = AedictApp.getConfig().isAdvancedPanelVisible
        this.visibility = if (visible) View.VISIBLE else View.GONE

        if (visible) {
            DialogUtils(activity as FragmentActivity).showInfoOnce("FilterFragment-3.4.31", "Dictionary Update", "Filters depend on new dictionary files, please make sure that all of your dictionary files are updated")
        }

        val jmdictDicts = try
        { DictionaryFS.loadLocalMeta().getJmDict().size } catch(e: IOException)
        {
            log.error("Failed to detect number of dictionaries", e)
            // If the count can't be read, 1 is assumed, which hides the dictionary selection row.
            1// default

        }

        val isJp = AedictApp.getConfig().searchIn == sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryClass.JMDICT
        val isKanji = AedictApp.getConfig().searchIn == sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryClass.KANJIDIC2

        dictSubclassLayout.visibility = if (isJp && jmdictDicts > 1) View.VISIBLE else View.GONE
        wordTypeLayout.visibility = if (isJp) View.VISIBLE else View.GONE
        commonWordsOnly.visibility = if (isJp) View.VISIBLE else View.GONE
        jlptLayout.visibility = if (isJp || isKanji) View.VISIBLE else View.GONE
        gradeLayout.visibility = if (isKanji) View.VISIBLE else View.GONE
    }

    companion object {
        private val log = LoggerFactory.getLogger(SearchFilterView::class.java)

        /**
         * Each option holds a label, the matcher it selects and a hint text. Japanese matching
         * offers four matchers, while sense matching below offers only two.
         */
        private val JP_SEARCH = listOf(
                Option("本", MatcherEnum.Exact, "Match japanese words exactly"),
                Option("本..", MatcherEnum.StartsWith, "Finds all japanese words which start with given word"),
                Option("..本", MatcherEnum.EndsWith,  "Finds all japanese words which end with given word"),
                Option("..本..", MatcherEnum.Substring, "Finds all japanese words which contain given word")
        )


        private val SENSE_SEARCH = listOf(
                Option("a", MatcherEnum.Exact, "Match senses exactly"),
                Option("a..", MatcherEnum.StartsWith, "Finds all senses which starts with given word")
        )
        private val SEARCH_IN = listOf(
                Option("Dict", DictionaryMeta.DictionaryClass.JMDICT, "Search in Word dictionaries - Jim Breen's JMDict and possibly others as configured in Settings / Dictionaries / Custom Dictionary"),
                Option("Kanjidic", DictionaryMeta.DictionaryClass.KANJIDIC2, "Search in the Kanji Dictionary"),
                Option("Examples", DictionaryMeta.DictionaryClass.EXAMPLE_SENTENCES, "Search in Example Sentences dictionaries such as Tatoeba and Kotowaza")
        )

        /**
         * The JLPT options are listed in reverse of the enum's declaration order, each labelled
         * with its enum name.
         */
        private val JLPT_LEVEL = JLPTLevel.values().reversed().map { Option(it.name, it, "Find JLPT ${it.name} words only") }

    }
}

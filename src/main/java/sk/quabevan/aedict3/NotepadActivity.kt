/*
 * Shows the notepad with one action-bar tab and one ViewPager page per category, each page a
 * NotepadListView. It offers per-category actions (quiz, rename, reorder, clear, delete, merge),
 * CSV export, sorting and step-by-step search. Tabs and pager stay in step both ways: page swipes
 * select the tab, and MyTabListener moves the pager. Every structural change goes through
 * updateTabs, which can save the current category id and first visible row into
 * config.notepadActivityGlobalState, rebuild the tabs and a new MyPager, and then restore the
 * selection from that state. The companion launches the activity and adds entries to a category
 * chosen in a dialog.
 */
package sk.quabevan.aedict3

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentTransaction
import android.support.v4.view.MenuItemCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import java.io.Serializable
import java.util.ArrayList
import java.util.HashSet
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.childrenSequence
import org.jetbrains.anko.support.v4.viewPager
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.getJapaneseOneLiner
import sk.quabevan.aedict.userdatastorage.EntryRefSort
import sk.quabevan.aedict.userdatastorage.NotepadCategoryDB
import sk.quabevan.aedict3.jlptquiz.QuizActivity
import sk.quabevan.aedict3.util.RomajiKanaFragment
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.Option
import sk.quabevan.aedict3.util.android.Snack.Companion.snack
import sk.quabevan.aedict3.util.android.getLabels
import sk.quabevan.aedict3.util.export.Exporter2
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable

class NotepadActivity : AppCompatActivity() {
    /**
     * One listener is shared by every tab; its lastTab lets a tap on the already active tab (which
     * opens the category menu) be told apart from an ordinary selection.
     */
    private val tabListener = MyTabListener()
    /**
     * Position of the last search hit. Null means the next search starts at the first category's
     * name; it is set back to null when a pass finds nothing more.
     */
    private var lastItemFound: NotepadItemCoordinate? = null
    /**
     * Assigned in onCreate from the pager built by the Anko layout; reading it before then throws.
     */
    internal lateinit var pager: ViewPager
    /**
     * Null when the pager has no MyPager yet or the view for the current page is not attached.
     */
    private val currentCategory: NotepadCategoryDB?
        get() = currentFragment?.cat

    override fun onCreate(savedInstanceState: Bundle?) {
        AedictApp.preActivityCreate(this)
        super.onCreate(savedInstanceState)
        // The layout is a navigation drawer wrapping a pager, and the inner block captures that
        // pager into the field.
        with(AnkoContext.create(this, true)) {
            navigationDrawer {
                viewPager {
                    pager = this
                }
            }
        }

        RomajiKanaFragment.addToActivity(this)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        // The tabs serve as the category selector; the listener below copies page swipes into the
        // tab selection so both show the same category.
        actionBar.navigationMode = ActionBar.NAVIGATION_MODE_TABS
        pager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {}
            override fun onPageSelected(i: Int) {
                supportActionBar!!.setSelectedNavigationItem(i)
            }

            override fun onPageScrollStateChanged(i: Int) {}
        })
        // A state passed in explicitly wins; the entry is looked up only when no state was given.
        // Example: the entry is found in categories [B, C] at row 7 of B, giving state {id B, item
        // 7}.
        var stateToScrollTo: GlobalState? = intent.getSerializableExtra("scrollToPos2") as GlobalState?
        val entryToScrollTo = intent.getSerializableExtra("scrollToEntry") as EntryRef?
        if (stateToScrollTo == null && entryToScrollTo != null) {
            // Only the first category returned is used, even if the entry sits in several.
            val cats = AedictApp.userData.notepad.findEntry(entryToScrollTo, false)
            if (!cats.isEmpty()) {
                val position = cats[0].findEntryRow(entryToScrollTo)
                if (position >= 0) {
                    stateToScrollTo = GlobalState()
                    stateToScrollTo.selectedCategoryId = cats[0].id
                    stateToScrollTo.selectedCategoryItem = position
                }
            }
            if (stateToScrollTo == null) {
                log.error("Not scrolling, not present in notepad: $entryToScrollTo")
            }
        }
        // The state is not applied here; storing it in config lets the updateTabs call in onResume
        // select the tab and MyPager scroll to the row.
        if (stateToScrollTo != null) {
            stateToScrollTo.selectedCategoryItem
            AedictApp.config.notepadActivityGlobalState = stateToScrollTo
            log.info("Remembering to scroll to entry $entryToScrollTo or state $stateToScrollTo")
        }

        DialogUtils(this).showInfoOnce("notepad-doubletap-category-tab", "Category context menu",
                "Tap the tab of the currently selected notepad category, for a context menu for that category. You can launch a quiz for that category only, you can rename the category, etc.")
    }

    override fun onResume() {
        super.onResume()
        // Passing false skips saving, so a state stored in onCreate, or saved in onPause, is
        // restored rather than overwritten by the current, possibly empty, pager.
        updateTabs(false)

    }

    /**
     * Setting lastTab to -1 makes the next reselect of the current tab only record its position
     * instead of opening the category menu. Only the page of the changed category is reloaded, and
     * only if it is attached.
     */
    internal fun onModelChanged(catId: String) {
        tabListener.lastTab = -1
        val fragment = getFragment(catId)
        if (fragment != null) {
            fragment.reload()
        }
    }

    /**
     * Searches the pager's child views, not the adapter, so only pages that are currently
     * instantiated are found; other categories give null.
     */
    private fun getFragment(catId: String): NotepadListView? {
        return pager.childrenSequence().filterIsInstance<NotepadListView>().firstOrNull { it.cat.id == catId }
    }

    /**
     * Maps the pager's current index to a category id through the adapter's list, then finds the
     * attached view for that id.
     */
    private val currentFragment: NotepadListView?
        get() {
            val cat = ((pager.adapter as? MyPager)?.categories)?.get(pager.currentItem)?.id
            return if (cat != null) {
                getFragment(cat)
            } else {
                null
            }
        }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_quiz -> {
                quiz()
                return true
            }
            R.id.action_add_category -> {
                DialogUtils(this).showStringEditDialog("Create category", "Enter new category name", "")  { value ->
                    if (value.isNotBlank()) {
                        AedictApp.userData.notepad.createCategoryAfter(value, null)
                        updateTabs(true)
                    }
                }
                return true
            }
            R.id.notepad_sort -> {
                val chooseDialog = AlertDialog.Builder(this)
                chooseDialog.setTitle("Show items sorted by")
                val choices = EntryRefSort.getDisplayableNames().toTypedArray<CharSequence>()
                // The preselected row is the current sort's ordinal, and the chosen index maps
                // back through EntryRefSort.values(), so the displayable names must be listed in
                // enum order.
                chooseDialog.setSingleChoiceItems(choices,
                        AedictApp.config.notepadSort.ordinal
                ) { di, i ->
                    di.dismiss()
                    AedictApp.config.notepadSort = EntryRefSort.values()[i]
                    updateTabs(true)
                }

                DialogUtils.killOnActivityDestroy(this, chooseDialog)
            }
            R.id.action_export_as_csv -> {
                exportAsCSV()
                return true
            }
            R.id.action_reverse_category_list -> {
                // updateTabs(true) saves the selection by category id, so the same category stays
                // selected after the order is reversed.
                AedictApp.userData.notepad.reverseCategoryList()
                updateTabs(true)
                return true
            }
        }
        return false
    }


    private fun deleteAllEntriesFromCurrentCategory() {
        // After the confirmation, the category is cleared and only its own page is reloaded.
        DialogUtils(this).showYesNoDialog("This will delete all entries from the current category. Are you sure?")  { _, _ ->
            val cat = currentCategory
            if (cat != null) {
                cat.clear()
                onModelChanged(cat.id)
            }
        }
    }

    /**
     * With three or more categories, a null placeholder is put at row 0 as a "check all" row with
     * an empty label. Every row starts checked. Example: categories A, B, C give rows ["", A, B,
     * C].
     */
    private fun quiz() {
        val categories = ArrayList<NotepadCategoryDB?>(AedictApp.userData.notepad.categories)
        val hasCheckAllButton = categories.size >= 3
        if (hasCheckAllButton) {
            categories.add(0, null)
        }

        val builder = AlertDialog.Builder(this)
        val checked = BooleanArray(categories.size)
        checked.fill(true)
        builder.setTitle("Launch Quiz")
        val choices = categories.map { it?.name ?: "" }
        builder.setMultiChoiceItems(choices.toTypedArray<CharSequence>(), checked) { dialogInterface, option, isChecked ->
            checked[option] = isChecked
            // Toggling row 0 copies its new state to every row of the list view and to the checked
            // array, so unchecking it unchecks all four rows in the example.
            if (option == 0 && hasCheckAllButton) {
                val alertDialog = dialogInterface as AlertDialog
                val listView = alertDialog.listView
                kotlin.repeat(listView.count) {
                    checked[it] = isChecked
                    listView.setItemChecked(it, isChecked)
                }
            }
        }
        builder.setPositiveButton("Quiz") {
            _, _ ->
            val refs = HashSet<EntryRef>()
            var isAny = false
            // The loop starts past the placeholder, so categories[i] is never null here. Refs go
            // into a HashSet, so an entry that sits in two selected categories is quizzed only
            // once.
            for (i in (if (hasCheckAllButton) 1 else 0) until checked.size) {
                if (checked[i]) {
                    refs.addAll(categories[i]!!.getContent(AedictApp.config.notepadSort).toRefs())
                    isAny = true
                }
            }
            // isAny records that a category was selected, not that it had content; selected but
            // empty categories reach quiz(refs), which reports the empty set.
            if (!isAny) {
                DialogUtils(this).showErrorDialog("Please select at least one notepad category")
                return@setPositiveButton
            }
            quiz(refs)
        }

        builder.setNegativeButton("Cancel", null)
        DialogUtils.killOnActivityDestroy(this, builder)
    }

    /**
     * Keeps only the EntryRef from each pair that getContent returns.
     */
    private fun List<Pair<EntryRef, String>>.toRefs() = this.map {it.first}

    private fun quizFromCurrentCategory() {
        // When no page is attached, the tabs are rebuilt instead of acting; the other per-category
        // actions below follow the same pattern.
        val category = currentCategory
        if (category == null) {
            updateTabs(true)
            return
        }
        quiz(category.getContent(AedictApp.config.notepadSort).toRefs().toSet())
    }

    private fun quiz(entries: Set<EntryRef>) {
        if (entries.isEmpty()) {
            DialogUtils(this).showErrorDialog("Selected notepad categories do not contain any entries")
            return
        }
        // The entries are shuffled on every launch, so a set carries no order into the quiz.
        QuizActivity.launch(this, entries.shuffled())
    }

    private fun reorderCurrentCategory() {
        val categories = AedictApp.userData.notepad.categories
        if (categories.size <= 1) {
            DialogUtils(this).showErrorDialog("Only one category present, no point in reordering")
            return
        }
        val category = currentCategory
        val builder = AlertDialog.Builder(this)
        val labels = ArrayList<Option<String?>>()
        // The "[As first]" option carries a null id, which reaches moveCategoryAfter as a null
        // target. The current category is left out of the list so it cannot be moved after itself.
        labels.add(Option("[As first]", null as String?))
        for (cat in categories) {
            if (cat.id != category!!.id)
                labels.add(Option(cat.name, cat.id))
        }
        builder.setTitle("Move after").setItems(labels.getLabels()) { _, option ->
            AedictApp.userData.notepad.moveCategoryAfter(category!!,
                    if (labels[option].value == null)
                        null
                    else
                        AedictApp.userData.notepad.get(labels[option].value!!))
            updateTabs(true)
        }

        DialogUtils.killOnActivityDestroy(this, builder)
    }


    private fun deleteCurrentCategory() {
        val category = currentCategory
        if (category == null) {
            updateTabs(true)
            return
        }
        // A non-empty category needs confirmation; an empty one is deleted at once. updateTabs
        // then saves the id of a deleted category, which selectedCategoryTab cannot find, so tab 0
        // is selected.
        if (category.size() > 0) {
            DialogUtils(this).showYesNoDialog("The category '" + category.name + "' is not empty. Remove?") { _, _ ->
                category.delete()
                updateTabs(true)
            }
            return
        }
        category.delete()
        updateTabs(true)
    }

    private fun mergeIntoCategory() {
        val category = currentCategory
        if (category == null) {
            updateTabs(true)
            return
        }
        // Empty sources and a notepad with a single category stop early, because either way there
        // is nothing to merge.
        if (category.size() == 0) {
            DialogUtils(this).showInfoDialog(null, "Current category is empty")
            return
        }

        val categories = AedictApp.userData.notepad.categories
        if (categories.size <= 1) {
            DialogUtils(this).showErrorDialog("Only one category present; cannot merge this category into another")
            return
        }

        val builder = AlertDialog.Builder(this)
        val labels = ArrayList<Option<String>>()
        for (cat in categories) {
            if (cat.id != category.id)
                labels.add(Option(cat.name, cat.id))
        }
        // The target list leaves out the source. Its entries are copied into the chosen target
        // before the source is deleted, so they are not lost.
        builder.setTitle("Merge into").setItems(labels.getLabels()) { _, option ->
            val targetCategory = AedictApp.userData.notepad.get(labels[option].value)
            targetCategory!!.copyFrom(category, false)
            category.delete()
            updateTabs(true)
        }

        DialogUtils.killOnActivityDestroy(this, builder)
    }

    private fun renameCurrentCategory() {
        val category = currentCategory
        if (category == null) {
            updateTabs(true)
            return
        }

        DialogUtils(this).showStringEditDialog("Rename category", "Enter new category name", category.name)  { value ->
            if (value.isNotBlank()) {
                category.renameTo(value)
                updateTabs(true)
            }
        }
    }

    private fun exportAsCSV() {
        val entryRefs = AedictApp.userData.notepad.allEntriesForExport
        if (entryRefs.isEmpty()) {
            DialogUtils(this).showErrorDialog("Notepad has no items")
            return
        }

        // Each Option pairs a label with a format string. The built-in format quotes four fields
        // and separates them with semicolons. The custom format from config is offered only when
        // it is not blank.
        val options = ArrayList<Option<String>>()
        val noteBookCsv = Option("Category;Kanji;Reading;Meaning", "\"%notepad_category%\";\"%kanji%\";\"%reading%\";\"%sense%\"")
        options.add(noteBookCsv)

        val customCsv = AedictApp.config.customExportFormat
        if (!customCsv.isBlank())
            options.add(Option("Custom", customCsv))


        Exporter2.showExportDialog(this, "Aedict Notepad CSV", options,
                Exporter2.EntryRefListExporter(entryRefs)
        )

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.notepad_menu, menu)
        val searchView = MenuItemCompat.getActionView(menu.findItem(R.id.action_search)) as SearchView
        searchView.queryHint = "Search in notepad"
        // Searching happens only on submit; returning false on text change leaves that event to
        // the SearchView. Every submit continues from lastItemFound, even when the text has
        // changed.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                findNext(query)
                return true
            }

            override fun onQueryTextChange(s: String): Boolean {
                return false
            }
        })

        return super.onCreateOptionsMenu(menu)
    }

    private fun findNext(text: String) {
        // Entry matching uses a JMDict query with StartsWith on senses. Category names are matched
        // separately as a case-insensitive substring of the trimmed text.
        val queryBuilder = AedictApp.config.unconfiguredJMDictBuilder()
        queryBuilder.matchSense = MatcherEnum.StartsWith
        val query = queryBuilder.forGenericEnJpTerm(text)?:null
        // One pass walks forward from lastItemFound. In each category it first checks the name
        // (index null), then searches entries from the stored index. Example: from null it checks
        // the name of category 0; on a miss it searches from index 0; a hit at 5 is shown and
        // stored. The next submit searches from 6, and on a miss moves to the name of category 1.
        fun singlePassFindNext(text:String): Boolean
        {
            // The coordinate is advanced before searching, so a repeated submit never lands on the
            // same hit twice.
            if (lastItemFound == null)
            {
                lastItemFound = NotepadItemCoordinate()
            } else
                lastItemFound!!.nextItem()
            log.debug("Starting search for ${query} at ${lastItemFound}")
            val q = query!!.dbQuery!!
            val notepad = AedictApp.userData.notepad
            val categories = notepad.categories
            while (lastItemFound!!.category < categories.size) {
                val entries = categories[lastItemFound!!.category].getContent(AedictApp.config.notepadSort)
                if (lastItemFound!!.index == null)
                {
                    val catName = categories[lastItemFound!!.category].name!!
                    if (catName.trim().contains(text.trim(), true))
                    {
                        // Only a different tab is selected; selecting the current tab again would
                        // go through onTabReselected, which can open the category menu.
                        if (supportActionBar!!.selectedNavigationIndex != lastItemFound!!.category)
                            supportActionBar!!.setSelectedNavigationItem(lastItemFound!!.category)
                        log.debug("While searching for ${text}, found category ${lastItemFound}: $catName")
                        snack("Found category $catName").short()
                        return true
                    } else
                        lastItemFound!!.nextItem()
                }
                // A negative result counts as no match in the rest of this category, and the
                // search moves on to the next category's name.
                val pos = q.findFirstPairs(entries, lastItemFound!!.index!!)
                if (pos >= 0) {
                    if (supportActionBar!!.selectedNavigationIndex != lastItemFound!!.category)
                        supportActionBar!!.setSelectedNavigationItem(lastItemFound!!.category)
                    // Relies on the page of the just selected category being attached, because the
                    // scroll goes to the current page's view.
                    currentFragment!!.scrollToIndex(pos)
                    lastItemFound!!.index = pos
                    val first = entries[lastItemFound!!.index!!].first
                    log.debug("While searching for ${query}, found at ${lastItemFound}: $first")
                    snack("Found entry " + first.getJapaneseOneLiner(AedictApp.config.displayRomanization)).short()
                    return true
                } else {
                    lastItemFound!!.nextCategory()
                }
            }
            return false
        }
        // A null query skips the pass entirely and goes straight to the "no more items" message.
        if (query != null && singlePassFindNext(text)) return
        // Shown when the pass ends without a match, including when the query cannot be built; the
        // raw text stands in when there is no displayable query.
        val displayableQuery = query?.displayableQuery?:text
        snack("No more items found for $displayableQuery").short()
        // The reset makes the next submit start again at the first category's name, so searching
        // wraps around.
        lastItemFound = null
    }

    /**
     * Search position in the notepad; a null index means the category name itself is matched next.
     */
    private class NotepadItemCoordinate
    {
        var category: Int = 0

        var index: Int? = null

        fun nextItem() {
            // From null (the category name) it moves to entry 0; otherwise to the next entry.
            index = if (index == null) 0 else index!! + 1
        }

        fun nextCategory() {
            // A new category always starts with its name check, before its entries.
            category++
            index = null
        }

        override fun toString(): String {
            // Prints as "2/category" while on the name and "2/5" on an entry.
            return "$category/${index?:"category"}"
        }
    }

    /**
     * While the tabs are rebuilt, ignoreTabReselected stays true, so programmatic selection never
     * opens the category menu; finally clears it even if a step throws. Tab 0 and page 0 are
     * selected before the tabs are removed. The state is read after the optional save, so it
     * reflects the view as it was just before the rebuild.
     */
    internal fun updateTabs(saveState: Boolean) {
        if (saveState)
            saveState()
        val actionBar = supportActionBar!!
        tabListener.ignoreTabReselected = true
        try {
            if (actionBar.tabCount > 0) {
                actionBar.setSelectedNavigationItem(0)
                pager.currentItem = 0
            }
            actionBar.removeAllTabs()
            tabListener.lastTab = 0
            val notepad = AedictApp.userData.notepad
            val cats = notepad.categories
            val sb = StringBuilder()
            for (cat in cats) {
                sb.append(cat.id).append("=").append(cat.name).append(", ")
                val tab = actionBar.newTab().setIcon(attrDrawable(R.attr.icon_more_vert)).setText(cat.name).setTabListener(tabListener)
                actionBar.addTab(tab)
            }
            log.info("Updating tabs: $sb")
            val oldGS = AedictApp.config.notepadActivityGlobalState
            // Every rebuild creates a new adapter bound to the current category list and the
            // restored state, so pages are instantiated again from that state.
            pager.adapter = MyPager(cats, oldGS)
            actionBar.setSelectedNavigationItem(oldGS.selectedCategoryTab)
            // Recording the restored tab means the user's next tap on it opens the category menu.
            tabListener.lastTab = oldGS.selectedCategoryTab
            log.info("Restored state $oldGS - selected tab")
        } finally {
            tabListener.ignoreTabReselected = false
        }
    }

    private fun saveState() {
        // Without an attached page, the id stays null and the row stays 0, which restores to tab 0
        // at the top.
        val gs = GlobalState()
        gs.selectedCategoryId = currentCategory?.id
        if (currentFragment != null) {
            gs.selectedCategoryItem = currentFragment!!.listView.firstVisiblePosition
        }
        AedictApp.config.notepadActivityGlobalState = gs
        log.info("Saved state $gs")
    }

    override fun onPause() {
        super.onPause()
        saveState()
    }

    /**
     * Serializable because it travels as an Intent extra in launch and is read back with
     * getSerializableExtra in onCreate.
     */
    class GlobalState : Serializable {
        var selectedCategoryId: String? = null
        var selectedCategoryItem: Int = 0
        override fun toString(): String {
            return "tab ${selectedCategoryId} item ${selectedCategoryItem}"
        }
        /**
         * Maps the stored id to its index in the current category list; a null id or an unknown id
         * gives 0. Example: id "b" in [a, b, c] gives 1. With no categories the clamp gives -1.
         */
        val selectedCategoryTab: Int
            get() {
                val categories = AedictApp.userData.notepad.categories
                var result = 0
                if (selectedCategoryId == null)
                    return result
                var any = false
                for (i in categories.indices) {
                    if (categories[i].id == selectedCategoryId) {
                        result = i
                        any = true
                        break
                    }
                }
                if (!any)
                    result = 0
                if (result >= categories.size)
                    result = categories.size - 1
                return result
            }
    }

    private inner class MyTabListener : ActionBar.TabListener {
        internal var lastTab: Int = 0
        internal var ignoreTabReselected = false
        /**
         * Tab taps move the pager, and the tab's position is recorded as lastTab.
         */
        override fun onTabSelected(tab: ActionBar.Tab, fragmentTransaction: FragmentTransaction) {
            pager.currentItem = tab.position
            lastTab = tab.position
        }

        override fun onTabUnselected(tab: ActionBar.Tab, fragmentTransaction: FragmentTransaction) {}
        override fun onTabReselected(tab: ActionBar.Tab, fragmentTransaction: FragmentTransaction) {
            // Only a reselect of the recorded tab opens the menu; any other reselect just records
            // the tab, so after a reset the first tap arms the menu and the second opens it.
            if (tab.position == lastTab && !ignoreTabReselected) {
                val builder = AlertDialog.Builder(this@NotepadActivity)
                builder.setItems(arrayOf("Quiz from this category",
                        "Rename this category",
                        "Reorder this category",
                        "Delete all entries from this category",
                        "Delete this category",
                        "Merge Into Category")
                ) { _, item ->
                    when (item) {
                        2 -> reorderCurrentCategory()
                        1 -> renameCurrentCategory()
                        4 -> deleteCurrentCategory()
                        3 -> deleteAllEntriesFromCurrentCategory()
                        5 -> mergeIntoCategory()
                        0 -> quizFromCurrentCategory()
                    }
                }
                DialogUtils.killOnActivityDestroy(this@NotepadActivity, builder)
            } else
                lastTab = tab.position
        }
    }

    /**
     * The category list and the state are fixed for the life of the adapter. Each instantiation
     * builds a fresh list view, so a page recreated after being swiped away scrolls back to the
     * saved row.
     */
    inner class MyPager(val categories: List<NotepadCategoryDB>, private val state: GlobalState) : PagerAdapter() {

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val lv = NotepadListView(container.context, categories[position])
            container.addView(lv, 0)
            if (categories[position].id == state.selectedCategoryId) {
                log.info("Requesting scroll to row: state=$state")
                lv.scrollToIndex(state.selectedCategoryItem)
            }
            return lv
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            return categories.size
        }

        override fun getPageTitle(position: Int): String {
            return categories[position].name
        }

        /**
         * Each page's key object is its view itself, as returned by instantiateItem.
         */
        override fun isViewFromObject(view: View, o: Any): Boolean {
            return view === o
        }
    }

    companion object {
        private val log = LoggerFactory.getLogger(NotepadActivity::class.java)

        /**
         * JvmOverloads gives Java callers an overload without position. The extra keys must match
         * the ones read in onCreate.
         */
        @JvmStatic @JvmOverloads
        fun launch(activity: Activity, scrollToEntry: EntryRef?, position: GlobalState? = null) {
            val intent = Intent(activity, NotepadActivity::class.java)
            intent.putExtra("scrollToEntry", scrollToEntry)
            intent.putExtra("scrollToPos2", position)
            activity.startActivity(intent)
        }

        private fun add(entries: List<EntryRef>, categoryId: String?, newCategoryName: String?) {
            // A new name takes priority over categoryId; when no new name is given, categoryId
            // must not be null. A null category means the id no longer exists in the notepad.
            val category = if (newCategoryName != null)
                AedictApp.userData.notepad.createCategoryAfter(newCategoryName, null)
            else
                AedictApp.userData.notepad.get(categoryId!!)
            if (category == null) {
                snack("The category has meanwhile been deleted")
                return
            }
            // The number added comes from addEntries, which is given the unique-only setting from
            // config; that number is what the message reports.
            val numAdded = category.addEntries(entries, AedictApp.config.isNotepadAddUniqueOnly, true)
            snack("$numAdded entries added to the notepad")
        }

        @JvmStatic
        fun add(activity: FragmentActivity, entry: List<EntryRef>) {
            // An empty list shows no dialog at all.
            if (entry.isEmpty()) {
                return
            }
            val notepad = AedictApp.userData.notepad
            val categories = notepad.categories
            // The category names are followed by a trailing "Create new ..." row at the last
            // index. Example: with two categories, tapping item 2 opens the name dialog, while
            // items 0 and 1 add to those categories.
            val labels = categories.map { it.name as CharSequence } + "Create new ..."
            val builder = AlertDialog.Builder(activity)
            builder.setItems(labels.toTypedArray()) { _, item ->
                if (item >= labels.size - 1) {
                    DialogUtils(activity).showStringEditDialog("Create category", "Enter new category name", "") { value ->
                        if (value.isNotBlank()) {
                            add(entry, null, value)
                        }
                    }
                } else {
                    add(entry, categories[item].id, null)
                }
            }
            builder.setTitle("Select category")
            DialogUtils.killOnActivityDestroy(activity, builder)
        }
    }
}

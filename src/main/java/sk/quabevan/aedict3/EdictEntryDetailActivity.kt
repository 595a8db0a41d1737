/*
 * Shows one dictionary entry (a JMDict word, a kanjidic kanji or an example sentence) as a pager
 * of tabs. onCreate reads the EntryRef from the launching Intent and records it as recently
 * viewed. createTabs then builds a list of MyTab objects that hold view factories, and merges
 * neighbouring tabs into multi-column pages when the screen is wide enough. MyPagerAdapter runs a
 * tab's factories only when the pager instantiates that page, and it keeps the live views by
 * position. This lets the options menu pass menu building and item clicks to whatever view is on
 * screen. Changing the column limit restarts the activity with the same entry.
 */
package sk.quabevan.aedict3

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.setContentView
import org.slf4j.LoggerFactory

import sk.quabevan.aedict.canShowInflectionChart
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.getTitle
import sk.quabevan.aedict.kanji.JpCharacter
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.kanji.getKanjis
import sk.quabevan.aedict.search.JMDictQuery
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict.util.Timing
import sk.quabevan.aedict3.dict.BuddiesView
import sk.quabevan.aedict3.dict.EntryDetailWithExamplesView
import sk.quabevan.aedict3.dict.ExampleEntryView
import sk.quabevan.aedict3.dict.JMDictEntryView
import sk.quabevan.aedict3.dict.KanjiDicListView
import sk.quabevan.aedict3.dict.KanjiInWordsView
import sk.quabevan.aedict3.dict.PartsScreenView
import sk.quabevan.aedict3.dict.SentenceAnalyzerView
import sk.quabevan.aedict3.dict.TanakaResultView
import sk.quabevan.aedict3.dict.VerbInflectionView
import sk.quabevan.aedict3.dict.toPrettyTreeView
import sk.quabevan.aedict3.search.RecentlyViewedListView
import sk.quabevan.aedict3.util.EntryTag
import sk.quabevan.aedict3.util.GlobalSearchButton
import sk.quabevan.aedict3.util.RomajiKanaFragment
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.optionsItemSelectedRecursively
import sk.quabevan.aedict3.util.android.populateOptionsMenuRecursively
import sk.quabevan.aedict3.util.sod.strokeResolver
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.displayWidthSp

class EdictEntryDetailActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate from the Intent extra. The tab factory lambdas read it when their views
     * are created, so it must be set before the adapter is installed.
     */
    private lateinit var entry: EntryRef

    companion object {

        /**
         * launch writes the entry under this key and onCreate reads it back with
         * getSerializableExtra, so both sides must use the same key.
         */
        private val INTENTKEY_ENTRY = "entry"
        private val log = LoggerFactory.getLogger(EdictEntryDetailActivity::class.java)
        // minimum width of one tab column, in sp
        private val MIN_FRAGMENT_WIDTH_SP = 266

        @JvmStatic
        fun launch(a: Activity, entry: EntryRef) {
            val intent = Intent(a, EdictEntryDetailActivity::class.java)
            intent.putExtra(INTENTKEY_ENTRY, entry)
            a.startActivity(intent)
        }
    }

    /**
     * Its pager is used by createTabs and getCurrentPagerView, so setContentView must run on it
     * before either of them.
     */
    private val ui = EdictEntryDetailActivityUI()

    /**
     * Looks the current page up in the adapter's position map. It returns null when there is no
     * MyPagerAdapter yet or when that page has not been instantiated.
     */
    private fun getCurrentPagerView(): View? {
        val adapter = ui.pager.adapter
        return (adapter as? MyPagerAdapter)?.views?.get(ui.pager.currentItem)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val timing = Timing("onCreate")
        AedictApp.preActivityCreate(this)
        super.onCreate(savedInstanceState)
        // Must come before createTabs, which assigns the adapter to ui.pager and connects the
        // action bar to it.
        ui.setContentView(this)

        // If the activity is started without this extra, the cast of null to EntryRef throws, so
        // it must be started through launch.
        entry = intent.getSerializableExtra(INTENTKEY_ENTRY) as EntryRef

        log.info("Showing entry $entry")

        RecentlyViewedListView.recentlyViewed(entry)

        createTabs()

        RomajiKanaFragment.addToActivity(this)

        // The title also serves as the global search text in onCreateOptionsMenu, which reads it
        // back with !!.
        supportActionBar!!.title = entry.getTitle()
        log.debug("onCreate(): ${timing.finish()}")
    }

    private fun createTabs() {
        val screenWidthSP = displayWidthSp
        // Integer division gives the number of columns that fit. For example, 600sp / 266 = 2, and
        // a configured maximum of 3 leaves 2. Below 266sp the result is 0, so the size check in
        // addTab never passes and every tab stays separate, as with 1.
        val fragmentsPerTab = (screenWidthSP / MIN_FRAGMENT_WIDTH_SP).coerceAtMost(AedictApp.getConfig().maxEntryActivityColumns)

        log.info("Creating tabs; screenWidthSP=$screenWidthSP; fragmentsPerTab=$fragmentsPerTab")

        val resultTabs = ArrayList<MyTab>()
        // merges the new tab into the last one while the last one still has room for more columns
        fun addTab(newTab: MyTab) {
            // Example with fragmentsPerTab = 2: Dict and then Kanji become one tab "Dict, Kanji"
            // with two factories. Buddies comes next, but the size 2 is not below 2, so Buddies
            // opens a new tab. The last tab's factory list is changed in place and then rewrapped
            // under the joined name.
            val lastIntoTab = resultTabs.lastOrNull()
            if (lastIntoTab != null && lastIntoTab.factories.size < fragmentsPerTab) {
                lastIntoTab.factories.addAll(newTab.factories)
                val newLastIntoTab = MyTab(lastIntoTab.name + ", " + newTab.name, lastIntoTab.factories)
                resultTabs[resultTabs.size-1] = newLastIntoTab
            } else {
                resultTabs.add(newTab)
            }
        }

        val examplesInFirstTab = AedictApp.getConfig().isShowExamplesInFirstTab
        if (entry.jmDictEntry != null) {
            // When examples go in the first tab, this combined view replaces the plain entry view,
            // and the separate Examples tab below is skipped.
            val dictView: (Context) -> View = if (examplesInFirstTab) { { ctx -> EntryDetailWithExamplesView(ctx).apply { showEntry(this@EdictEntryDetailActivity.entry, true) } } }
                            else { { ctx -> JMDictEntryView(ctx, entry) } }
            addTab(MyTab("Dict", dictView))

            // Kanji are gathered from every kanji form of the word and deduplicated, so each
            // appears once in the Kanji tab.
            val kanjis = entry.kanjis.flatMap { it.getKanjis() }.distinct()

            if (!kanjis.isEmpty()) {
                addTab(MyTab("Kanji") { ctx -> KanjiDicListView(ctx, KanjidicQuery.resolve(kanjis, null, null, true, strokeResolver)) })
            }

            // The buddies query runs now, during tab creation, and not inside the lazy factory. It
            // only decides whether the tab exists at all.
            if (JMDictQuery.buddiesOf(entry.jmDictEntry!!, null, AedictApp.getConfig().jmDictSubclass, MatcherEnum.StartsWith) != null) {
                addTab(MyTab("Buddies") { ctx -> BuddiesView(ctx, entry.jmDictEntry!!) })
            }

            if (!examplesInFirstTab) {
                addTab(MyTab(name = "Examples", factory = { ctx -> TanakaResultView(ctx, entry) }))
            }

            if (entry.jmDictEntry!!.canShowInflectionChart()) {
                addTab(MyTab(name = "Inflections", factory = { ctx -> VerbInflectionView(ctx, entry.jmDictEntry!!) }))
            }
        } else if (entry.kanjidicEntry != null) {
            // This branch handles a single-kanji entry. Its tab order is Kanji, Radical, Parts,
            // Junctures, Words and then Examples.
            val kanjidicEntry = entry.kanjidicEntry!!

            val factory: (Context) -> View = if (examplesInFirstTab) { { ctx -> EntryDetailWithExamplesView(ctx).apply { showEntry(this@EdictEntryDetailActivity.entry, true) } } }
                         else { { ctx ->  KanjiDicListView(ctx,  entry.kanjidicEntry!!).apply { tagFormat = EntryTag.Format.Unabridged; disableEntryClick = true; copyToClipboard = true } } }
            addTab(MyTab("Kanji", factory))

            // The Radical tab appears only when a radical string exists and differs from the kanji
            // itself. Only its first character is looked up.
            if (!kanjidicEntry.radicals.isBlank() && kanjidicEntry.radicals != entry.kanjidicEntry!!.kanji.kanji()) {
                val radical = listOf(Kanji(entry.kanjidicEntry!!.radicals[0]))
                addTab(MyTab("Radical") { ctx -> KanjiDicListView(ctx, KanjidicQuery.resolve(radical, null, null)) })
            }

            // The part tree is computed eagerly so that an empty tree leaves out the Parts tab.
            val parts = kanjidicEntry.kanji.getPartTree()

            if (!parts.parts.isEmpty()) {
                addTab(MyTab("Parts") { ctx -> PartsScreenView(ctx, parts.toPrettyTreeView()) })
            }

            // This tab is always added. Whenever its list view is attached to a window, it passes
            // the notice text to showInfoOnce under the key "junctures-update-dict".
            addTab(MyTab("Junctures") { ctx ->
                KanjiDicListView(ctx, KanjidicQuery.directJunctures(JpCharacter(entry.kanjidicEntry!!.kanji.toCharacter()))).apply {
                    val txt = "Shows kanjis which are directly composed of this part - that is, those kanjis, which have this kanji as a direct part. Please make sure that your dictionaries are fully updated, otherwise you will get no results."
                    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                        override fun onViewDetachedFromWindow(v: View) {}
                        override fun onViewAttachedToWindow(v: View) {
                            DialogUtils(this@EdictEntryDetailActivity).showInfoOnce("junctures-update-dict", "Direct Junctures", txt)
                        }
                    })
                }
            })

            addTab(MyTab("Words") { ctx -> KanjiInWordsView(ctx, entry.kanjidicEntry!!) })

            if (!examplesInFirstTab) {
                addTab(MyTab(name = "Examples", factory = { ctx -> TanakaResultView(ctx, entry) }))
            }
        } else {
            // Reached when the entry has neither a JMDict nor a kanjidic entry. The !! below
            // requires examplesEntry to be non-null here.
            val ex = entry.examplesEntry

            // With analysis in the first tab, the Sentence tab shows the combined view and the
            // separate Analysis tab below is left out. Otherwise both tabs appear.
            if (!AedictApp.getConfig().isShowAnalysisInFirstTab) {
                addTab(MyTab("Sentence") { ctx -> ExampleEntryView(ctx, entry) })
            } else {
                addTab(MyTab("Sentence") { ctx -> EntryDetailWithExamplesView(ctx).apply { showEntry(this@EdictEntryDetailActivity.entry, true) } })
            }

            val kanjis = entry.examplesEntry!!.kanji.getKanjis().distinct()
            if (!kanjis.isEmpty()) {
                addTab(MyTab(name = "Kanji") { ctx -> KanjiDicListView(ctx, KanjidicQuery.resolve(kanjis, null, null)) })
            }

            if (!AedictApp.getConfig().isShowAnalysisInFirstTab) {
                addTab(MyTab(name = "Analysis") { ctx -> SentenceAnalyzerView(ctx, null, entry.examplesEntry) })
            }
        }

        // Installed only after all merging is done, so the pager and the action bar tabs see the
        // final tab list.
        ui.pager.adapter = MyPagerAdapter(resultTabs)
        supportActionBar!!.connectToViewPager(ui.pager)
    }

    /**
     * Holds one page: a title and one factory per column. The init block rejects an empty list
     * with IllegalArgumentException, and newView checks again because the list is mutable.
     */
    open class MyTab (val name: String, val factories: MutableList<(Context) -> View>) {
        init {
            require(factories.isNotEmpty()) { "Parameter factories: invalid value $factories: empty" }
        }
        constructor(name: String, factory: (Context) -> View) : this (name, mutableListOf(factory))
        fun newView(ctx: Context): View {
            check(factories.isNotEmpty()) { "Invalid state: empty factories" }
            // A single column is returned bare. Two or more are placed in a horizontal row where
            // each column has weight 1, so the width is shared equally (two columns get half
            // each).
            if (factories.size == 1) {
                return factories[0](ctx)
            }

            return _LinearLayout(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
                orientation = LinearLayout.HORIZONTAL

                for (f in factories) {
                    val v = f(ctx)
                    addView(v)
                    // The params are set after addView and replace whatever params the child view
                    // had.
                    v.layoutParams = LinearLayout.LayoutParams(matchParent, matchParent, 1f)
                    v.backgroundDrawable = attrDrawable(R.attr.bg_rounded_full)
                }
            }
        }
    }

    class MyPagerAdapter(val tabs: List<MyTab>) : PagerAdapter() {

        /**
         * Maps page position to the view made by instantiateItem. destroyItem removes the entry,
         * so the map holds only pages the pager currently keeps alive.
         */
        val views: MutableMap<Int, View> = LinkedHashMap()

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val tab = tabs[position]
            val v = tab.newView(container.context)
            container.addView(v, 0)
            views[position] = v
            // The view itself is the page key, which is why isViewFromObject compares by identity.
            return v
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            views.remove(position)
            container.removeView(`object` as View)
        }
        override fun getCount() = tabs.size
        override fun getPageTitle(position: Int): String = tabs[position].name
        override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    }

    /**
     * Menu order is entry actions, global search, add-to-notepad, then items the current page's
     * view hierarchy adds.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.edict_entry, menu)

        GlobalSearchButton.configure(this, menu, { supportActionBar!!.title!!.toString() })
        menuInflater.inflate(R.menu.add_to_notepad, menu)

        getCurrentPagerView()?.populateOptionsMenuRecursively(menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Choice index is the column count minus 1, so a stored 1..4 maps to items 0..3 and a pick
        // p1 is saved as p1 + 1. The activity is then finished and relaunched with the same entry,
        // so createTabs merges tabs again with the new limit.
        if (item.itemId == R.id.action_set_max_columns) {
            val dialog = AlertDialog.Builder(this).apply {
                setTitle("Max Columns on one screen")
                        .setSingleChoiceItems(arrayOf("1", "2", "3", "4"),
                                              AedictApp.getConfig().maxEntryActivityColumns - 1) { _, p1 ->
                            AedictApp.getConfig().maxEntryActivityColumns = p1 + 1
                            // recreate to set the column numbers
                            finish()
                            EdictEntryDetailActivity.launch(this@EdictEntryDetailActivity, entry)
                        }
            }

            // The builder is handed to DialogUtils together with this activity. The item counts as
            // handled either way.
            DialogUtils.killOnActivityDestroy(this, dialog)
            return true
        }
        if (item.itemId == R.id.action_add_to_notepad) {
            NotepadActivity.add(this, listOf(entry))
            return true
        }

        // Items not handled here are passed to the visible page's view hierarchy, and only then to
        // the default handling.
        if (getCurrentPagerView()?.optionsItemSelectedRecursively(item) == true) {
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}

/*
 * Shows a list of kanjidic entries, fed by a loader chosen at construction: either a term query
 * that must yield kanjidic entries only, or one fixed entry. Attaching to a window reads the theme
 * setting and restarts that loader, and each row is a KanjidicListItemView drawn with the theme
 * and the tag format. The two public flags, copyToClipboard and disableEntryClick, decide which
 * menu items are inflated and whether row clicks reach the base class. Menu actions work on
 * whatever items are loaded at that moment.
 */
package sk.quabevan.aedict3.dict

import android.content.Context
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Checkable
import java.util.concurrent.atomic.AtomicBoolean
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.Kanjidic2Entry
import sk.quabevan.aedict.search.ITermQuery
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.dict.external.showEntry
import sk.quabevan.aedict3.listitems.KanjidicListItemView
import sk.quabevan.aedict3.search.ResultActivity
import sk.quabevan.aedict3.util.EntryTag
import sk.quabevan.aedict3.util.android.HasMenu
import sk.quabevan.aedict3.util.android.Snack

/**
 * List of kanjidic entries to be shown.
 */
class KanjiDicListView(ctx: Context, private val loader: LoaderEx.LoaderImpl<EntryRef, EntryInfo>) : AbstractEntryRefListView(ctx), HasMenu {
    /**
     * Read only in onAttachedToWindow, so it is false until the view is first attached.
     */
    private var lightTheme = false
    /**
     * Must be set before the options menu is built; when true, the copy-to-clipboard menu is
     * inflated.
     */
    var copyToClipboard = false
    /**
     * When true, row clicks are swallowed and the show-in-external menu is inflated instead.
     */
    var disableEntryClick = false
    /** Format to be used for entry tags. */
    var tagFormat: EntryTag.Format = AedictApp.getConfig().tagFormat

    constructor(ctx: Context, query: ITermQuery) : this(ctx, MyLoader(query))

    constructor(ctx: Context, entry: Kanjidic2Entry) : this(ctx, ProvideEntry(entry))

    init {
        // Multi-select is set up once, with an action mode built around this view.
        enableMultiSelect(RefsActionModes.EntryRefBuilder(this).m().create())
    }

    override fun newLoader(): LoaderEx.LoaderImpl<EntryRef, EntryInfo> {
        return loader
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lightTheme = AedictApp.getConfig().isLightTheme
        // newLoader hands back the same loader instance every time, so each attach reruns the same
        // query or entry.
        restartLoader()
    }

    override fun createListItemView(position: Int): Checkable {
        return KanjidicListItemView(activity).apply {
            listView = this@KanjiDicListView
        }
    }

    override fun show(ref: EntryRef, tag: EntryInfo?, listItemView: View, position: Int) {
        (listItemView as KanjidicListItemView).show(ref, lightTheme, tag, tagFormat)
    }

    override fun handleLoaderError(error: Throwable) {
        handleDictionaryCrash(error)
    }

    override fun onEntryRefClick(item: EntryRef, itemIndex: Int, tag: EntryInfo?) {
        if (!disableEntryClick) super.onEntryRefClick(item, itemIndex, tag)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Fails with a NullPointerException if no inflater is passed.
        inflater!!
        if (copyToClipboard) inflater.inflate(R.menu.copy_to_clipboard, menu)
        if (disableEntryClick) inflater.inflate(R.menu.show_in_external, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_external -> {
                (data?.items ?: listOf()).let {
                    if (it.isEmpty()) {
                        // Reached when nothing is loaded yet (data is null) or the load returned
                        // no items.
                        Snack.snack("There are no entries, nothing to copy").short()
                    } else {
                        // Only the first loaded entry is sent to the external dictionaries, even
                        // when many are listed.
                        val first = it[0]
                        AedictApp.getConfig().externalDictionaryList.showEntry(activity, first)
                    }
                }
                return true
            }
            R.id.action_copy_to_clipboard -> {
                (data?.items ?: listOf()).let {
                    copyToClipboard(activity, it)
                }
                return true
            }
            else -> false
        }
    }

    class MyLoader(private val query: ITermQuery) : LoaderEx.LoaderImpl<EntryRef, EntryInfo> {
        init {
            // Rejects a query that might yield other entry kinds, so misuse fails at construction
            // rather than when rows are drawn.
            if (!query.producesKanjidicEntriesOnly()) throw IllegalArgumentException("Parameter query: invalid value $query: must produce kanjidic entries only")
        }

        override fun loadItemsInBackground(canceled: AtomicBoolean): LoaderEx.LoadableItems<EntryRef, EntryInfo> {
            // The cancel flag is passed into the search so a background load can stop early.
            return ResultActivity.toLoadableItems(query.search(canceled))
        }

        override fun toString(): String {
            return javaClass.toString() + ":" + query
        }
    }

    class ProvideEntry(private val entry: Kanjidic2Entry) : LoaderEx.LoaderImpl<EntryRef, EntryInfo> {
        /**
         * Always yields a one-item list; the cancel flag is not checked.
         */
        override fun loadItemsInBackground(canceled: AtomicBoolean): LoaderEx.LoadableItems<EntryRef, EntryInfo> = LoaderEx.LoadableItems(listOf(EntryRef.of(entry)))
        override fun toString(): String {
            return javaClass.simpleName + ":" + entry
        }
    }
}

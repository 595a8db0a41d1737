/*
 * Displays a checkable list of dictionary entry references, each with an optional tag, and binds
 * every row to a dictionary list item. Each row is created as either the larger-kanji item or the
 * universal item, chosen by the largeKanji flag. show then fills the row with the highlight terms
 * and with display settings read from the app config. A romaji change or an entry metadata change
 * redraws all rows. The highlight, one-line sense and large-kanji settings survive through a
 * Bundle that nests the parent's saved state.
 */
package sk.quabevan.aedict3.dict

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Checkable
import android.widget.ListView

import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.EdictEntryDetailActivity
import sk.quabevan.aedict3.listitems.AbstractDictListItem
import sk.quabevan.aedict3.listitems.EntryMetaChangedListener
import sk.quabevan.aedict3.listitems.LargerKanjiDictListItem
import sk.quabevan.aedict3.listitems.UniversalDictListItem
import sk.quabevan.aedict3.util.RomajiKanaFragment
import sk.quabevan.aedict3.util.android.list.CheckableListView
import sk.quabevan.aedict3.util.android.list.ICheckableList

abstract class AbstractEntryRef1ListView<T>(ctx: Context, listViewFactory: (Context) -> ListView = { ListView(it) }) : CheckableListView<EntryRef, T>(ctx, listViewFactory),
        ICheckableList<EntryRef, T>, RomajiKanaFragment.RomajiListener, EntryMetaChangedListener {
    // Terms passed to each row for highlighting; null means none. It is kept as a HashSet so it
    // can go into the saved-state Bundle as a Serializable.
    private var highlight: HashSet<String>? = null
    var largeKanji = false
    protected var senseShowMaxOneLine = false

    // Read from the config on every access, so it always follows the current romanization setting.
    protected val r: IRomanization
        get() = AedictApp.getConfig().displayRomanization

    override fun updateRomajiStatus() {
        notifyDataSetChanged()
    }

    // largeKanji is only consulted here, when a row view is created, not when an existing row is
    // bound again.
    override fun createListItemView(position: Int): Checkable {
        return if (largeKanji) LargerKanjiDictListItem(context, this) else UniversalDictListItem(context, this)
    }

    protected open val isShowAccent: Boolean
        get() = AedictApp.getConfig().isShowPitchAccentInLists

    override fun show(ref: EntryRef, tag: T?, listItemView: View, position: Int) {
        // Example readings are shown when the setting is on or the entry has no examples entry.
        // With the setting off and an examples entry present, this is false.
        val example = AedictApp.getConfig().isShowExampleSentenceReading || ref.examplesEntry == null
        (listItemView as AbstractDictListItem).apply {
            showNotepadButton = isSidePaneShowInNotepad
            showAccent = this@AbstractEntryRef1ListView.isShowAccent
            // The tag is passed on only if it is an EntryInfo; any other T arrives as null.
            show(ref, highlight, senseShowMaxOneLine, true, example, tag as? EntryInfo)
        }
    }

    protected fun setHighlight(highlight: Set<String>?) {
        // Copies the set, so later changes to the caller's set do not reach the rows.
        this.highlight = if (highlight == null) null else HashSet(highlight)
    }

    // A non-null state is expected to be the Bundle built by onSaveInstanceState. The parent's own
    // state is taken from its "super" key before being handed back.
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state != null) {
            val b = state as Bundle
            highlight = b.getSerializable("highlight") as HashSet<String>?
            senseShowMaxOneLine = b.getBoolean("senseShowMaxOneLine", false)
            largeKanji = b.getBoolean("largeKanji", false)
            super.onRestoreInstanceState(b.getParcelable("super"))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun onSaveInstanceState(): Bundle {
        return Bundle().apply {
            putParcelable("super", super@AbstractEntryRef1ListView.onSaveInstanceState())
            putSerializable("highlight", highlight)
            putBoolean("senseShowMaxOneLine", senseShowMaxOneLine)
            putBoolean("largeKanji", largeKanji)
        }
    }

    override fun onEntryMetaChanged() {
        notifyDataSetChanged()
    }

    override fun isEnabled(e: EntryRef): Boolean {
        // Entries that JMDictEntry.isMocked reports as mocked cannot be clicked or checked.
        return !JMDictEntry.isMocked(e)
    }

    override fun onEntryRefClick(item: EntryRef, itemIndex: Int, tag: T?) {
        EdictEntryDetailActivity.launch(activity, item)
    }

    protected open val isSidePaneShowInNotepad: Boolean
        get() = true
}

/*
 * Shows one notepad category as a multi-select list of dictionary entries, loading the category's
 * content in the background each time the view is attached. The loader splits each stored pair
 * into an EntryRef row and a String tag keyed by row index, and delete later reads those tags back
 * by position to remove words from the category. The selection action mode offers moving entries
 * to another category and deleting them.
 */
package sk.quabevan.aedict3

import android.content.Context

import java.util.concurrent.atomic.AtomicBoolean

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.NotepadCategoryDB
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict3.dict.AbstractEntryRef1ListView
import sk.quabevan.aedict3.dict.RefsActionModes
import sk.quabevan.aedict3.util.android.list.ActionModes

internal class NotepadListView(ctx: Context, internal val cat: NotepadCategoryDB) : AbstractEntryRef1ListView<String>(ctx), ActionModes.OnDelete {

    init {
        // Marking the builder as in-notepad before create() lets the resulting action mode take
        // notepad-specific actions, here a move-to-category callback plus deletion routed to this
        // view's delete.
        val builder = RefsActionModes.EntryRefBuilder<String>(this)
        builder.inNotepad = true
        // resulting action mode is able to delete these EntryRefs
        val actionMode = builder.m().callback(
                MoveToCategory(this)
        ).deleteSelected(this).create()
        enableMultiSelect(actionMode)
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Reloading on every attach means the list reflects category changes made while the view
        // was detached.
        reload()
    }

    fun reload() {
        restartLoader()
    }

    override fun newLoader(): LoaderEx.LoaderImpl<EntryRef, String> {
        return object : LoaderEx.LoaderImpl<EntryRef, String> {
            override fun loadItemsInBackground(canceled: AtomicBoolean): LoaderEx.LoadableItems<EntryRef, String> {
                // Content is sorted by the configured notepad order, and the row index of each
                // pair is used as its tag key; for example [(refA,"x"),(refB,"y")] gives rows
                // [refA, refB] and tags {0:"x", 1:"y"}.
                val content = cat.getContent(AedictApp.getConfig().notepadSort)
                val items = content.map { it.first }.toMutableList()
                val items2 = content.map { it.second }.mapIndexed { index, s -> index to s }.toMap(hashMapOf())
                return LoaderEx.LoadableItems(items, items2)
            }

            override fun toString(): String {
                return "NotepadListView.loader: #" + cat.id
            }
        }
    }

    override fun delete(positions: List<Int>) {
        // Each selected position is looked up in the tags built by the loader, so positions [1] in
        // the example above yield ["y"]; both null assertions throw if data has not loaded or a
        // position has no tag.
        val words: List<String> = positions.map { data!!.getTag(it)!! as String }
        // Converting to a set drops duplicate words before they are removed from the category.
        cat.remove(words.toSet())
        (activity as NotepadActivity).onModelChanged(cat.id)
    }

    override val isSidePaneShowInNotepad: Boolean
        get() = false
}

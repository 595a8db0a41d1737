package sk.quabevan.aedict3.search

import android.content.Context
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.util.LoaderEx

class ResultListView(ctx: Context) : SearchResultView(ctx) {

    override fun onEntryRefClick(item: EntryRef, itemIndex: Int, tag: EntryInfo ?) {
        val activity = activity as ResultActivity

        // A missing tag is looked up by index, so the activity always receives an entry info.
        if (!activity.onEntryRefClick(item, tag ?: getEntryInfo(itemIndex))) {
            // the activity did not handle the click, fall back to the default handling
            super.onEntryRefClick(item, itemIndex, tag)
        }
    }

    override fun update(data: LoaderEx.LoadableItems<EntryRef, EntryInfo> ?) {
        super.update(data)
        if (data == null) return

        val activity = activity as ResultActivity

        // When the activity consumes the results, the single-result shortcut is skipped.
        if (activity.onResults(entryInfoList)) return

        // If we have only one result, immediately show its detail
        if (data.items.size == 1 &&
                isEnabled(data.items[0]) &&
                activity.showEntryDetailOnSingleResult) {
            // Opens the detail as if the user clicked, then closes this activity so Back skips a
            // one-item list.
            onEntryRefClick(data.items[0], 0, data.getTag(0)) // simulate entry click
            this.activity.finish()
        }
    }

}

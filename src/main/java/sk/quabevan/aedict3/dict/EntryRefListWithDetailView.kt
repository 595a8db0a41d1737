package sk.quabevan.aedict3.dict

import android.content.Context

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.matchParent

import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedictkanjidrawpractice.util.android.displayWidthDp

class EntryRefListWithDetailView(ctx: Context, showDetails: Boolean, list: () -> AbstractEntryRefListView) : _LinearLayout(ctx) {
    val listView = list()

    // this view is never updated - once created, it will stay the same for as long as this view lives.
    private var detailView: EntryDetailWithExamplesView? = null

    init {
        addView(listView)
        listView.lparams(matchParent, matchParent) { weight = 15f }
        // Returning false lets the list run its default click action, which is opening the detail.
        // Returning true consumes the click and shows the entry in the side preview instead.
        // Clicking the entry already previewed falls through to the default action.
        listView.itemClickInterceptor = f@ { entry ->
            // Invoke our "preview" view instead of opening the entry detail!
            if (!AedictApp.getConfig().isShowEntryPreview || detailView == null || entry == detailView!!.entry) {
                return@f false
            } else {
                detailView!!.showEntry(entry, false)
                return@f true
            }
        }
        // The side preview is added only on screens at least 720dp wide. It takes 10/25 of the
        // width, next to the list's 15/25.
        if (showDetails && displayWidthDp >= 720) {
            detailView = entryDetailView {}
            detailView!!.lparams(matchParent, matchParent) { weight = 10f }
        }
    }

}

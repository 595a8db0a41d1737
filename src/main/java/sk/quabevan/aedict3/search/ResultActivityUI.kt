package sk.quabevan.aedict3.search

import android.app.Activity
import android.text.TextUtils
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.support.v4._DrawerLayout
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedict3.dict.EntryRefListWithDetailView
import sk.quabevan.aedict3.dict.entryRefListWithDetailView
import sk.quabevan.aedict3.navigationDrawer
import sk.quabevan.aedict3.util.android.JpLocaleTextView

/**
 * Layout of the search result activity: a navigation drawer holding the searched term and the result list with
 * entry detail.
 */
class ResultActivityUI : AnkoComponent<Activity> {
    /**
     * Assigned in createView, so reading either field before the view is created throws an
     * uninitialized-property error.
     */
    lateinit var searchResult: EntryRefListWithDetailView
    lateinit var searchingFor: JpLocaleTextView

    /**
     * The drawer is the root view; the term sits above the list, which fills the remaining height.
     */
    override fun createView(ui: AnkoContext<Activity>): _DrawerLayout = with(ui) {
        navigationDrawer {
            verticalLayout {
                // Shows the searched term
                searchingFor = ankoView({ JpLocaleTextView(it) }, theme = 0) {
                    // Long search terms are capped at three lines and end with an ellipsis instead
                    // of pushing the result list down.
                    maxLines = 3
                    ellipsize = TextUtils.TruncateAt.END
                }.lparams(width = matchParent, height = wrapContent)

                // Result list with entry detail
                searchResult = entryRefListWithDetailView({ ResultListView(context) }) {
                }.lparams(width = matchParent, height = matchParent)
            }.lparams(width = matchParent, height = matchParent)
        }
    }
}

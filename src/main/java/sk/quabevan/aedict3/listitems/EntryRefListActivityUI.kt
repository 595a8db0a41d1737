/*
 * Builds a navigation drawer layout whose content is one full-size ConstantEntryRefListView, kept
 * in listView for the activity to fill.
 */
package sk.quabevan.aedict3.listitems

import android.app.Activity
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.matchParent
import sk.quabevan.aedict3.navigationDrawer

class EntryRefListActivityUI : AnkoComponent<Activity> {
    lateinit var listView: ConstantEntryRefListView

    override fun createView(ui: AnkoContext<Activity>) = ui.navigationDrawer {
        listView = constantEntryRefList {
        }.lparams(width = matchParent, height = matchParent)
    }
}

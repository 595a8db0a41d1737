/*
 * Anko builder that adds a ConstantEntryRefListView and runs init on it.
 */
package sk.quabevan.aedict3.listitems

import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.constantEntryRefList(init: ConstantEntryRefListView.() -> Unit): ConstantEntryRefListView{
    return ankoView({ ctx -> ConstantEntryRefListView(ctx) }, 0) {
        init()
    }
}

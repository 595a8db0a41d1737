/*
 * Anko builder that adds an EntrySidePaneView and runs init on it.
 */
package sk.quabevan.aedict3.listitems

import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.entrySidePane(init: EntrySidePaneView.() -> Unit): EntrySidePaneView{
    return ankoView({ ctx -> EntrySidePaneView(ctx) }, 0) {
        init()
    }
}

package sk.quabevan.aedict3.listitems

import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

/**
 * Passing theme 0 means the view is built without a themed wrapper context.
 */
inline fun ViewManager.kanjidicListItem(init: KanjidicListItemView.() -> Unit) = ankoView({ KanjidicListItemView(it) }, theme = 0, init = init)

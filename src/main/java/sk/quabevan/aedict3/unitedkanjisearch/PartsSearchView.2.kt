package sk.quabevan.aedict3.unitedkanjisearch

import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

/**
 * Builds a PartsRecycler inside an Anko layout DSL, applying theme and then running init on the
 * new view.
 */
private fun ViewManager.partsRecycler(theme: Int = 0, init: PartsRecycler.() -> Unit): PartsRecycler = ankoView(::PartsRecycler, theme, init)

/*
 * Anko DSL builder that creates a KanjiDrawView with the parent's context, runs init on it, then
 * adds it to the parent.
 */
@file:JvmName("KanjiDrawViewKt")

package sk.quabevan.aedictkanjidrawpractice.util.android

import android.view.ViewManager
import org.jetbrains.anko.internals.AnkoInternals

inline fun ViewManager.kanjiDrawView(init: KanjiDrawView.() -> Unit): KanjiDrawView {
    val view = KanjiDrawView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

/*
 * Anko DSL builder that creates a StrokePainterView with the parent's context, runs init on it,
 * then adds it to the parent.
 */
@file:JvmName("StrokePainterViewKt")

package sk.quabevan.aedictkanjidrawpractice.util.android

import android.view.ViewManager
import org.jetbrains.anko.internals.AnkoInternals

inline fun ViewManager.strokePainterView(init: StrokePainterView.() -> Unit): StrokePainterView {
    val view = StrokePainterView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

/*
 * Anko-style builder that creates a GuessReadingsView in the parent's context, wrapped with theme
 * if needed, runs init on it and then adds it to the parent.
 */
@file:JvmName("GuessReadingsViewKt")

package sk.quabevan.aedict3.jlptquiz

import android.view.ViewManager
import org.jetbrains.anko.internals.AnkoInternals

fun ViewManager.guessReadingsView(theme: Int = 0, init: GuessReadingsView.() -> Unit) : GuessReadingsView {
    val view = GuessReadingsView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), theme))
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

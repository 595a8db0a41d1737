/*
 * Builds an AntonymsView in the parent's theme-wrapped context. It runs init on the view before
 * adding it to the parent, then returns it.
 */
@file:JvmName("AntonymsViewKt")

package sk.quabevan.aedict3.dict

import android.view.ViewManager

import org.jetbrains.anko.internals.AnkoInternals

inline fun ViewManager.antonymsView(theme : Int = 0, init : AntonymsView.() -> Unit) : AntonymsView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), theme)
    val view = AntonymsView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

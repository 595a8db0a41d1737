/*
 * Anko DSL builder: creates a PackedRadioGroupView in the parent's context, wrapped with the theme
 * if one is given, runs init on it, then adds it to the parent.
 */
package sk.quabevan.aedict3.util.android

import android.view.ViewManager
import org.jetbrains.anko.internals.AnkoInternals

inline fun ViewManager.packedRadioGroup(theme: Int = 0, init: PackedRadioGroupView.() -> Unit): PackedRadioGroupView
{
    val view = PackedRadioGroupView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), theme))
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

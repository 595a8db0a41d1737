/*
 * Anko DSL builders for CheckableLinearLayout with a fixed vertical or horizontal orientation,
 * added to the parent with the given theme.
 */
@file:JvmName("CheckableLinearLayoutKt")

package sk.quabevan.aedict3.util.android

import android.view.ViewManager
import android.widget.LinearLayout
import org.jetbrains.anko.custom.ankoView

@Suppress("NOTHING_TO_INLINE")
inline fun ViewManager.checkableVerticalLayout(theme: Int = 0, init: CheckableLinearLayout.() -> Unit) = ankoView({
    // Orientation is set in the factory, before init runs, so children added in init are laid out
    // along it.
    CheckableLinearLayout(it).apply { orientation = LinearLayout.VERTICAL }
}, theme) { init() }

@Suppress("NOTHING_TO_INLINE")
inline fun ViewManager.checkableHorizontalLayout(theme: Int = 0, init: CheckableLinearLayout.() -> Unit) = ankoView({
    CheckableLinearLayout(it).apply { orientation = LinearLayout.HORIZONTAL }
}, theme) { init() }

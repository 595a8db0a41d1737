/*
 * Adds Anko builders that create a CheckedLinearLayout with its orientation preset and then run
 * the caller's init block on it, so the layout can be declared inside any Anko view manager.
 */
package sk.quabevan.aedict3.util.android

import android.support.annotation.StyleRes
import android.view.ViewManager
import android.widget.LinearLayout
import org.jetbrains.anko.custom.ankoView

/**
 * Custom creator for CheckedLinearLayout for Anko
 */
inline fun ViewManager.checkableVerticalLayout(@StyleRes theme: Int = 0, init: CheckedLinearLayout.() -> Unit) = ankoView({ CheckedLinearLayout(it).apply { orientation = LinearLayout.VERTICAL } }, theme) { init() }
/**
 * Same as the vertical builder but HORIZONTAL; orientation is set in the factory before init runs,
 * so init can still change it.
 */
inline fun ViewManager.checkableHorizontalLayout(@StyleRes theme: Int = 0, init: CheckedLinearLayout.() -> Unit) = ankoView({ CheckedLinearLayout(it).apply { orientation = LinearLayout.HORIZONTAL } }, theme) { init() }

/**
 * The checkable layout of [checkableVerticalLayout] and [checkableHorizontalLayout].
 */
typealias CheckedLinearLayout = CheckableLinearLayout

@file:JvmName("JpTextViewKt")

package sk.quabevan.aedict3.util.android

import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

/**
 * Anko builder that adds a JpTextView to this ViewManager, passing theme 0, and runs init on it.
 */
inline fun ViewManager.jpTextView(init: JpTextView.() -> Unit) = ankoView({ _context -> JpTextView(_context) }, 0, init)

/*
 * Anko builder that adds a MyFuriganaView2 to a parent, plus the default furigana size in sp that
 * both views use.
 */
package sk.quabevan.aedict3.util.android

import android.view.ViewManager

import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.furiganaView(init: (MyFuriganaView2.() -> Unit)): MyFuriganaView2 {
    return ankoView({ MyFuriganaView2(it) }, theme = 0) { init() }
}

internal const val FURIGANAVIEW_TEXTSIZE_SP = 22

/*
 * Anko builder for ImageCheckBox that takes its icon from a theme attribute.
 */
package sk.quabevan.aedict3.util.android

import android.view.ViewManager

import org.jetbrains.anko.custom.ankoView

import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable

fun ViewManager.imageCheckBox(attrIcon: Int, block: ImageCheckBox.() -> Unit): ImageCheckBox {
    return ankoView({ ImageCheckBox(it) }, theme = 0) {
        // Set before block runs, so block can still replace the icon.
        drawable = attrDrawable(attrIcon)
        block()
    }
}

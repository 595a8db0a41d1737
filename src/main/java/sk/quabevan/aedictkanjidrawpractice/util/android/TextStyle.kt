/*
 * Maps Bold and Italic to Typeface style flags that are summed when combined.
 */
package sk.quabevan.aedictkanjidrawpractice.util.android

import android.graphics.Typeface

enum class TextStyle(val style: Int) {
    Bold(Typeface.BOLD),
    Italic(Typeface.ITALIC),
    ;
}

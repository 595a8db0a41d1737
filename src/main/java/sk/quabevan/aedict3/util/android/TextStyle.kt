package sk.quabevan.aedict3.util.android

import android.graphics.Typeface

/**
 * Wraps the Typeface style constants so callers pass a named value, not a raw int.
 */
enum class TextStyle(val style: Int) {
    /** Bold text style. See [android.graphics.Typeface.BOLD]  */
    Bold(Typeface.BOLD),

    /** Italic text style. See [android.graphics.Typeface.ITALIC]  */
    Italic(Typeface.ITALIC)
}

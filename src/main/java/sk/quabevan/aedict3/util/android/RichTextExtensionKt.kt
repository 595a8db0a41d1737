/*
 * Editable helpers that turn a span's start and end into a closed index range or test for zero
 * length.
 */
@file:JvmName("RichTextExtensionKt")

package sk.quabevan.aedict3.util.android

import android.text.Editable

fun Editable.getSpanRange(span: Any): IntRange? {
    val start = getSpanStart(span)
    if (start < 0) {
        return null
    }
    val end = getSpanEnd(span)
    require(start <= end) { "Parameter start: invalid value $start: must be less or equal to $end" }
    // End is exclusive, so start 2 and end 5 give 2..4; an empty span gives an empty range.
    return start..(end - 1)
}

fun Editable.isSpanEmpty(span: Any): Boolean {
    return getSpanEnd(span) == getSpanStart(span)
}

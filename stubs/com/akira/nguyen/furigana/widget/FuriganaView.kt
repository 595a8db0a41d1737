package com.akira.nguyen.furigana.widget

import android.content.Context
import android.graphics.Typeface
import android.text.TextPaint
import android.util.TypedValue

/**
 * Stand-in for the furigana widget of com.akira.nguyen: text with ruby given as "{漢字;かんじ}"
 * parts, styled like a TextView. The drawing is the ee.yutani FuriganaView stand-in's.
 */
open class FuriganaView(context: Context) : ee.yutani.furiganaview.FuriganaView(context) {
    private val paint = TextPaint()

    var typeface: Typeface?
        get() = paint.typeface
        set(value) {
            paint.typeface = value
        }

    fun setTextColor(color: Int) {
        paint.color = color
    }

    /** In sp, as TextView's. */
    fun setTextSize(size: Float) {
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, resources.displayMetrics)
    }

    fun setPaintFlags(flags: Int) {
        paint.flags = flags
    }

    /** Shows the text with the style set so far. */
    fun setJText(text: String) = text_set(paint, text, -1, -1)
}

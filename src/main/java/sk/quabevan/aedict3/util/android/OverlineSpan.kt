/*
 * Reports the width of its text, rounded up, and the paint's own font metrics. It then draws the
 * text at the baseline with a filled bar above it in the paint's colour.
 */
package sk.quabevan.aedict3.util.android

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

/**
 * Draws its text with a line over it, at the top of the glyphs: a mark for high pitch.
 */
class OverlineSpan : ReplacementSpan() {
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        if (fm != null) paint.getFontMetricsInt(fm)
        return Math.ceil(paint.measureText(text, start, end).toDouble()).toInt()
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        canvas.drawText(text, start, end, x, y.toFloat(), paint)
        // The line is a twelfth of the text size thick, and at least one pixel.
        val lineTop = y + paint.ascent()
        // The ascent is negative, so the bar starts that far above the baseline; e.g. text size 24
        // gives a 2-pixel bar, and size 6 gives 1.
        canvas.drawRect(x, lineTop, x + paint.measureText(text, start, end), lineTop + maxOf(1f, paint.textSize / 12), paint)
    }
}

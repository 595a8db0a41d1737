package ee.yutani.furiganaview

import android.content.Context
import android.graphics.Canvas
import android.text.TextPaint
import android.view.View

/**
 * Stand-in for the FuriganaView library (ee.yutani): draws text given as "{漢字;かんじ}" parts and
 * plain characters, with each part's ruby (furigana) in half-size letters above it, wrapping lines
 * at the view's width.
 */
open class FuriganaView(context: Context) : View(context) {
    private class Part(val text: String, val ruby: String?, val marked: Boolean) {
        var x = 0f
        var line = 0
    }

    private var paint = TextPaint()
    private var rubyPaint = TextPaint()
    private var parts = emptyList<Part>()
    private var lines = 0

    /**
     * Shows [text] drawn with [paint]; base-text characters from [markS] (inclusive) to [markE]
     * (exclusive) are underlined, none if -1.
     */
    fun text_set(paint: TextPaint, text: String, markS: Int, markE: Int) {
        this.paint = TextPaint(paint)
        rubyPaint = TextPaint(paint).apply { textSize = paint.textSize / 2 }
        val list = ArrayList<Part>()
        var i = 0
        var pos = 0
        while (i < text.length) {
            val semi = if (text[i] == '{') text.indexOf(';', i) else -1
            val end = if (semi > 0) text.indexOf('}', semi) else -1
            if (end > 0) {
                list.add(Part(text.substring(i + 1, semi), text.substring(semi + 1, end), pos in markS until markE))
                pos += semi - i - 1
                i = end + 1
            } else {
                list.add(Part(text[i].toString(), null, pos in markS until markE))
                pos++
                i++
            }
        }
        parts = list
        requestLayout()
        invalidate()
    }

    private fun Part.width() = maxOf(paint.measureText(text), ruby?.let { rubyPaint.measureText(it) } ?: 0f)

    private val lineHeight get() = paint.fontSpacing + rubyPaint.fontSpacing

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val max = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Float.MAX_VALUE
        else (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).toFloat()
        var x = 0f
        var widest = 0f
        lines = if (parts.isEmpty()) 0 else 1
        for (p in parts) {
            val w = p.width()
            if (x > 0 && x + w > max) {
                lines++
                x = 0f
            }
            p.x = x
            p.line = lines - 1
            x += w
            widest = maxOf(widest, x)
        }
        setMeasuredDimension(resolveSize(widest.toInt() + 1 + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize((lines * lineHeight).toInt() + 1 + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        for (p in parts) {
            val w = p.width()
            val left = paddingLeft + p.x
            val top = paddingTop + p.line * lineHeight
            p.ruby?.let { canvas.drawText(it, left + (w - rubyPaint.measureText(it)) / 2, top - rubyPaint.ascent(), rubyPaint) }
            paint.isUnderlineText = p.marked
            canvas.drawText(p.text, left + (w - paint.measureText(p.text)) / 2, top + rubyPaint.fontSpacing - paint.ascent(), paint)
        }
    }
}

/*
 * Draws furigana text by building a new TextPaint each time textSize or text is assigned. The
 * paint gets the Japanese font, the theme's primary text color, anti-aliasing and the sp size
 * converted through the activity. The paint and the text then go to text_set.
 */
package sk.quabevan.aedict3.util.android

import android.content.Context
import android.text.TextPaint

import ee.yutani.furiganaview.FuriganaView

import sk.quabevan.aedict3.R
import sk.quabevan.aedictkanjidrawpractice.util.android.activity
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor
import org.jetbrains.anko.sp

/**
 * Shows [text] with furigana, using the Japanese font.
 */
@Deprecated("https://tracker.example/issues/704")
class MyFuriganaView1(ctx: Context) : FuriganaView(ctx) {
    /**
     * Each setter redraws at once, so assigning both size and text renders twice.
     */
    var textSize: Int = FURIGANAVIEW_TEXTSIZE_SP
        set(value) {
            field = value
            update()
        }
    var text: String = ""
        set(value) {
            field = value
            update()
        }

    private fun update() {
        val p = TextPaint()
        p.typeface = JpTextView.getJapaneseFont(this)
        p.color = attrColor(R.attr.text_color_primary)
        p.textSize = activity.sp(textSize).toFloat()
        p.flags = TextPaint.ANTI_ALIAS_FLAG
        text_set(p, this.text, -1, -1)
    }
}

/*
 * Shows furigana by pushing style and text onto the library view each time textSize or text is
 * assigned. It sets the Japanese font, the theme's primary text color, the size and the anti-alias
 * flag, then the text through setJText.
 */
package sk.quabevan.aedict3.util.android

import android.content.Context
import android.text.TextPaint

import com.akira.nguyen.furigana.widget.FuriganaView

import sk.quabevan.aedict3.R
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor

/**
 * Shows [text] with furigana, using the Japanese font.
 */
class MyFuriganaView2(ctx: Context) : FuriganaView(ctx) {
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
        typeface = JpTextView.getJapaneseFont(this)
        setTextColor(attrColor(R.attr.text_color_primary))
        // The sp count is passed as a plain number, with no conversion done here.
        setTextSize(textSize.toFloat())
        setPaintFlags(TextPaint.ANTI_ALIAS_FLAG)
        setJText(this.text);
    }
}

/*
 * Each append records where the new text starts, appends the text and lays the given spans over
 * exactly that range, returning this for chaining. The new* helpers only create span objects to
 * pass in, with theme colours looked up through attrColor.
 */
package sk.quabevan.aedict3.util.android

import android.graphics.Typeface
import android.support.annotation.AttrRes
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.ContextThemeWrapper

import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor

/**
 * Builds styled text: appends text with spans over it, and makes those spans; theme colours are
 * resolved from [theme].
 */
class SpanStringBuilder(private val theme: ContextThemeWrapper) : SpannableStringBuilder() {
    /**
     * Appends the text with each of the spans covering all of it; spans already in the text stay.
     */
    fun append(text: CharSequence, vararg styles: Any): SpanStringBuilder {
        // The length before appending is where the new text begins, so the spans cover only that
        // text; SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge out of them.
        val start = length
        append(text)
        for (span in styles) {
            setSpan(span, start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return this
    }

    /** Appends the text with the one span covering all of it. */
    fun append(text: CharSequence, style: Any): SpanStringBuilder = append(text, *arrayOf(style))

    /** The colour of the theme's colour attribute, e.g. [sk.quabevan.aedict3.R.attr.text_color_primary]. */
    fun newForegroundStyle(@AttrRes attr: Int) = ForegroundColorSpan(theme.attrColor(attr))

    fun newForegroundColor(color: Int) = ForegroundColorSpan(color)

    /** Text size relative to the surrounding text, e.g. 0.5f for half. */
    fun newRelSize(proportion: Float) = RelativeSizeSpan(proportion)

    /**
     * Both flags together give BOLD_ITALIC; neither gives 0, plain text.
     */
    fun newStyle(bold: Boolean, italic: Boolean) =
        StyleSpan((if (bold) Typeface.BOLD else 0) or (if (italic) Typeface.ITALIC else 0))

    fun bold() = newStyle(bold = true, italic = false)

    fun italic() = newStyle(bold = false, italic = true)

    fun underline() = UnderlineSpan()
}

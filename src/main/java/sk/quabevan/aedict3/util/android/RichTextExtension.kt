/*
 * Toggles bold, italic and underline spans in an EditText's text. flip first asks
 * isInSelectionOrUnderCursor whether the style already covers the selection, or the character just
 * before the cursor. If it does, clear cuts the style out of the selection, splitting spans that
 * reach past it. If not, set adds one new span over the selection. The selection is an IntRange of
 * character indices, empty when only a cursor is shown, and clear ends by dropping zero-length
 * spans of these three kinds.
 */
package sk.quabevan.aedict3.util.android

import android.graphics.Typeface
import android.text.Spannable
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.widget.EditText

class RichTextExtension(val edit: EditText) {

    /**
     * Each constant pairs the span class to look up with a test on a found instance; a StyleSpan
     * with BOLD_ITALIC passes both the Bold and the Italic test.
     */
    enum class SpanType(val spanClass: Class<*>) {
        Bold(StyleSpan::class.java) {
            override fun accepts(span: Any) = (span as StyleSpan).style and Typeface.BOLD != 0
            override fun createSpan() = StyleSpan(Typeface.BOLD)
        },
        Italic(StyleSpan::class.java) {
            override fun accepts(span: Any) = (span as StyleSpan).style and Typeface.ITALIC != 0
            override fun createSpan() = StyleSpan(Typeface.ITALIC)

        },
        Underlined(UnderlineSpan::class.java) {
            override fun createSpan() = UnderlineSpan()
            override fun accepts(span: Any) = true
        };

        abstract fun accepts(span: Any): Boolean
        abstract fun createSpan(): Any

        companion object {
            /**
             * Returns the first matching constant in declaration order, so a bold-italic StyleSpan
             * maps to Bold and spans of other classes map to null.
             */
            fun typeOf(span: Any) = values().find { it.spanClass.isInstance(span) && it.accepts(span) }
        }
    }

    private fun isInSelectionOrUnderCursor(spanType: SpanType): Boolean {
        val text = edit.text
        val selection = selection
        if (selection.isEmpty()) {
            val cursor = selection.start
            // getSpans with an empty range also returns spans that merely touch the cursor, so
            // each one is checked against the character before it.
            val relevantSpans = text.getSpans(cursor, cursor, spanType.spanClass).filter { spanType.accepts(it) }

            for (span in relevantSpans) {
                val spanRange = text.getSpanRange(span)!!
                when {
                    // Span ends right before the cursor: it only reaches the cursor if its end is inclusive
                    spanRange.endInclusive == cursor - 1 -> {
                        val flags = text.getSpanFlags(span)
                        return flags == Spanned.SPAN_INCLUSIVE_INCLUSIVE || flags == Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    }
                    spanRange.contains(cursor - 1) -> return true
                }
            }
            return false
        } else {
            // Each selected index must lie inside some accepted span, so a single unstyled
            // character makes the whole selection count as unstyled.
            for (char in selection) {
                val relevantSpans = text.getSpans(char, char, spanType.spanClass).filter { spanType.accepts(it) }
                if (relevantSpans.none { text.getSpanRange(it)!!.contains(char) }) {
                    return false
                }
            }
            return true
        }
    }

    private val selection: IntRange
        get() = with(edit) {
            val start = selectionStart
            val end = selectionEnd
            if (start >= 0 && end >= 0) {
                require(start <= end) { "Parameter start: invalid value $start: must be less or equal to $end" }
                // The end is exclusive, so a selection from 3 to 7 gives 3..6; a bare cursor at 5
                // gives the empty range 5..4, which still carries the cursor in start.
                start..(end - 1)
            } else {
                // With no selection the range is empty and sits at the end of the text.
                text.length..(text.length - 1)
            }
        }

    fun flip(spanType: SpanType) {
        if (isInSelectionOrUnderCursor(spanType)) {
            clear(spanType)
        } else {
            set(spanType)
        }
    }


    private fun set(spanType: SpanType) {
        val selection = selection
        // For a bare cursor this gives a zero-length span, and the inclusive flags let text typed
        // there grow into it.
        edit.text.setSpan(spanType.createSpan(), selection.start, selection.endInclusive + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
    }

    private fun clear(spanType: SpanType) {
        val start = edit.selectionStart
        val end = edit.selectionEnd
        val text = edit.text
        text.getSpans(start, end, spanType.spanClass).filter { spanType.accepts(it) }.forEach { span ->
            val spanEnd = text.getSpanEnd(span)
            val spanStart = text.getSpanStart(span)
            // A bare cursor gets exclusive ends so text typed at it does not join either remaining
            // piece.
            val spanFlags = if (!selection.isEmpty()) Spanned.SPAN_EXCLUSIVE_INCLUSIVE else Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            when {
                // Example with selection 4 to 6: a span 2 to 10 falls to the else branch and
                // becomes 2 to 4 plus a new span 6 to 10, while a span 4 to 5 is removed.
                spanStart >= start && spanEnd <= end -> text.removeSpan(span)
                spanEnd <= end -> text.setSpan(span, spanStart, start, spanFlags)
                spanStart >= start -> text.setSpan(span, end, spanEnd, spanFlags)
                else -> {
                    val left = spanStart to start
                    val right = end to spanEnd

                    text.setSpan(span, left.first, left.second, spanFlags)
                    text.setSpan(spanType.createSpan(), right.first, right.second, spanFlags)
                }
            }
        }
        removeEmptySpans()
    }

    fun flipBold() {
        flip(SpanType.Bold)
    }

    fun flipUnderlined() {
        flip(SpanType.Underlined)
    }

    fun flipItalic() {
        flip(SpanType.Italic)
    }

    fun removeEmptySpans() {
        val text = edit.text
        // Only spans that typeOf recognises are removed; empty spans of any other class are left
        // alone.
        val emptySpans = text.getSpans(0, text.length, Any::class.java).filter { SpanType.typeOf(it) != null && text.isSpanEmpty(it) }
        emptySpans.forEach { text.removeSpan(it) }
    }
}

/*
 * An immutable width and height pair that rejects negative values when constructed. Its companion
 * computes the grid needed to lay out stroke diagrams.
 */
package sk.quabevan.aedictkanjidrawpractice.util.android

import java.io.Serializable

data class Size(val width: Int, val height: Int) : Serializable {
    init {
        if (width < 0)
            throw IllegalArgumentException("width $width is less than 0")
        if (height < 0)
            throw IllegalArgumentException("height $height is less than 0")
    }

    override fun toString() = "${width}x$height"

    companion object {
        /**
         * Fixes the row count first, then the fewest columns that fit. For example, 7 strokes with
         * at most 5 per row give strokesInRow 5, height 6/5+1 = 2 and width 6/2+1 = 4, so a 4x2
         * grid with 8 cells.
         */
        fun getSODSize(strokeCount: Int, maxStrokeDiagramsInRow: Int): Size {
            val strokesInRow = Math.min(strokeCount, maxStrokeDiagramsInRow)
            // number of rows needed
            val height = (strokeCount - 1) / strokesInRow + 1
            // number of columns needed to fit all strokes into those rows
            val width = (strokeCount - 1) / height + 1
            // Enforces the rule that the grid holds at least strokeCount cells.
            if (width * height < strokeCount)
                throw RuntimeException("Invalid dim computed: $strokeCount strokes: ${width}x$height")
            return Size(width=width, height=height)
        }
        val ZERO = Size(0, 0)
    }
}

/*
 * Measuring and layout both run the same flow walk over the children, so rows break at the same
 * children in both passes when the width agrees: onMeasure only sums up the size, and onLayout
 * places each child inside the padding. The spacing after a child comes from its LayoutParams; any
 * other params are converted to FlowLayout.LayoutParams, keeping width and height with spacing 0.
 */
package sk.quabevan.aedict3.util.android

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Lays its children out left to right, in rows like words in a line of text: a child that does not
 * fit in the rest of the row starts the next row, under the tallest child of the row above.
 */
open class FlowLayout : ViewGroup {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    class LayoutParams(width: Int, height: Int) : ViewGroup.LayoutParams(width, height) {
        /** Pixels left free after the child, before the next child in its row. */
        var horizontalSpacing = 0
    }

    /**
     * Walks the visible children in rows no wider than maxWidth (any width if null), giving each
     * child's position without padding to place; returns the width and height the rows take.
     */
    private inline fun flow(maxWidth: Int?, place: (View, Int, Int) -> Unit): Pair<Int, Int> {
        var x = 0
        var y = 0
        var rowHeight = 0
        var width = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            // A child at the start of a row stays there even if it is wider than maxWidth. E.g.
            // maxWidth 100, a child 60 wide with spacing 8, then one 50 wide: 68 + 50 = 118 > 100,
            // so the second child starts a new row.
            if (maxWidth != null && x > 0 && x + child.measuredWidth > maxWidth) {
                x = 0
                y += rowHeight
                rowHeight = 0
            }
            place(child, x, y)
            // Trailing spacing is left out of the width, because it is added to x only afterwards.
            width = maxOf(width, x + child.measuredWidth)
            rowHeight = maxOf(rowHeight, child.measuredHeight)
            x += child.measuredWidth + ((child.layoutParams as? LayoutParams)?.horizontalSpacing ?: 0)
        }
        return Pair(width, y + rowHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        // An UNSPECIFIED width gives no limit, so every child lands on one row.
        val maxWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) null
                       else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val (width, height) = flow(maxWidth) { _, _, _ -> }
        setMeasuredDimension(resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
                             resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Rows break by the width actually given here, which can differ from the one that was
        // measured.
        flow(r - l - paddingLeft - paddingRight) { child, x, y ->
            child.layout(paddingLeft + x, paddingTop + y,
                         paddingLeft + x + child.measuredWidth, paddingTop + y + child.measuredHeight)
        }
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams?) = p is LayoutParams

    override fun generateDefaultLayoutParams() = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: ViewGroup.LayoutParams) = LayoutParams(p.width, p.height)
}

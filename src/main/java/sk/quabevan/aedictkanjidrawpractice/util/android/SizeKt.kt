/*
 * Computes a view's measured Size from its desired width and height and the parent's two
 * MeasureSpecs, resolving each axis on its own.
 */
@file:JvmName("SizeKt")

package sk.quabevan.aedictkanjidrawpractice.util.android

import android.view.View

fun measureSize(widthMeasureSpec: Int, heightMeasureSpec: Int,
                desiredWidth: Int, desiredHeight: Int): Size {
    fun measure(desired: Int, pSpec: Int): Int {
        var result = desired
        val specMode = View.MeasureSpec.getMode(pSpec)
        val specSize = View.MeasureSpec.getSize(pSpec)

        // UNSPECIFIED keeps the desired size, AT_MOST caps it (desired 400 with limit 300 gives
        // 300), and EXACTLY uses the spec size whatever was desired.
        when (specMode) {
            View.MeasureSpec.UNSPECIFIED -> {
            }
            View.MeasureSpec.AT_MOST ->
                result = result.coerceAtMost(specSize)
            View.MeasureSpec.EXACTLY ->
                result = specSize
        }
        return result
    }

    return Size(measure(desiredWidth, widthMeasureSpec), measure(desiredHeight, heightMeasureSpec))
}

/*
 * The init block walks the segments once, in order. It feeds each segment to the Path while
 * tracking the current point, the start of the current subpath, the running length and the bounds.
 * pointAt samples curves for the length, and getScaled builds a new converter rather than changing
 * this one.
 */
package sk.quabevan.aedictkanjidrawpractice.svg

import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF

/**
 * Turns the segments of a stroke, multiplied by [scale], into an Android [Path], and measures the
 * stroke: its length, bounds and starting point in the same scaled coordinates.
 */
class PathConverter(private val segments: List<PathDefinition.Segment>, private val scale: Float) {
    val path = Path()
    val bounds = RectF()
    val startingPoint: Point
    val pathLength: Float

    init {
        // The first pair of the move is the starting point and seeds the bounds.
        require(segments.isNotEmpty() && segments[0].type == 'M') { "A stroke must start with a move: $segments" }
        var x = 0f
        var y = 0f
        var startX = 0f
        var startY = 0f
        var length = 0f
        for (segment in segments) {
            val p = FloatArray(segment.points.size) { segment.points[it] * scale }
            when (segment.type) {
                'M' -> path.moveTo(p[0], p[1])
                'L' -> path.lineTo(p[0], p[1])
                'Q' -> path.quadTo(p[0], p[1], p[2], p[3])
                'C' -> path.cubicTo(p[0], p[1], p[2], p[3], p[4], p[5])
                'Z' -> path.close()
                else -> throw IllegalArgumentException("Unknown segment type ${segment.type}")
            }
            if (segment.type == 'M') {
                x = p[0]; y = p[1]; startX = x; startY = y
                if (segment === segments[0]) bounds.set(x, y, x, y) else bounds.union(x, y)
                continue
            }
            // Curves are measured along a polyline through points on them; a straight line needs
            // no more than its end.
            val control = floatArrayOf(x, y) + if (segment.type == 'Z') floatArrayOf(startX, startY) else p
            // Q gives 6 values and C gives 8, so they take 16 samples; L and Z give 4 and take one
            // step, e.g. a line from (0,0) to (3,4) adds exactly 5. The bounds take only the
            // sampled points, not the control points.
            val steps = if (control.size > 4) CURVE_STEPS else 1
            for (i in 1..steps) {
                val q = pointAt(control, i.toFloat() / steps)
                length += Math.hypot((q[0] - x).toDouble(), (q[1] - y).toDouble()).toFloat()
                x = q[0]; y = q[1]
                bounds.union(x, y)
            }
        }
        pathLength = length
        // Rounded from the first unscaled pair times scale; e.g. (10.4, 20.6) at scale 2 gives
        // (21, 41).
        startingPoint = Point(Math.round(segments[0].points[0] * scale), Math.round(segments[0].points[1] * scale))
    }

    /**
     * The same stroke, multiplied by [scale] once more.
     */
    fun getScaled(scale: Float) = PathConverter(segments, this.scale * scale)

    /**
     * Fails unless this is the stroke in the diagram's own coordinates.
     */
    fun checkUnscaled() {
        check(scale == 1f) { "The stroke must be unscaled, but is scaled by $scale" }
    }

    private companion object {
        const val CURVE_STEPS = 16

        /**
         * The point at [t] of the Bezier curve through the x,y pairs of [control] (de Casteljau);
         * the result holds it in its first two values.
         */
        fun pointAt(control: FloatArray, t: Float): FloatArray {
            val q = control.copyOf()
            // Each pass moves the first n points t of the way towards their next neighbours; e.g.
            // [0,0, 10,10, 20,0] at t = 0.5 gives (5,5),(15,5), then (10,5).
            for (n in q.size / 2 - 1 downTo 1) {
                for (i in 0 until n * 2) {
                    q[i] += (q[i + 2] - q[i]) * t
                }
            }
            return q
        }
    }
}

/*
 * Records a drawing as strokes, each stored as two parallel lists of x and y pixel coordinates,
 * with each mutator changing both lists together so that index i of one always matches index i of
 * the other. A stroke must be opened with startNewStroke before draw can add points to it. draw
 * drops a point that is within 5 px of the previous one on both axes. coords exports only the
 * first and last point of each stroke. The class is Serializable, so StrokePainterView can save it
 * in its instance-state Bundle.
 */
package sk.quabevan.aedictkanjidrawpractice.util.android

import java.io.Serializable

class DrawnStrokes : Serializable {
    /**
     * Holds the y coordinates, one inner list per stroke, paired by index with _xstrokes.
     */
    private val _ystrokes: MutableList<MutableList<Int>> = ArrayList()
    private val _xstrokes: MutableList<MutableList<Int>> = ArrayList()

    /**
     * Returns the live backing list typed as read-only, not a copy, so it reflects later changes.
     */
    val ystrokes: List<List<Int>>
        get() = _ystrokes

    val xstrokes: List<List<Int>>
        get() = _xstrokes

    fun clear() {
        _xstrokes.clear()
        _ystrokes.clear()
    }

    /**
     * Throws when there are no strokes, so callers check isEmpty() first.
     */
    private val curXVec: MutableList<Int>
        get() = _xstrokes[_xstrokes.size - 1]

    private val curYVec: MutableList<Int>
        get() = _ystrokes[_ystrokes.size - 1]

    /**
     * Checks only the x list, which works because both lists always have the same length.
     */
    fun isEmpty() = _xstrokes.isEmpty()

    fun undoLastStroke() {
        if (!isEmpty()) {
            _ystrokes.removeAt(_ystrokes.size - 1)
            _xstrokes.removeAt(_xstrokes.size - 1)
        }
    }

    fun startNewStroke() {
        _xstrokes.add(ArrayList())
        _ystrokes.add(ArrayList())
    }

    fun draw(x: Int, y: Int): Boolean {
        if (isEmpty())
            return false

        val curXVec = curXVec
        val curYVec = curYVec

        if (!curXVec.isEmpty()) {
            val prevX = curXVec[curXVec.size - 1]
            val prevY = curYVec[curYVec.size - 1]
            val dx = Math.abs(prevX - x)
            val dy = Math.abs(prevY - y)
            // With a previous point of (100,100), the point (104,98) gives dx 4 and dy 2 and is
            // dropped, while (106,100) gives dx 6 and is stored.
            if (dx <= 5 && dy <= 5)
                return false
        }

        curXVec.add(x)
        curYVec.add(y)

        return true
    }

    fun copy(): DrawnStrokes {
        val result = DrawnStrokes()
        result.copyFrom(this)
        return result
    }

    fun copyFrom(other: DrawnStrokes) {
        clear()
        // Each inner list is copied, so later edits to either object do not affect the other.
        _xstrokes.addAll(other.xstrokes.map { it.toMutableList() })
        _ystrokes.addAll(other.ystrokes.map { it.toMutableList() })
    }

    val strokeCount: Int
        get() = _xstrokes.size

    val coords: ShortArray
        /**
         * Returns the start and end coordinates of every stroke, as x1, y1, x2, y2.
         */
        get() {
            // Four shorts per stroke, so 2 strokes give 8 values; toShort truncates coordinates
            // outside the short range.
            val startStroke = ShortArray(_xstrokes.size * 4)
            var startStrokePtr = 0
            for ((xVect, yVect) in _xstrokes.zip(_ystrokes)) {
                startStroke[startStrokePtr++] = xVect[0].toShort()
                startStroke[startStrokePtr++] = yVect[0].toShort()
                startStroke[startStrokePtr++] = xVect[xVect.size - 1].toShort()
                startStroke[startStrokePtr++] = yVect[yVect.size - 1].toShort()
            }
            return startStroke
        }
}

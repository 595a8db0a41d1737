/*
 * Tests SVGPathParser on stroke paths. It checks the segment types produced, the absolute points
 * they resolve to, and the length, start and bounds that the path's converter computes, including
 * for a scaled copy. It also checks that a scaled converter fails checkUnscaled and that malformed
 * paths are rejected.
 */
package sk.quabevan.aedictkanjidrawpractice.svg

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SVGPathParserTest {
    /**
     * Joins the segment types into a string such as "MCC".
     */
    private fun PathDefinition.types() = segments.map { it.type }.joinToString("")

    @Test
    fun strokeIsParsedAndMeasured() {
        // a stroke as the SOD/svg dictionary holds it: a move and relative cubic curves
        val stroke = SVGPathParser.parsePath("M10,20c10,0,20,0,30,0c5,0,10,0,20,0")
        assertEquals("MCC", stroke.types())
        // The second c is relative to the end of the first, (40,20), so its points are (45,20),
        // (50,20) and (60,20).
        assertArrayEquals(floatArrayOf(45f, 20f, 50f, 20f, 60f, 20f), stroke.segments[2].points, 0.001f)
        val converter = stroke.converter
        // Both curves are straight, so the length is 30+20=50.
        assertEquals(50f, converter.pathLength, 0.01f)
        assertEquals(10, converter.startingPoint.x)
        assertEquals(20, converter.startingPoint.y)
        assertEquals(60f, converter.bounds.right, 0.001f)
        // Scaling by 2 doubles the length to 100 and the start x to 20.
        val scaled = converter.getScaled(2f)
        assertEquals(100f, scaled.pathLength, 0.01f)
        assertEquals(20, scaled.startingPoint.x)
    }

    @Test
    fun smoothCurveReflectsTheLastControlPoint() {
        val stroke = SVGPathParser.parsePath("M0 0C0 10 10 10 10 0S20 -10 20 0")
        // the first control point of S mirrors (10,10) through the current point (10,0)
        assertArrayEquals(floatArrayOf(10f, -10f, 20f, -10f, 20f, 0f), stroke.segments[2].points, 0.001f)
        // without a preceding curve, it is the current point
        val afterLine = SVGPathParser.parsePath("M0,0L5,5s5,5,10,0")
        // After the line to (5,5), the relative points resolve to (10,10) and (15,5).
        assertArrayEquals(floatArrayOf(5f, 5f, 10f, 10f, 15f, 5f), afterLine.segments[2].points, 0.001f)
    }

    @Test
    fun linesQuadsAndCloseReturnToTheStart() {
        // a move's further pairs are lines; z closes back to the move, so the square is 40 long
        val square = SVGPathParser.parsePath("m0,0 10,0 0,10 l-10,0z")
        assertEquals("MLLLZ", square.types())
        assertEquals(40f, square.converter.pathLength, 0.01f)
        val quad = SVGPathParser.parsePath("M0,0q5,5,10,0Q15-5,20,0")
        // The relative q resolves from (0,0). The absolute Q after it is written as "15-5", where
        // the minus sign separates 15 from -5.
        assertArrayEquals(floatArrayOf(5f, 5f, 10f, 0f), quad.segments[1].points, 0.001f)
        assertArrayEquals(floatArrayOf(15f, -5f, 20f, 0f), quad.segments[2].points, 0.001f)
    }

    @Test
    fun scaledStrokeCannotBeVerified() {
        val stroke = SVGPathParser.parsePath("M1,1L2,2").converter
        // An unscaled converter passes; a scaled copy throws IllegalStateException.
        stroke.checkUnscaled()
        assertThrows(IllegalStateException::class.java) { stroke.getScaled(3f).checkUnscaled() }
    }

    @Test
    fun malformedPathsAreRejected() {
        // Inputs rejected: an empty path, a path that does not start with a move, H, a lone
        // coordinate, a command letter with no numbers, numbers after z, and bare numbers.
        for (bad in listOf("", "L1,1", "M1,1H5", "M1", "M1,1zL", "M1,1z 2,2", "5,5")) {
            assertThrows(bad, IllegalArgumentException::class.java) { SVGPathParser.parsePath(bad) }
        }
    }
}

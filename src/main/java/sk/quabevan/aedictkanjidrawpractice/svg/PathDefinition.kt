/*
 * Holds the parsed segments and caches their unscaled PathConverter the first time converter is
 * read.
 */
package sk.quabevan.aedictkanjidrawpractice.svg

import java.io.Serializable

/**
 * One stroke of a stroke order diagram, as parsed by [SVGPathParser]: its segments in absolute
 * coordinates of the 109x109 diagram square. Serializable, so views can keep it in their saved state.
 */
class PathDefinition(val segments: List<Segment>) : Serializable {
    /**
     * An absolute segment: [type] is 'M', 'L', 'Q', 'C' or 'Z'; [points] holds its x,y pairs, the
     * control points first and the end point last (none for 'Z').
     */
    class Segment(val type: Char, val points: FloatArray) : Serializable

    /**
     * Transient because PathConverter is not Serializable; after deserialization the field is
     * null, and the converter is built again on first use.
     */
    @Transient
    private var unscaled: PathConverter? = null

    /**
     * The stroke in its own, unscaled coordinates; built once.
     */
    val converter: PathConverter
        get() = unscaled ?: PathConverter(segments, 1f).also { unscaled = it }
}

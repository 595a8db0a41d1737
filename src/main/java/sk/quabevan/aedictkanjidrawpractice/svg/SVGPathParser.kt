/*
 * A single left-to-right scan keeps the position, the current command, the current point, the
 * subpath start for Z and the last curve control point. Each command, or each repeated set of its
 * arguments, becomes one absolute Segment. S is turned into C, so consumers only ever see M, L, Q,
 * C and Z.
 */
package sk.quabevan.aedictkanjidrawpractice.svg

/**
 * Parses the path data of one stroke, as the SVG stroke order dictionary stores it: the commands
 * M, L, C, S, Q and Z, absolute (upper case) or relative to the current point (lower case), with
 * repeated arguments continuing the last command.
 */
object SVGPathParser {
    private val NUMBER = Regex("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?")

    @JvmStatic
    fun parsePath(svg: String): PathDefinition {
        val segments = ArrayList<PathDefinition.Segment>()
        var pos = 0
        var command = ' '
        var x = 0f
        var y = 0f
        var startX = 0f
        var startY = 0f
        // The second control point of the last C or S, which an S reflects; null after any other
        // command.
        var lastControl: FloatArray? = null

        fun skipSeparators() {
            while (pos < svg.length && (svg[pos].isWhitespace() || svg[pos] == ',')) pos++
        }

        fun number(): Float {
            skipSeparators()
            val match = NUMBER.find(svg, pos)
            // A number must start right after the separators but needs none before a sign or dot;
            // e.g. "10-5" reads 10 and -5, and "1.5.5" reads 1.5 and .5.
            if (match == null || match.range.first != pos) throw IllegalArgumentException("Expected a number at $pos: $svg")
            pos = match.range.last + 1
            return match.value.toFloat()
        }

        // Reads count x,y pairs; relative ones are taken from the current point.
        fun points(count: Int): FloatArray {
            val relative = command.isLowerCase()
            val p = FloatArray(count * 2)
            for (i in 0 until count) {
                // Every pair of a relative command is offset from the point where that segment
                // started, not from the previous pair.
                p[i * 2] = number() + if (relative) x else 0f
                p[i * 2 + 1] = number() + if (relative) y else 0f
            }
            return p
        }

        while (true) {
            skipSeparators()
            if (pos >= svg.length) break
            if (svg[pos].isLetter()) {
                command = svg[pos++]
            } else if (command == ' ' || command == 'Z' || command == 'z') {
                throw IllegalArgumentException("Expected a command at $pos: $svg")
            }
            // A relative first move is taken from (0,0).
            if (segments.isEmpty() && command != 'M' && command != 'm') {
                throw IllegalArgumentException("The path must start with a move: $svg")
            }
            val type = command.uppercaseChar()
            val p = when (type) {
                'M', 'L' -> points(1)
                'Q' -> points(2)
                'C' -> points(3)
                'S' -> {
                    // E.g. current point (10,10) after a curve whose second control point was
                    // (5,5) gives (15,15); with no such curve, the current point itself is used.
                    val reflected = lastControl?.let { floatArrayOf(2 * x - it[0], 2 * y - it[1]) } ?: floatArrayOf(x, y)
                    reflected + points(2)
                }
                'Z' -> FloatArray(0)
                else -> throw IllegalArgumentException("Unsupported path command $command at ${pos - 1}: $svg")
            }
            segments.add(PathDefinition.Segment(if (type == 'S') 'C' else type, p))
            // Values 2 and 3 hold the second control point, of the C or of the S once its
            // reflected point has been put first.
            lastControl = if (type == 'C' || type == 'S') p.copyOfRange(2, 4) else null
            if (type == 'Z') {
                x = startX
                y = startY
            } else {
                x = p[p.size - 2]
                y = p[p.size - 1]
            }
            if (type == 'M') {
                startX = x
                startY = y
                // Further pairs after a move are lines.
                command = if (command == 'm') 'l' else 'L'
            }
        }
        // Reached with no segments only when the string holds nothing but separators.
        if (segments.isEmpty()) throw IllegalArgumentException("Empty path")
        return PathDefinition(segments)
    }
}

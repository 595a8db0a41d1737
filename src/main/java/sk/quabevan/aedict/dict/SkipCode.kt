package sk.quabevan.aedict.dict

import java.io.DataInput
import java.io.DataOutput
import java.io.Serializable
import java.util.NoSuchElementException
import java.util.Scanner
import kotlin.jvm.JvmStatic
import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Readable
import sk.quabevan.aedict.util.Unboxable
import sk.quabevan.aedict.util.Writable
import sk.quabevan.aedict.util.typedmap.Box

/**
 * Class which encodes SKIP code for skip codes for Kanji lookups.
 *
 * @param visualStyle
 * Values: 1-4
 *  * 1 = left+right
 *  * 2 = left-middle-right
 *  * 3 = top-bottom
 *  * 4 = enclosing
 *
 * @param strokes1
 * Values: 1-n
 * - if visualStyle is 1-3 => strokes1 is strokes in first part
 * - if visualStyle is 4 => strokes1 is number of strokes
 * @param strokes2
 * Values: 1-4 if visualStyle is 4 => visualStyle2
 * 1-n otherwise
 * - if visualStyle is 1-3 => strokes2 is strokes in second part in 1-n
 * - if visualStyle is 4 => strokes2 is describing visualStyle of the outer stroke in 1-4
 */
data class SkipCode(val visualStyle: Int, val strokes1: Int, val strokes2: Int) : Serializable, Writable, Boxable {

    /**
     * Validation runs on every construction path, including parse, readFrom and unbox, so
     * malformed stored or parsed data fails here with IllegalArgumentException.
     */
    init {
        require(visualStyle in 1..4) { "Parameter visualStyle: invalid value $visualStyle: must be 1..4: $this" }
        if (visualStyle == 4) {
            // For the enclosing style strokes2 names the outer stroke style, so it gets the
            // tighter 1..4 range on top of the general lower bound.
            require(strokes2 in 1..4) { "Parameter strokes2: invalid value $strokes2: must be 1..4: $this" }
        }
        require(strokes1 >= 1) { "Parameter strokes1: invalid value $strokes1: must be 1 or greater: $this" }
        require(strokes2 >= 1) { "Parameter strokes2: invalid value $strokes2: must be 1 or greater: $this" }
    }

    /**
     * @return Stroke count
     */
    fun getStrokeCount(): Int {
        // Style 4 keeps the total in strokes1, e.g. 4-5-2 has 5 strokes, while 1-4-3 has 4 + 3 =
        // 7.
        return if (visualStyle == 4) strokes1 else strokes1 + strokes2
    }

    override fun toString(): String {
        // The output is the x-y-z form that parse accepts, so toString and parse round-trip.
        return "$visualStyle-$strokes1-$strokes2"
    }

    /**
     * Shortcut for [toString]
     */
    fun toSkip(): String {
        return toString()
    }

    override fun writeTo(out: DataOutput) {
        // Each field is written as one byte; values above 127 come back negative from readFrom and
        // then fail validation.
        out.writeByte(visualStyle)
        out.writeByte(strokes1)
        out.writeByte(strokes2)
    }

    companion object : Unboxable<SkipCode>, Readable<SkipCode> {
        /**
         * @param skip Description of SKIP code in the form of x-y-z. Must have exactly three parts.
         * @return Parsed SKIP code
         */
        @JvmStatic
        fun parse(skip: String): SkipCode {
            try {
                val scanner = Scanner(skip).useDelimiter("-")

                val stroke1 = scanner.nextInt()
                val stroke2 = scanner.nextInt()
                val stroke3 = scanner.nextInt()
                // Anything after the third number, e.g. "1-2-3-4", is rejected rather than
                // ignored.
                if (scanner.hasNext())
                    throw IllegalArgumentException("$skip: Expected only three numbers in the form of x-y-z")
                return SkipCode(stroke1, stroke2, stroke3)
            } catch (e: NoSuchElementException) {
                // Missing or non-numeric parts make Scanner throw NoSuchElementException or its
                // subclass InputMismatchException, and both are reported as
                // IllegalArgumentException.
                throw IllegalArgumentException("$skip: Expected three numbers in the form of x-y-z", e)
            }

        }

        @JvmStatic
        override fun readFrom(di: DataInput): SkipCode {
            val visualStyle = di.readByte()
            val strokes1 = di.readByte()
            val strokes2 = di.readByte()
            // Fields are read in the same order writeTo writes them.
            return SkipCode(visualStyle.toInt(), strokes1.toInt(), strokes2.toInt())
        }

        @JvmStatic
        override fun unbox(box: Box): SkipCode {
            return SkipCode(box.get("visualStyle").byteValue().get().toInt(), box.get("strokes1").byteValue().get().toInt(), box.get("strokes2").byteValue().get().toInt())
        }
    }

    override fun box(): Box = Box()
            .putByte("visualStyle", visualStyle.toByte())
            .putByte("strokes1", strokes1.toByte())
            .putByte("strokes2", strokes2.toByte())
}

/*
 * Stores per-character pitch and nasal flags for one reading in a single BitSet split into three
 * equal bands of wordLength bits each, so every accessor must get the same wordLength the bits
 * were written with. The setters are internal and write the bands; getPitch, isNasal and toString
 * read them. box and unbox carry the whole set under the key "pitchNasal".
 */
package sk.quabevan.aedict.kanji

import java.io.Serializable

import kotlin.jvm.JvmStatic

import sk.quabevan.aedict.util.BitSet
import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Unboxable
import sk.quabevan.aedict.util.typedmap.Box

data class PitchData(
        /**
         * First 0..n: set when the character has pitch 1.
         * Next n .. 2n: set when the character has pitch 2; takes precedence over pitch 1.
         * Next 2n .. 3n: "isNasal"
         */
        private val pitchNasal: BitSet) : Serializable, Boxable {

    /**
     * Reads the bands from the top down, so a pitch-2 bit wins over a pitch-1 bit at the same
     * index; e.g. with wordLength 3, index 1 checks bit 4 first, then bit 1.
     */
    fun getPitch(index: Int, wordLength: Int): Byte {
        require(index in 0..wordLength - 1) { "Parameter index: invalid value $index: must be 0..${wordLength - 1}" }
        return when {
            pitchNasal[index + wordLength] -> 2
            pitchNasal[index] -> 1
            else -> 0
        }
    }

    internal fun setPitch(index: Int, wordLength: Int, pitch: Byte) {
        require(index in 0..wordLength - 1) { "Parameter index: invalid value $index: must be 0..${wordLength - 1}" }
        require(pitch in 0..2) { "Parameter pitch: invalid value $pitch: must be 0..2" }
        when (pitch.toInt()) {
            0 -> pitchNasal.clear(index + wordLength) to pitchNasal.clear(index)
            1 -> pitchNasal.clear(index + wordLength) to pitchNasal.set(index)
            // Leaves the pitch-1 bit as it was, which still reads back as 2 because getPitch tests
            // the pitch-2 band first.
            2 -> pitchNasal.set(index + wordLength)
        }
        // Reads the value back through getPitch and throws if it does not match the requested
        // pitch.
        if (getPitch(index, wordLength) != pitch) {
            throw RuntimeException("bug in code")
        }
    }

    fun isNasal(index: Int, wordLength: Int): Boolean {
        require(index in 0..wordLength - 1) { "Parameter index: invalid value $index: must be 0..${wordLength - 1}" }

        // Nasal flags sit in the third band; e.g. with wordLength 3, index 2 reads bit 8.
        return pitchNasal[index + 2 * wordLength]
    }

    internal fun setNasal(index: Int, wordLength: Int, nasal: Boolean) {
        require(index in 0..wordLength - 1) { "Parameter index: invalid value $index: must be 0..${wordLength - 1}" }
        if (nasal) {
            pitchNasal.set(index + 2 * wordLength)
        } else {
            pitchNasal.clear(index + 2 * wordLength)
        }
    }

    fun toString(reading: String): String {
        val builder = StringBuilder(reading.length + 4)
        var appendingPitchSeq = false
        val wordLength = reading.length
        for (i in 0..wordLength - 1) {
            val ourPitch = getPitch(i, wordLength).toInt()
            if (ourPitch != 0 && !appendingPitchSeq) {
                builder.append("\ua71b")
                appendingPitchSeq = true
            } else if (ourPitch == 0 && appendingPitchSeq) {
                appendingPitchSeq = false
            }
            builder.append(reading[i])
            if (isNasal(i, wordLength)) {
                builder.append(nasalMarker)
            }
            if (ourPitch == 2) {
                builder.append('\ua71c')
                appendingPitchSeq = false
            }
        }
        return builder.toString()
    }

    override fun box(): Box = Box().putBitSet("pitchNasal", pitchNasal) as Box

    companion object : Unboxable<PitchData> {
        @JvmStatic
        override fun unbox(box: Box): PitchData = PitchData(box.get("pitchNasal").bitSet().get())
    }
}

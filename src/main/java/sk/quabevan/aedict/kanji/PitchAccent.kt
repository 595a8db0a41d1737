/*
 * Pairs a reading with a PitchData that stores pitch and nasal flags in a BitSet. PitchData is
 * always addressed by kana index together with the reading's length. parse fills it from digit
 * strings, and getPitch, isNasal and toString read it back the same way.
 */
package sk.quabevan.aedict.kanji

import java.io.Serializable
import sk.quabevan.aedict.util.BitSet

/**
 * Marks a nasal (bidakuon) sound after its kana: the combining semi-voiced mark, as in か゚.
 */
const val nasalMarker = '\u309A'

/**
 * The pitch of each kana of a reading: 0 low, 1 high, 2 high with the drop after it.
 */
data class PitchAccent(val reading: String, val pitchData: PitchData) : Serializable {
    fun getPitch(index: Int): Byte = pitchData.getPitch(index, reading.length)

    fun isNasal(index: Int): Boolean = pitchData.isNasal(index, reading.length)

    /** The reading with ꜛ where the pitch rises and ꜜ where it drops. */
    override fun toString() = pitchData.toString(reading)

    companion object {
        /**
         * @param nasal one digit per kana, 1 where the kana is nasal; empty when none is
         * @param pitch one digit per kana, 0..2
         */
        @JvmStatic
        fun parse(reading: String, nasal: String, pitch: String): PitchAccent {
            // One digit per char: the reading はし needs a two-digit pitch, e.g. "20", which is high
            // with the drop after は, then low.
            require(pitch.length == reading.length) { "Parameter pitch: invalid value $pitch: must have one digit per char of $reading" }
            require(nasal.isEmpty() || nasal.length == reading.length) { "Parameter nasal: invalid value $nasal: must have one digit per char of $reading" }
            val data = PitchData(BitSet())
            // digitToInt throws IllegalArgumentException for a char that is not a digit.
            pitch.forEachIndexed { i, c -> data.setPitch(i, reading.length, c.digitToInt().toByte()) }
            // Any digit other than 0 marks that kana as nasal.
            nasal.forEachIndexed { i, c -> data.setNasal(i, reading.length, c != '0') }
            return PitchAccent(reading, data)
        }
    }
}

/*
 * Checks that PitchAccent.parse renders rise, drop and nasal marks into the kana, and gives one
 * pitch value per position.
 */
package sk.quabevan.aedict.kanji

import org.junit.Assert.assertEquals
import org.junit.Test

class PitchAccentTest {
    @Test
    fun marksRiseDropAndNasal() {
        assertEquals("ꜛはしꜜ", PitchAccent.parse("はし", "", "12").toString())
        val kagami = PitchAccent.parse("かがみ", "010", "011")
        assertEquals("かꜛが${nasalMarker}み", kagami.toString())
        // The pitch of each of the three positions of かがみ, read back as ints.
        assertEquals(listOf(0, 1, 1), (0..2).map { kagami.getPitch(it).toInt() })
    }
}

/*
 * Tests stroke lookup for kanji through SodCache, and checks that SodIndex throws IOException when
 * built over a small hand-written index. That index is written with DataOutputStream.
 */
package sk.quabevan.aedict3.util.sod

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import sk.quabevan.aedict.search.Dictionaries

class SodIndexTest {
    @Test
    fun strokesOfAKanjiComeFromTheDownloadedDiagrams() {
        Dictionaries.use()
        val sod = SodCache { it }
        // 人 has two stroke paths; a kanji that is not in the data gives null.
        assertEquals(listOf("M54,14L20,94", "M52,42L94,92"), sod['人'])
        assertNull(sod['猫'])
    }

    @Test(expected = IOException::class)
    fun anIndexPointingPastTheFileIsRejected() {
        val bytes = ByteArrayOutputStream().also {
            // The stream is 14 bytes long: an int, a char and two ints.
            DataOutputStream(it).run { writeInt(1); writeChar('人'.code); writeInt(14); writeInt(100) }
        }.toByteArray()
        SodIndex({ ByteArrayInputStream(bytes) }, bytes.size.toLong())
    }
}

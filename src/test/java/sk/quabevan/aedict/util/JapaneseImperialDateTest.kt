/*
 * Converts imperial-era years both ways. Parsing accepts kanji numerals and a space before the
 * number, and a Gregorian year prints in romanized and in Japanese era form.
 */
package sk.quabevan.aedict.util

import org.junit.Assert.assertEquals
import org.junit.Test

class JapaneseImperialDateTest {
    @Test
    fun convertsImperialYears() {
        assertEquals(2018, JapaneseImperialDate.parseJp("平成三十年").gregorianYear)
        // Meiji 3 is 1870, so Meiji 1 is 1868.
        assertEquals(1870, JapaneseImperialDate.parseJp("明治 3年").gregorianYear)
        assertEquals("1926 (Shōwa 1)", JapaneseImperialDate(1926).toString())
        assertEquals("令和2年", JapaneseImperialDate(2020).imperial)
    }
}

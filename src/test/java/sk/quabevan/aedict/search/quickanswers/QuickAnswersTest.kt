/*
 * Checks that the generic search answers years and old units of measure directly. Each answer is
 * shown as its first reading followed by its one-line English sense.
 */
package sk.quabevan.aedict.search.quickanswers

import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.search.Dictionaries
import sk.quabevan.aedict.search.JMDictQuery
import sk.quabevan.aedict.util.Language

class QuickAnswersTest {
    @Before
    fun setUp() = Dictionaries.use()

    private fun answers(term: String) = JMDictQuery.Builder(IRomanization.HEPBURN, Language.ENGLISH).forGenericEnJpTerm(term)!!
        .search(AtomicBoolean()).map { it.ref.readings.first() + ": " + it.ref.jmDictEntry!!.getSenseOneLiner(Language.ENGLISH, false) }

    @Test
    fun quickAnswers() {
        // A Gregorian year gives the imperial year: 2019 is Reiwa 1.
        assertEquals(listOf("令和1年: 2019 (Reiwa 1)"), answers("2019"))
        // Parsing works the other way too: an era year in kanji numerals gives the Gregorian year.
        assertEquals(listOf("平成30年: 2018 (Heisei 30)"), answers("平成三十年"))
        // Amounts are converted to metric: 2 shaku gives 60.6 cm, so one shaku is 30.3 cm here.
        assertEquals(listOf("2尺: 2.0 尺 (shaku) = 60.6 cm"), answers("2尺"))
        assertEquals(listOf("1里: 1.0 里 (ri) = 3.927 km"), answers("1里"))
        // One kin is 600 g here, doubled to 1200.0 g.
        assertEquals(listOf("2斤: 2.0 斤 (kin) = 1200.0 g"), answers("2斤"))
    }
}

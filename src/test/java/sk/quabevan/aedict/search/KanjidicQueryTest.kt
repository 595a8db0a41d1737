/*
 * Checks the kanji-dictionary searches: by reading, by meaning with JLPT and grade filters, by
 * SKIP code, by parts with numeric bounds, by direct junctures, and by grade lists in each sort
 * order. Each query's hits are joined into one string of kanji, so both the set and the order are
 * compared.
 */
package sk.quabevan.aedict.search

import java.util.EnumSet
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.JLPTLevel
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.SkipCode
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.kanji.JpCharacter
import sk.quabevan.aedict.kanji.Kanji

class KanjidicQueryTest {
    private val canceled = AtomicBoolean()

    @Before
    fun setUp() = Dictionaries.use()

    /**
     * The !! expects every hit to carry a kanjidic entry.
     */
    private fun ITermQuery.kanji() = search(canceled).joinToString("") { it.ref.kanjidicEntry!!.kanji.kanji() }

    /**
     * Both matchers and the romanization are fixed, so only the term and the two filters vary
     * between calls.
     */
    private fun search(term: String, jlpt: JLPTLevel? = null, grade: Int? = null) =
        KanjidicQuery.search(term, MatcherEnum.StartsWith, MatcherEnum.Exact, IRomanization.HEPBURN, jlpt, grade)!!.kanji()

    @Test
    fun kanjiSearch() {
        assertEquals("一人", search("hito"))
        assertEquals("林", search("rin"))
        assertEquals("木", search("tree"))
        assertEquals("体", search("body", JLPTLevel.N4, 2))
        // 体 is absent under N5, so the JLPT filter applies.
        assertEquals("", search("body", JLPTLevel.N5))
        // 猫 yields nothing, so only the kanji found in the dictionary come back.
        assertEquals("本", KanjidicQuery.resolve(listOf(Kanji("本"), Kanji("猫")), null, null).kanji())
        assertEquals("休", KanjidicQuery.skip(SkipCode.parse("1-2-4")).kanji())
        assertEquals("木本休体林", KanjidicQuery.findByParts("木", null, null).kanji())
        // With both numeric bounds set to 6, only 休 remains of the kanji holding both 人 and 木.
        assertEquals("休", KanjidicQuery.findByParts("人木", 6, 6).kanji())
        assertEquals("本休林", KanjidicQuery.directJunctures(JpCharacter('木')).kanji())
        // grade 2, JLPT N4 or Heisig lesson 1, in each order
        val byGrade = listOf(KanjidicQuery.SORT_LEAST_STROKES_FIRST, KanjidicQuery.SORT_MOST_COMMON_FIRST, KanjidicQuery.SORT_JLPT_THEN_MOST_COMMON_FIRST,
            KanjidicQuery.SORT_LEAST_HEISIG3_FIRST, KanjidicQuery.SORT_LEAST_HEISIG6_FIRST)
            .map { KanjidicQuery.searchByGrade(setOf(2), EnumSet.of(JLPTLevel.N4), setOf(1), it).kanji() }
        // The Heisig 3 and Heisig 6 orders agree on these five kanji.
        assertEquals(listOf("一口日体林", "日一体口林", "日一口体林", "一口日林体", "一口日林体"), byGrade)
    }
}

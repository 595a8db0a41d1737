/*
 * Checks example-sentence searches and sentence analysis on the shared dictionaries.
 * analyzeByWords splits a sentence into dictionary words with their character ranges.
 * SentenceReadingResolver turns those words into a kana reading and furigana markup.
 */
package sk.quabevan.aedict.search

import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.util.Language

class SentencesTest {
    private val canceled = AtomicBoolean()

    @Before
    fun setUp() = Dictionaries.use()

    @Test
    fun examples() {
        val b = ExamplesQuery.Builder(IRomanization.HEPBURN, Language.ENGLISH)
        // A romaji dictionary form finds the sentence holding the conjugated 食べました.
        assertEquals(listOf("私は寿司を食べました。"), b.forGenericEnJpTerm("taberu")!!.search(canceled).words())
        assertEquals(listOf("この本は高い。"), b.forGenericEnJpTerm("book")!!.search(canceled).words())
        val nihon = JMDictQuery.forJpTerm("日本", MatcherEnum.Exact, linkedSetOf(DictionaryID.EDICT_JB)).search(canceled)[0].ref
        // Examples are looked up from the entry that the exact search for 日本 returned.
        assertEquals(listOf("私は日本の学校に行く。"), ExamplesQuery.examplesFor(nihon, Language.ENGLISH, 10)!!.search(canceled).words())
    }

    @Test
    fun analysis() {
        val sentence = "私は日本の学校に行く"
        val words = SentenceAnalyzer(mutableSetOf(DictionaryID.EDICT_JB), true).analyzeByWords(sentence, canceled)
        // Ranges are inclusive character indexes into the sentence: 日本 covers 2..3 and 行く covers
        // 8..9.
        assertEquals(listOf("私 0..0", "は 1..1", "日本 2..3", "の 4..4", "学校 5..6", "に 7..7", "行く 8..9"),
            words.map { "${it.origin} ${it.analyzedWordPositionInSentence}" })
        val resolved = SentenceReadingResolver.resolve(sentence, words)
        // The reading joins the readings of the words in sentence order, with kana kept as
        // written.
        assertEquals("わたしはにほんのがっこうにいく", resolved.reading)
        // Braces pair each kanji run with its reading. In 行く only 行 gets い, and the okurigana く
        // stays outside.
        assertEquals("{私;わたし}は{日本;にほん}の{学校;がっこう}に{行;い}く", resolved.getFuriganaViewForm())
    }
}

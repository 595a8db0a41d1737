/*
 * Runs JMDict searches against the shared downloaded dictionaries. They go through the generic
 * builder, which takes kana, romaji, kanji, English, wildcards or a whole sentence. They also go
 * through the factory queries for exact terms, kanji with a reading, related words and sets of
 * kanji. Each result is reduced to the first kanji form or reading of each entry, so the order of
 * hits is part of every check.
 */
package sk.quabevan.aedict.search

import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.util.Language

/** The first kanji form, or reading, of each entry. */
fun List<EntryInfo>.words() = map { it.ref.kanjis.firstOrNull() ?: it.ref.readings.first() }

class JMDictQueryTest {
    /**
     * Never set, so no search is cancelled partway.
     */
    private val canceled = AtomicBoolean()
    /**
     * The factory queries search this one dictionary only.
     */
    private val edict = linkedSetOf(DictionaryID.EDICT_JB)

    @Before
    fun setUp() = Dictionaries.use()

    /**
     * The !! expects the builder to return a query for every term used here.
     */
    private fun search(term: String) = JMDictQuery.Builder(IRomanization.HEPBURN, Language.ENGLISH).forGenericEnJpTerm(term)!!.search(canceled)

    @Test
    fun wordSearch() {
        assertEquals(listOf("本", "本日"), search("ほん").words())
        // The romaji is converted with Hepburn first, so hon finds what ほん finds.
        assertEquals(listOf("本", "本日"), search("hon").words())
        assertEquals(listOf("日本", "日本刀"), search("日本").words())
        // An English word finds entries by their meaning.
        assertEquals(listOf("木", "大木"), search("tree").words())
        // a leading * drops the anchor at the start; common words come first
        assertEquals(listOf("日", "日本", "休日", "本日", "日本刀"), search("*日").words())
        // A trailing * allows any ending. ? allows exactly one more character, so 日 alone and 日本刀
        // both drop out.
        assertEquals(listOf("日", "日本", "日本刀"), search("日*").words())
        assertEquals(listOf("日本"), search("日?").words())
        // long vowels left out of the romaji
        assertEquals(listOf("東京"), search("tokyo").words())
        assertEquals(listOf("学校"), search("gakko").words())
        // nothing matches the whole sentence: it is analysed word by word
        val analysed = search("私は日本の学校に行く")
        // The first hit carries the remark that marks a sentence-analysis result.
        assertEquals(JMDictQuery.SENTENCE_ANALYSIS_FALLBACK, analysed[0].remark)
        assertEquals(listOf("私", "は", "日本", "の", "学校", "に", "行く"), analysed.words())
    }

    /** Needs the deinflection of a conjugated form. */
    @Test
    fun conjugatedForm() {
        // The dictionary form comes first for the conjugated form, whether it is written in kanji
        // and kana or in romaji.
        assertEquals("食べる", search("食べました").words()[0])
        assertEquals("食べる", search("tabemashita").words()[0])
    }

    @Test
    fun entryQueries() {
        val nihon = JMDictQuery.forJpTerm("日本", MatcherEnum.Exact, edict).search(canceled)
        assertEquals(listOf("日本"), nihon.words())
        // Every word here that holds 本 reads it ほん: 本, 日本 as にほん, 本日 as ほんじつ and 日本刀.
        assertEquals(listOf("本", "日本", "本日", "日本刀"), JMDictQuery.kanjiWithReading(Kanji("本"), "ほん", edict).search(canceled).words())
        // No word reads 本 as に, so the result is an empty list, not null.
        assertEquals(listOf<String>(), JMDictQuery.kanjiWithReading(Kanji("本"), "に", edict).search(canceled).words())
        // Takes the entry found by the exact search and lists the words that start like it, that
        // entry included.
        assertEquals(listOf("日本", "日本刀"), JMDictQuery.buddiesOf(nihon[0].ref.jmDictEntry!!, null, edict, MatcherEnum.StartsWith)!!.search(canceled).words())
        // Only words holding both 日 and 本, in either order.
        assertEquals(listOf("日本", "本日", "日本刀"), JMDictQuery.containingKanjis(listOf(Kanji("日"), Kanji("本")), edict).search(canceled).words())
        // words with the most of the kanji, then a kanji no word holds, from the kanji dictionary
        val scratchpad = ScratchpadQuery("日本木".map { Kanji(it) }, edict, null).search(canceled)
        assertEquals(listOf("日本", "木"), scratchpad.words())
        assertEquals(listOf(false, true), scratchpad.map { it.ref.kanjidicEntry != null })
        // The lone kanji resolves to a kanji-dictionary entry and the reading to a word entry.
        val resolved = JpResolverQuery(linkedSetOf("本", "にほん"), edict).search(canceled)
        assertEquals(listOf("本", "日本"), resolved.words())
        assertEquals(listOf(true, false), resolved.map { it.ref.kanjidicEntry != null })
    }
}

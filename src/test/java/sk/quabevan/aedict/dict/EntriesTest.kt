/*
 * Defines sample entries of the three entry kinds, a word, a kanji and an example sentence, for
 * the tests of the dict package. It then checks that each entry, and an EntryRef to it, reads back
 * equal after both writing and boxing. KanjiTest and EntryVariableTest reuse these samples.
 */
package sk.quabevan.aedict.dict

import java.util.EnumSet
import org.junit.Assert.assertEquals
import org.junit.Test
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.kanji.Heisig
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.kanji.PitchAccent
import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Language
import sk.quabevan.aedict.util.Writable
import sk.quabevan.aedict.util.cloneByBoxing
import sk.quabevan.aedict.util.cloneByWrite

/** Entries as the tests of the dict package use them. */
object Entries {
    private fun gloss(text: String) = Gloss().add(Language.ENGLISH, text)

    val taberu = JMDictEntry(
            listOf(JMDictEntry.KanjiData("食べる", true, EnumSet.noneOf(DictCode::class.java), 5, null, EnumSet.of(JMDictEntry.Pri.Ichi1), 12)),
            listOf(JMDictEntry.ReadingData("たべる", null, EnumSet.noneOf(DictCode::class.java), true, null, null, null, -1)
                    .apply { accent = PitchAccent.parse("たべる", "", "012") }),
            listOf(JMDictEntry.Sense(null, null, EnumSet.of(DictCode.v1, DictCode.vt), null, null, gloss("to eat"), listOf(), null, listOf(), listOf())),
            0.5f, JLPTLevel.N5)

    /**
     * Starts from Kanjidic2Entry.mock and copies in only the fields under test, so every other
     * field keeps its mock value.
     */
    val go = Kanjidic2Entry.mock(Kanji('語'), 14, "word").copy(skip = SkipCode(1, 7, 7), grade = 2, onyomi = listOf("ゴ"),
            kunyomi = listOf("かた.る"), radicals = "言", pinyin = listOf("yu3"), freqNewspaper = 301,
            heisig = Heisig(347, 355, 14, gloss("language")))

    /**
     * The last argument gives the sentence's readings in the {kanji;reading} notation that
     * FuriganaTest also uses.
     */
    val example = ExamplesEntry(gloss("I eat."), "私は食べる。", "わたしはたべる。", listOf(ExamplesEntry.Word("食べる", "たべる", "食べる")),
            1234, "{私;わたし}は{食;た}べる。")
}

class EntriesTest {
    /**
     * Both bounds are needed because cloneByWrite requires Writable and cloneByBoxing requires
     * Boxable; an entry passes only if both clones equal the original.
     */
    private inline fun <reified T> assertRoundTrips(e: T) where T : Writable, T : Boxable {
        assertEquals(e, e.cloneByWrite())
        assertEquals(e, e.cloneByBoxing())
    }

    @Test
    fun eachEntryReadsBackEqualAfterWriteAndBox() {
        assertRoundTrips(Entries.taberu)
        assertRoundTrips(Entries.go)
        assertRoundTrips(Entries.example)
        // The typed null picks the EntryRef.of overload that takes a DictionaryMeta; the kanji
        // entry below uses the one without it.
        assertRoundTrips(EntryRef.of(Entries.taberu, null as DictionaryMeta?))
        assertRoundTrips(EntryRef.of(Entries.go))
        assertRoundTrips(EntryRef.of(Entries.example, null as DictionaryMeta?))
        // Checks the reading's pitch accent after boxing through its printed form, with the marks
        // placed inside the reading.
        assertEquals("たꜛべるꜜ", Entries.taberu.cloneByBoxing().reading[0].accent.toString())
    }
}

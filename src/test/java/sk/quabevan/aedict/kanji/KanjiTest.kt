/*
 * Builds a small Lucene kanji index in a temporary folder and points DictionaryFS.ROOT at it. It
 * then checks lookups that read the index: part trees, search by parts, JLPT level and Heisig
 * lesson. It also checks values held in the sample entry and in the radical and part tables. ROOT
 * is reset after each test so no other test sees this index.
 */
package sk.quabevan.aedict.kanji

import java.io.File
import org.apache.lucene.analysis.standard.StandardAnalyzer
import org.apache.lucene.document.Document
import org.apache.lucene.document.Field
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.store.FSDirectory
import org.apache.lucene.util.Version
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import sk.quabevan.aedict.dict.Entries
import sk.quabevan.aedict.dict.JLPTLevel
import sk.quabevan.aedict.dict.Kanjidic2Entry
import sk.quabevan.aedict.dict.download.DictionaryFS
import sk.quabevan.aedict.util.Language
import sk.quabevan.aedict.util.writeToBytes

class KanjiTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Each part becomes its base-36 code point and the codes are joined with spaces, which is the
     * form the parts and dparts fields hold.
     */
    private fun codes(parts: String) = parts.map { JpCharacter(it).base36EncodedCodePoint }.joinToString(" ")

    /** A kanji dictionary index of the given kanji with their fields, where the app looks for it. */
    private fun index(vararg kanji: Pair<Kanjidic2Entry, Map<String, String>>) {
        // The empty stop word set keeps the analyzer from dropping any field value.
        val config = IndexWriterConfig(Version.LUCENE_30, StandardAnalyzer(Version.LUCENE_30, emptySet<Any>()))
        // The index is written to the folder path KANJIDIC2/null under the root.
        IndexWriter(FSDirectory.open(File(tmp.root, "KANJIDIC2/null")), config).use { writer ->
            for ((entry, fields) in kanji) writer.addDocument(Document().apply {
                add(Field("kanji", entry.kanji.kanji(), Field.Store.YES, Field.Index.ANALYZED))
                fields.forEach { (name, value) -> add(Field(name, value, Field.Store.YES, Field.Index.ANALYZED)) }
                // The obj field holds the whole entry written as bytes.
                add(Field("obj", entry.writeToBytes()))
            })
        }
        // ROOT is set only after use has closed the writer, so lookups read a finished index.
        DictionaryFS.ROOT = tmp.root
    }

    @After
    fun noDictionary() {
        // ROOT is global, and leaving it set would point later tests at a folder that has been
        // deleted.
        DictionaryFS.ROOT = null
    }

    @Test
    fun partTreeJlptAndHeisig() {
        index(Entries.go to mapOf("jlpt" to "5", "hl" to "14", "parts" to codes("口五言吾"), "dparts" to codes("言吾")),
                Kanjidic2Entry.mock(Kanji('吾'), 7) to mapOf("parts" to codes("五口"), "dparts" to codes("五口")),
                Kanjidic2Entry.mock(Kanji('言'), 7) to mapOf("parts" to codes("言口"), "dparts" to codes("口")))
        val go = Kanji("語")
        // The tree follows the dparts fields: 語 holds 言 and 吾, 言 holds 口, and 吾 holds 五 and 口.
        assertEquals("語[言[口], 吾[五, 口]]", go.getPartTree().toString())
        // Of the parts of 語, the ones that have parts of their own, 吾 and 言, come before 口 and 五.
        assertEquals("吾言口五", go.partsSortedContainerFirst)
        // Only 語 and 吾 list both 口 and 五 in their parts field; 言 lists 口 but not 五.
        assertEquals(setOf(Kanji('語'), Kanji('吾')), Parts.getKanjisWithParts(charArrayOf('口', '五')))
        assertEquals(JLPTLevel.N5, go.jlptLevel)
        // 吾 is indexed without a jlpt field, so its level is null.
        assertNull(Kanji('吾').jlptLevel)
        // The hl field value 14 puts 語 in lesson 14.
        assertEquals("語", Heisig.kanjisForLesson(14))
        // Argument 6 selects the entry's second number, 355, rather than 347.
        assertEquals(355, Entries.go.heisig!!.getHeisigNumber(6))
        // The entry has only an English gloss, and that English keyword is what comes back for the
        // ger language.
        assertEquals("language", Entries.go.heisig!!.getKeywords(Language("ger")))
        assertEquals(30, Radicals2.getRadicalNumber(Kanji('口')))
        assertEquals(3, Parts.getPart('口')!!.strokes)
    }
}

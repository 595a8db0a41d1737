/*
 * Imports a notepad stored in a preferences XML string. Its text holds one word per line: optional
 * kanji, a bracketed reading, then slash-separated senses. The test checks the entries the first
 * category holds after parsing.
 */
package sk.quabevan.aedict.dict

import java.util.EnumSet
import org.junit.Assert.assertEquals
import org.junit.Test
import sk.quabevan.aedict.util.Language

class Aedict2NotepadTest {
    @Test
    fun importsOldNotepadFromPreferences() {
        val xml = """<?xml version='1.0' encoding='utf-8' standalone='yes' ?>
            <map><string name="notepad">食べる [たべる] /(v1,vt) (1) to eat/(2) to live on/(P)/
            ありがとう /(int) thank you/</string></map>"""
        val refs = Aedict2Notepad.importNotepadFromPrefsXml(xml).getCategory(0)
        // The first line has both kanji and a bracketed reading, and each appears once in the
        // result.
        val taberu = refs[0].jmDictEntry!!
        assertEquals(listOf("食べる", "たべる"), (taberu.kanjis + taberu.readings).toList())
        assertEquals(listOf("to eat", "to live on"), taberu.senses[Language.ENGLISH])
        // The leading (v1,vt) becomes the part-of-speech codes of the first sense, while the
        // numbered markers and (P) are left out of the glosses above.
        assertEquals(EnumSet.of(DictCode.v1, DictCode.vt), taberu.senses_2[0].pos)
        val arigatou = refs[1].jmDictEntry!!
        assertEquals(listOf("ありがとう"), (arigatou.kanjis + arigatou.readings).toList())
        // The (int) before the gloss is not turned into a code; it stays in the one-liner text.
        assertEquals("(int) thank you", arigatou.getSenseOneLiner(Language.ENGLISH, true))
    }
}

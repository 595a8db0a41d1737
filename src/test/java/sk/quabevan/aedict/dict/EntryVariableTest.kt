/*
 * Checks that an EntryVariable.Formatter parsed from a template fills each %name% with a value
 * from the entry or from the Context, here for the taberu sample entry. The Context returns fixed
 * values, so the expected string is fully known.
 */
package sk.quabevan.aedict.dict

import org.junit.Assert.assertEquals
import org.junit.Test
import sk.quabevan.aedict.EntryVariable
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.util.Language

class EntryVariableTest {
    private val context = object : EntryVariable.Context {
        override fun getTagColor(entry: EntryInfo): Int? = null
        override val dictLang = Language.ENGLISH
        override val samplesDictLang = Language.ENGLISH
        override fun getNotepadCategory(entry: EntryInfo) = "verbs"
        override fun getTag(entry: EntryInfo) = "food"
        override fun formatDeinflections(entry: EntryInfo) = ""
        override val customExportSeparator = "|"
    }

    @Test
    fun formatterFillsVariables() {
        // In this Kotlin string \\t is a backslash followed by t, which the formatter turns into a
        // real tab.
        val formatter = EntryVariable.Formatter.parse("%kanji%\\t%reading% %furigana% %grammar_codes_short% %foo% %tag%/%notepad_category%: %sense%")
        val info = EntryInfo(EntryRef.of(Entries.taberu, null as DictionaryMeta?), null, null)
        // Hepburn romanizes the reading, furigana pairs the kanji with a romaji reading, the
        // grammar codes also head the sense text, and the unknown %foo% stays as written.
        assertEquals("食べる\ttaberu {食;ta}beru (P, v1, vt) %foo% food/verbs: (P, v1, vt) to eat",
                EntryVariable.Processor(IRomanization.HEPBURN, formatter, context).format(info))
    }
}

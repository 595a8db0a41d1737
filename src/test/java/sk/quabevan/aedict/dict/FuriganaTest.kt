/*
 * Checks how RubyFurigana splits a word's reading over its kanji, and the text forms it produces:
 * the brace notation, the bracket notation and HTML ruby. It also checks that parsing the brace
 * notation gives back an equal value.
 */
package sk.quabevan.aedict.dict

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import sk.quabevan.aedict.kanji.Kanji

class FuriganaTest {
    @Test
    fun splitsReadingOverKanjiInEachForm() {
        // Kana that appear in both the word and the reading anchor the split, so た goes to 食 and
        // もの to 物, and べ stays plain.
        val furigana = RubyFurigana("食べ物", "たべもの").toFurigana(false)!!
        assertEquals("{食;た}べ{物;もの}", furigana.format())
        assertEquals("食[た]べ物[もの]", furigana.format(RubyFurigana.FORMATTER_ANKI))
        assertEquals("<ruby><rb>食</rb><rp>(</rp><rt>た</rt><rp>)</rp></ruby>べ<ruby><rb>物</rb><rp>(</rp><rt>もの</rt><rp>)</rp></ruby>",
                RubyFurigana("食べ物", "たべもの").format(RubyFurigana.FORMATTER_HTML))
        assertEquals(furigana, FuriganaString.parse("{食;た}べ{物;もの}", RubyFurigana.FORMATTER_FURIGANA_VIEW))
        // toString drops the readings and returns the word alone.
        assertEquals("食べ物", furigana.toString())
    }

    @Test
    fun exactSplitUsesTheWholeReadingOrNone() {
        val readings = mapOf(Kanji('生') to listOf("い", "せい"), Kanji('物') to listOf("もの", "ぶつ"))
        // Each kanji takes one of its listed readings, and せい plus ぶつ cover the reading exactly.
        assertEquals("{生;せい}{物;ぶつ}", RubyFurigana("生物", "せいぶつ").toFuriganaExact2(readings)!!.format())
        // い is taken for 生 and leaves き that no kanji reads: no split, rather than one that drops き
        assertNull(RubyFurigana("生", "いき").toFuriganaExact2(readings))
    }
}

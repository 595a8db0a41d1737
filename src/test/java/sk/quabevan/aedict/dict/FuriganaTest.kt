package sk.quabevan.aedict.dict

import org.junit.Assert.assertEquals
import org.junit.Test

class FuriganaTest {
    @Test
    fun splitsReadingOverKanjiInEachForm() {
        val furigana = RubyFurigana("食べ物", "たべもの").toFurigana(false)!!
        assertEquals("{食;た}べ{物;もの}", furigana.format())
        assertEquals("食[た]べ物[もの]", furigana.format(RubyFurigana.FORMATTER_ANKI))
        assertEquals("<ruby><rb>食</rb><rp>(</rp><rt>た</rt><rp>)</rp></ruby>べ<ruby><rb>物</rb><rp>(</rp><rt>もの</rt><rp>)</rp></ruby>",
                RubyFurigana("食べ物", "たべもの").format(RubyFurigana.FORMATTER_HTML))
        assertEquals(furigana, FuriganaString.parse("{食;た}べ{物;もの}", RubyFurigana.FORMATTER_FURIGANA_VIEW))
        assertEquals("食べ物", furigana.toString())
    }
}

/*
 * Checks each romanization in both directions on sample phrases, and checks detection of romaji
 * that has no kana equivalent.
 */
package sk.quabevan.aedict.kanji

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RomanizationTest {
    @Test
    fun hepburnBothWays() {
        val r = RomanizationEnum.Hepburn.r
        // Hepburn output: ん before b stays n, っ doubles the next consonant, ん before や takes an
        // apostrophe, を gives o, the katakana long mark gives a hyphen, and kanji pass through
        // unchanged.
        assertEquals("shinbun gakkou matcha hon'ya fujisan okaku ko-hi- 漢字", r.toRomaji("しんぶん がっこう まっちゃ ほんや ふじさん をかく コーヒー 漢字"))
        // Input is looser than output: m before b, a capital letter and an n before a vowel are
        // all read, and di gives ぢ.
        assertEquals("しんぶん きょうと まっちゃ ほんや こんにちは ぢ", r.toHiragana("Shimbun kyouto matcha hon'ya konnichiha di"))
        assertEquals("コーヒー", r.toKatakana("ko-hi-"))
    }

    @Test
    fun nihonShikiBothWays() {
        val r = RomanizationEnum.NihonShiki.r
        // Nihon-shiki keeps ぢ, づ and を apart as di, du and wo, so both directions give back the
        // same text.
        assertEquals("huzisan tidimu tuduku wo syasin", r.toRomaji("ふじさん ちぢむ つづく を しゃしん"))
        assertEquals("ふじさん ちぢむ つづく を しゃしん", r.toHiragana("huzisan tidimu tuduku wo syasin"))
    }

    @Test
    fun kunreiShikiBothWays() {
        val r = RomanizationEnum.KunreiShiki.r
        assertEquals("tizimu tuzuku o syasin", r.toRomaji("ちぢむ つづく を しゃしん"))
        // Kunrei-shiki writes ぢ and づ as zi and zu and を as o, so reading back gives じ, ず and お,
        // and the round trip loses them.
        assertEquals("ちじむ つずく お しゃしん", r.toHiragana("tizimu tuzuku o syasin"))
    }

    @Test
    fun untranslatableRomajiAndNoRomanization() {
        assertTrue(IRomanization.HEPBURN.containsUntranslatableRomaji("qwerty"))
        assertFalse(IRomanization.HEPBURN.containsUntranslatableRomaji("sushi"))
        // NoRomanization returns the kana unchanged from toRomaji.
        assertEquals("すし", RomanizationEnum.NoRomanization.r.toRomaji("すし"))
    }
}

/*
 * k2h and h2k shift each mapped char by the fixed distance between the two blocks and copy every
 * other char, so the output is always as long as the input.
 */
package sk.quabevan.aedict.kanji

/**
 * Maps katakana to hiragana and back, char by char. ヷヸヹヺ, ー and half-width katakana have no
 * counterpart and stay as they are.
 */
object KatakanaToHiragana {
    /**
     * ア minus あ is 0x60, so カ at U+30AB maps to か at U+304B.
     */
    private const val OFFSET = 'ア' - 'あ'

    /**
     * ァ..ヶ and ぁ..ゖ line up one to one, as do ヽヾ and ゝゞ.
     */
    private fun Char.isMappedKatakana() = this in 'ァ'..'ヶ' || this == 'ヽ' || this == 'ヾ'
    private fun Char.isMappedHiragana() = this in 'ぁ'..'ゖ' || this == 'ゝ' || this == 'ゞ'

    @JvmStatic
    fun k2h(katakana: String): String = String(CharArray(katakana.length) {
        katakana[it].let { c -> if (c.isMappedKatakana()) c - OFFSET else c }
    })

    @JvmStatic
    fun h2k(hiragana: String): String = String(CharArray(hiragana.length) {
        hiragana[it].let { c -> if (c.isMappedHiragana()) c + OFFSET else c }
    })
}

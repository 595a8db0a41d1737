/*
 * Static entry points for Java that forward to the Kotlin extension functions on Int and String.
 */
package sk.quabevan.aedict.kanji

/**
 * The kanji helpers that Java code calls.
 */
object KanjiUtils {
    /** Kana or kanji. */
    @JvmStatic
    fun isJapaneseChar(codePoint: Int): Boolean = codePoint.isJpChar()

    @JvmStatic
    fun getKanjis(text: String): List<Kanji> = text.getKanjis()
}

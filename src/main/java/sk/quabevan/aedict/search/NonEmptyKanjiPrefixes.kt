/*
 * Returns the leading run of kanji code points, which is empty when the first code point is not a
 * kanji.
 */
package sk.quabevan.aedict.search

import sk.quabevan.aedict.kanji.isKanji
import sk.quabevan.aedict.util.codePoints

internal object NonEmptyKanjiPrefixes: (String) -> String {
  override fun invoke(kanjis: String): String {
    val prefix = kanjis.codePoints.takeWhile { codepoint -> codepoint.isKanji() }
    // Rebuilding from code points keeps kanji outside the BMP intact.
    return String(prefix.toIntArray(), 0, prefix.size);
  }
}

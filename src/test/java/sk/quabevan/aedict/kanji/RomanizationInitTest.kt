/*
 * Checks that the first access to a kana table of the Hepburn object still leaves
 * IRomanization.HEPBURN and the enum's Hepburn value holding that same instance. assertSame fails
 * if either one is left null or refers to a second instance.
 */
package sk.quabevan.aedict.kanji

import org.junit.Assert.assertSame
import org.junit.Test

/** In a class of its own, so that nothing else has touched the romanizations in this JVM. */
class RomanizationInitTest {
    @Test
    fun theConstantsAreSetWhenAKanaTableIsTouchedFirst() {
        IRomanization.Hepburn.HIRAGANA_CHARACTERS
        assertSame(IRomanization.Hepburn, IRomanization.HEPBURN)
        assertSame(IRomanization.Hepburn, RomanizationEnum.Hepburn.r)
    }
}

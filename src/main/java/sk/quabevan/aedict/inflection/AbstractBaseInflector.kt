/*
 * Subclasses give one verb form as endings; inflect romanizes the verb, picks its class from the
 * VerbType, cuts the dictionary ending where a class needs it and appends the subclass's ending.
 * The protected helpers give the stems that the ichidan, godan and -aru endings are added to.
 */
package sk.quabevan.aedict.inflection

import sk.quabevan.aedict.kanji.IRomanization

/**
 * Makes one stem or form of a verb. [inflect] takes the verb in kana, kanji or Nihon-shiki romaji
 * and gives Nihon-shiki romaji; the inflect* functions get the verb already in romaji, and the
 * kuru and suru ones give the form of kuru or suru alone.
 */
abstract class AbstractBaseInflector {
    abstract fun getName(): String

    open fun inflect(verb: String, type: VerbType): String {
        val romaji = IRomanization.NIHON_SHIKI.toRomaji(verb)
        // The order matters: zuru and the plain suru case are reached only by types none of the
        // earlier tests claim.
        return when {
            type.isIchidan() -> inflectIchidan(romaji)
            // In 来る the kanji stands for the first syllable of each form: ko, ki or ku.
            type.isKuru() -> if (romaji.endsWith("kuru")) romaji.dropLast(4) + inflectKuru() else romaji.dropLast(2) + inflectKuru().drop(2)
            type.isSuruClass() -> romaji.removeSuffix("suru") + inflectSuruSpecial()
            type.isV5aru() -> inflectV5aru(romaji)
            type.isGodan() -> inflectGodan(romaji)
            // The four letters zuru are replaced, e.g. kanzuru keeps kan.
            romaji.endsWith("zuru") -> romaji.dropLast(4) + inflectZuru()
            // suru itself, a verb ending in suru, or a noun that takes suru
            else -> romaji.removeSuffix("suru") + inflectSuru()
        }
    }

    protected abstract fun inflectIchidan(verb: String): String
    protected abstract fun inflectGodan(verb: String): String
    protected abstract fun inflectV5aru(verb: String): String
    /**
     * Must give the whole form of kuru, starting with a two-letter syllable: for 来ru inflect keeps
     * 来 and drops those two letters, and for kana kuru it appends the whole form in place of kuru.
     */
    protected abstract fun inflectKuru(): String
    protected abstract fun inflectZuru(): String
    protected abstract fun inflectSuru(): String
    protected abstract fun inflectSuruSpecial(): String

    /**
     * The ichidan stem: taberu gives tabe.
     */
    protected fun getIchidanForm1(verb: String): String = verb.removeSuffix("ru")

    /**
     * The godan stem, without the final u: kaku gives kak, kau gives ka.
     */
    protected fun stripGodan(verb: String): String = verb.dropLast(1)

    /**
     * The stem of an -aru verb, without the final u: kudasaru gives kudasar.
     */
    protected fun stripV5aru(verb: String): String = verb.dropLast(1)
}

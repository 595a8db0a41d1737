package sk.quabevan.aedict.inflection

import sk.quabevan.aedict.dict.DictCode
import sk.quabevan.aedict.dict.JMDictEntry

private fun lessonOld(lesson: Int) = "http://lessons.example/language/jpverbs/lesson${lesson}"
internal fun lesson2(lesson: Int) = "http://lessons.example/language/verbs.htm#${lesson.toString().padStart(2, '0')}"

/**
 * Reading inflection codes are checked first, then the senses' parts of speech.
 */
fun JMDictEntry.getVerbType(): VerbType? {
    reading.firstNotNullOfOrNull { reading -> reading.inf.firstNotNullOfOrNull { it.verbType }
    }?.let { return it }
    senses.firstNotNullOfOrNull { sense -> sense.pos?.firstNotNullOfOrNull { it.verbType } }
        ?.let { return it }
    return null
}

val DictCode.verbType: VerbType?
    get() {
        if (isGodanVerb() || isIchidanVerb() || isKuruVerb() || isSuruVerb()) {
            return VerbType(this)
        }
        return null
    }

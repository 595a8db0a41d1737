/*
 * Extension functions that decide whether a JMDictEntry can be inflected and build its
 * InflectableBase.
 */
package sk.quabevan.aedict.inflection

import sk.quabevan.aedict.dict.DictCode
import sk.quabevan.aedict.dict.JMDictEntry

/**
 * Vráti základ na časovanie podľa prvého vhodného kódu z čítaní alebo zo slovných druhov, inak <code>null</code>.
 */
fun JMDictEntry.getInflectableBase(): InflectableBase? {
    // Codes on the readings are checked first, one reading at a time, and the first usable code
    // returns. Only after that are the parts of speech in senses_2 checked, and those are always
    // paired with the first reading. A verb code whose ichidan type fails isPossiblyIchidan is
    // skipped, so the InflectableBase constructor never sees it.
    reading.forEach { r ->
        r.inf.forEach {
            it.verbType?.let { if (!(it.isIchidan() && !VerbType.isPossiblyIchidan(r.reading))) return InflectableBase(this, it, null, r) }
            if (it == DictCode.adjix) return InflectableBase(this, null, AdjectiveType.AdjIX, r)
            if (it == DictCode.adji) return InflectableBase(this, null, AdjectiveType.AdjI, r)
            if (it == DictCode.adjna) return InflectableBase(this, null, AdjectiveType.AdjNa, r)
        }
    }
    senses_2.forEach {
        it.pos?.forEach {
            it.verbType?.let { if (!(it.isIchidan() && !VerbType.isPossiblyIchidan(reading[0].reading))) return InflectableBase(this, it, null, reading[0]) }
            if (it == DictCode.adjix) return InflectableBase(this, null, AdjectiveType.AdjIX, reading[0])
            if (it == DictCode.adji) return InflectableBase(this, null, AdjectiveType.AdjI, reading[0])
            if (it == DictCode.adjna) return InflectableBase(this, null, AdjectiveType.AdjNa, reading[0])
        }
    }
    return null
}

fun JMDictEntry.isInflectableVerb() = getVerbType() != null

/**
 * Returns false when the entry has no inflectable base.
 */
fun JMDictEntry.isInflectableAdjective() = getInflectableBase()?.isAdj ?: false

fun JMDictEntry.isIchidan() = getVerbType()?.isIchidan() ?: false

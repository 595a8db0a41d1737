/*
 * Extension helpers that derive display text, titles, glob matches and kanji-character sets from
 * dictionary entries. EntryInfo variants cast the wrapped ref to IDisplayableEntry or IEntry and
 * reuse the entry versions, so the ref must implement that interface.
 */
package sk.quabevan.aedict.dict

import java.util.regex.Pattern
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.kanji.getKanjis
import sk.quabevan.aedict.util.toLinkedSet

fun EntryInfo.getJapaneseOneLiner(romanization: IRomanization = IRomanization.IDENTITY): String {
    return (ref as IDisplayableEntry).getJapaneseOneLiner(romanization)
}

fun IDisplayableEntry.getJapaneseOneLiner(romanization: IRomanization = IRomanization.IDENTITY): String {
    val reading = getJapaneseReading(romanization)
    val kanji = japaneseKanji
    // Kanji "食べる" with reading "たべる" gives "食べる: たべる", a single non-blank part is returned alone,
    // and both blank give "".
    if (kanji.isBlank()) {
        return if (reading.isBlank()) "" else reading
    } else {
        if (reading.isBlank()) return kanji
        return "$kanji: $reading"
    }
}

val IDisplayableEntry.japaneseKanji: String
    get() = this.kanjis.joinToString()

val EntryInfo.japaneseKanji: String
    get() = (ref as IDisplayableEntry).japaneseKanji

fun IEntry.matchesJpGlob(glob: String): Boolean {
    return matchesJp(glob.globToPattern())
}

fun String.globToPattern(caseInsensitive: Boolean = false): Regex {
    // Each '*' becomes ".*", each '?' becomes ".", and every other character is quoted literally,
    // so "食*" matches any string that starts with 食.
    val p = buildString (capacity = length) {
        this@globToPattern.forEach { c ->
            val pp = when (c) {
                '*' -> ".*"
                '?' -> "."
                else -> Pattern.quote(c.toString())
            }
            append(pp)
        }
    }
    return if (caseInsensitive) Regex(p, RegexOption.IGNORE_CASE) else Regex(p)
}

fun IEntry.matchesJp(pattern: Regex): Boolean {
    // Regex.matches requires the whole kanji or reading to match, not just a substring.
    return kanjis.any { pattern.matches(it) } || readings.any { pattern.matches(it) }
}

fun IEntry.getTitle(): String {
         // The title is the first kanji form, or the first reading if there are no kanji, or "" if
         // both are empty.
         return kanjis.elementAtOrElse(0) {
    readings.elementAtOrElse(0) {
            ""
        }
    }
}

fun IDisplayableEntry.getJapaneseKanjiOrReading(romanization: IRomanization = IRomanization.IDENTITY): String {
    return japaneseKanji
        .let { kanji ->
             if (kanji.isBlank()) getJapaneseReading(romanization) else kanji
        }
}

fun IEntry.getKanjiCharsUnique(): LinkedHashSet<Kanji> {
    // Kanji characters from all kanji forms are collected into a LinkedHashSet, so duplicates
    // collapse.
    return kanjis.flatMap { it.getKanjis() }.toLinkedSet()
}

fun List<EntryRef>.containsKanjidicEntriesOnly(): Boolean { 
    // This returns true for an empty list.
    return all { it.kanjidicEntry != null }
}

fun IEntry.getAllKanjis(): Set<Kanji> {
    return kanjis.flatMap { it.getKanjis() }.toSet()
}

fun EntryInfo.getAllKanjis(): Set<Kanji> {
    return (ref as IEntry).getAllKanjis()
}

package sk.quabevan.aedict.dict

import sk.quabevan.aedict.dict.download.DictionaryMeta
import java.util.Collections
import java.util.HashSet

fun List<JMDictEntry>.toEntryRefs(origin: DictionaryMeta?): List<EntryRef> {
    return map { EntryRef.of(it, origin) }
}

fun List<ExamplesEntry>.examplesToEntryRefs(origin: DictionaryMeta?): List<EntryRef> {
    return map { EntryRef.of(it, origin) }
}

fun List<Kanjidic2Entry>.kanjidicToEntryRefs(): List<EntryRef> {
    return map { EntryRef.of(it) }
}

fun MutableList<EntryRef>.removeOldest(preserveCount: Int) {
    require(preserveCount >= 0, { "Parameter preserveCount: invalid value $preserveCount: must be 0 or greater" })

    if (size > preserveCount) {
        // The oldest entries sit at the front, so only the last preserveCount entries are kept.
        subList(0, size - preserveCount).clear()
    }
}

fun MutableList<EntryRef>.addUniqueOnly(indexAt: Int, other: Iterable<EntryRef>): Int {
    var index = indexAt
    var added = 0
    // The set is a snapshot of the existing entries and is never updated, so duplicates within
    // other are all inserted.
    HashSet(this).let { set ->
        for (entry in other) {
            if (entry !in set) {
                add(index, entry)
                index++
                added++
            }
        }
    }
    return added
}

fun MutableList<EntryRef>.addUniqueOnly(e: EntryRef): Int {
    return addUniqueOnly(listOf(e))
}

fun MutableList<EntryRef>.addUniqueOnly(list: Iterable<EntryRef>): Int {
    return addUniqueOnly(size, list)
}

/**
 * Moves the entries in [range] one position up or down, by rotating the range
 * together with the neighbouring entry.
 */
fun MutableList<EntryRef>.moveEntries(range: IntRange, up: Boolean) {
    if (range.isEmpty()) {
        return
    } else if (up) {
        require(range.first > 0, { "Parameter range: invalid value $range: cannot move up, already at start" })
        // For range 2..3, items at 1..3 become [2,3,1], so the entry above the range ends up below
        // it.
        Collections.rotate(subList(range.first - 1, range.last + 1), -1)
    } else {
        require(range.last + 2 <= size, { "Parameter range: invalid value $range: cannot move down, already at end" })
        // For range 2..3, items at 2..4 become [4,2,3], so the entry below the range ends up above
        // it.
        Collections.rotate(subList(range.first, range.last + 2), 1)
    }
}

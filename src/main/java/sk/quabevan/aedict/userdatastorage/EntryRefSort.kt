/*
 * Orders notepad entries for display: each constant sorts plain entry lists and (entry, ID) pairs.
 * ByOrdinal keeps insertion order, while ByFirstCommonReading sorts by a romanized reading key.
 * The captions, in declaration order, are the names offered to the user.
 */
package sk.quabevan.aedict.userdatastorage

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.dict.Kanjidic2Entry
import sk.quabevan.aedict.kanji.IRomanization

@Suppress("IncorrectFormatting", "EnumEntryName")
enum class EntryRefSort(val caption: String) {
    ByOrdinal("As they were added") {
        // Insertion order has no per-entry key, so asking for one fails; callers must use sorted
        // or sortedPairs instead.
        override fun getSortKey(ref: EntryRef): Nothing {
            throw RuntimeException("No sort key")
        }

        override fun sorted(list: List<EntryRef>): List<EntryRef> = list
        override fun sortedPairs(list: List<Pair<EntryRef, String>>): List<Pair<EntryRef, String>> = list
    },
    ByFirstCommonReading("By first common reading romanized in Kunrei Shiki") {

        private val r: IRomanization = IRomanization.KUNREI_SHIKI

        override fun getSortKey(ref: EntryRef): String {
            fun Kanjidic2Entry.getSortKey(): String =
                onyomi.firstOrNull() ?: kunyomi.firstOrNull() ?: namae.firstOrNull() ?: pinyin.firstOrNull() ?: "\uFFFE" // ufffe so it get sorted last
            fun JMDictEntry.getSortKey(): String =
                reading.firstOrNull { it.common }?.reading ?: reading.first().reading
            // An examples reading wins over kanjidic, which wins over JMDict; when both are null
            // the JMDict entry is used and must then be set.
            val sortKey = when {
                ref.examplesEntry != null -> ref.examplesEntry!!.reading
                ref.kanjidicEntry != null -> ref.kanjidicEntry!!.getSortKey()
                else -> ref.jmDictEntry!!.getSortKey()
            }
            return r.toRomaji(sortKey)
        }

        // sortedBy is stable, so entries with equal romanized keys keep their insertion order.
        override fun sorted(list: List<EntryRef>): List<EntryRef> = list.sortedBy {
            getSortKey(it)
        }
        override fun sortedPairs(list: List<Pair<EntryRef, String>>): List<Pair<EntryRef, String>> = list.sortedBy {
            getSortKey(it.first)
        }
    },
    ;

    abstract fun getSortKey(ref: EntryRef): String // can't be used for comparison of ByOrdinal
    abstract fun sorted(list: List<EntryRef>): List<EntryRef>
    abstract fun sortedPairs(list: List<Pair<EntryRef, String>>): List<Pair<EntryRef, String>>

    companion object {

        @JvmStatic fun getDisplayableNames() = values().map { it.caption }
    }
}

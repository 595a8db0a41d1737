/*
 * Extension properties that give the string keys under which entries and kanji are stored. An
 * entry takes its key from the examples entry first, then the kanjidic entry, then the JMdict
 * kanji forms, and otherwise its readings.
 */
package sk.quabevan.aedict.userdatastorage

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.kanji.Kanji

val NotepadCategoryDB.isEmpty: Boolean
    get() = size() <= 0

val EntryRef.keys: Set<String>
    get() {
        return if (examplesEntry != null) {
            setOf(examplesEntry!!.kanji)
        } else if (kanjidicEntry != null) {
            kanjidicEntry!!.kanji.keys
        } else if (jmDictEntry!!.kanji.isNotEmpty()) {
            kanjis
        } else {
            readings
        }
    }

val Kanji.keys: Set<String>
    get() {
        return setOf(key)
    }

val Kanji.key: String
    get() {
        return kanji()
    }

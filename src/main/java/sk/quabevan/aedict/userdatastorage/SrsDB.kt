package sk.quabevan.aedict.userdatastorage

import java.util.Collections
import java.util.HashSet

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict3.util.SimpleSRS

interface SrsDB {

    /**
     * Returns SRS box for a given ref or KANJI. Box value is 0-5, with 0 meaning it wasn't graded yet and 5, meaning
     * it is the best graded
     */
    fun getBoxFor(ref: EntryRef): Byte
    fun getBoxFor(kanji: Kanji): Byte
    fun getBoxesFor(kanjis: List<Kanji>): ByteArray
    /**
     * Guess the entry; guessedRight tells whether the guess was correct.
     */
    fun guess(ref: EntryRef, guessedRight: Boolean)
    fun clear()

    fun export(): SimpleSRS
    fun copyFrom(other: SimpleSRS)

    /**
     * Shuffles a list of kanjis or entry refs by their SRS grading (lower more likely to appear at the top)
     */
    fun shuffle(kanjiList: MutableList<Any>) {
        // Each item gets 6 - box copies, so an ungraded item (box 0) gets 6 tickets and a box 5
        // item gets 1.
        val listOfThrees = ArrayList<Any>(kanjiList.size * 3)
        for (kanji in kanjiList) {
            val box = if (kanji is EntryRef) getBoxFor(kanji) else getBoxFor(kanji as Kanji)
            val inverseBox = 6 - box
            listOfThrees.addAll(Collections.nCopies(inverseBox, kanji))
        }
        // After shuffling, an item with more copies is more likely to have one near the front and
        // to be placed early.
        Collections.shuffle(listOfThrees)
        val listOfThreesSortedSet = HashSet<Any>(kanjiList.size)
        var itemsJoined = 0
        for (kanji in listOfThrees) {
            // Only the first copy of each item is written back, in place, from the front of the
            // list.
            if (listOfThreesSortedSet.add(kanji)) {
                kanjiList[itemsJoined] = kanji
                itemsJoined++
            }
        }
        // Trims the tail; equal items in the input collapse to one, so the list can shrink.
        kanjiList.subList(itemsJoined, kanjiList.size).clear()
    }
}

/*
 * Holds a kanji's Heisig data and converts it to and from a Box; the constructor's lesson check
 * runs on unbox too, so stored data with a bad lesson fails when read.
 */
package sk.quabevan.aedict.kanji

import java.io.Serializable
import sk.quabevan.aedict.dict.Gloss
import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Language
import sk.quabevan.aedict.util.Unboxable
import sk.quabevan.aedict.util.typedmap.Box

/**
 * A kanji in Heisig's "Remembering the Kanji": its frame numbers in the 3rd and 6th editions, its
 * lesson and its keywords.
 */
data class Heisig(val heisig3: Int?, val heisig6: Int?, val lesson: Int?, val keywords: Gloss) : Serializable, Boxable {
    init {
        // A null lesson passes; 0 or 57 throws IllegalArgumentException.
        require(lesson == null || lesson in LESSON_RANGE) { "Parameter lesson: invalid value $lesson: must be in $LESSON_RANGE" }
    }

    /** @param edition 3 or 6 */
    fun getHeisigNumber(edition: Int): Int? = when (edition) {
        // Any edition but 3 or 6 throws; a valid edition still gives null when the kanji has no
        // number there.
        3 -> heisig3
        6 -> heisig6
        else -> throw IllegalArgumentException("Parameter edition: invalid value $edition: must be 3 or 6")
    }

    /**
     * Joined with joinToString's default comma and space.
     */
    fun getKeywords(lang: Language): String = keywords.getAndPreferLang(lang).joinToString()

    /**
     * These keys must match the ones unbox reads.
     */
    override fun box(): Box = Box().putInt("heisig3", heisig3).putInt("heisig6", heisig6).putInt("lesson", lesson)
            .putBoxable("keywords", keywords)

    companion object : Unboxable<Heisig> {
        @JvmField
        val LESSON_RANGE = 1..56

        /** The kanji of a lesson, read from the kanji dictionary's hl field. */
        @JvmStatic
        fun kanjisForLesson(lesson: Int): String {
            require(lesson in LESSON_RANGE) { "Parameter lesson: invalid value $lesson: must be in $LESSON_RANGE" }
            // The lesson is matched as decimal text, lesson 5 as 5.
            return KanjidicFields.kanjis("hl", lesson.toString())
        }

        @JvmStatic
        override fun unbox(box: Box): Heisig = Heisig(box["heisig3"].integer().orNull(), box["heisig6"].integer().orNull(),
                box["lesson"].integer().orNull(), box["keywords"].boxable(Gloss::class.java).get())
    }
}

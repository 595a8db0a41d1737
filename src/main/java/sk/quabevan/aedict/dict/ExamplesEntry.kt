/*
 * Models a dictionary entry made of example sentences for one kanji and reading pair, and reads
 * and writes it in binary form. Writing emits a version byte and then a Box of named fields.
 * Reading checks that byte and either unboxes the Box or parses the older flat layout field by
 * field. The display members expose the single kanji and reading as one-element sets and one ruby
 * pair, and expose the sentences as the senses.
 */
package sk.quabevan.aedict.dict

import java.io.DataInput
import java.io.DataOutput
import java.io.IOException
import java.io.Serializable
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Language
import sk.quabevan.aedict.util.Readable
import sk.quabevan.aedict.util.Unboxable
import sk.quabevan.aedict.util.Writable
import sk.quabevan.aedict.util.Writables
import sk.quabevan.aedict.util.typedmap.Box

/** Dictionary entry consisting of sample sentences.
 * @property sentences sentences describing the entry
 * @property kanji orthography
 * @property reading kana reading
 * @property words deinflected dictionary forms of kanji/reading in its respective place in examples
 * @property tatoebaJPId Japanese Tatoeba ID or [KOTOWAZA_PROVERBS]; null: no tatoeba ID
 * @property furiganaViewFormInt furigana view form; null if the entry has no furigana */
data class ExamplesEntry(
        val sentences: Gloss, val kanji: String, val reading: String, val words: List<ExamplesEntry.Word>,
        val tatoebaJPId: Int?, private val furiganaViewFormInt: String?)
    : Writable, Serializable, IDisplayableEntry, Boxable {

    /**
     * A blank kanji or reading throws IllegalArgumentException, both on direct construction and
     * when an entry is read back.
     */
    init {
        require(kanji.isNotBlank()) { "kanji" }
        require(reading.isNotBlank()) { "reading" }
    }


    /**
     * '|' is rejected in the dictionary form because both readers cut stored forms at the first
     * '|', so such a form would not survive a round trip.
     */
    data class Word(val dictionaryForm: String, val reading: String, val inSentence: String?) : Serializable {
        init {
            require(dictionaryForm.isNotBlank()) { "dictionaryForm is blank" }
            require('|' !in dictionaryForm) { "$dictionaryForm contains |" }
            require(reading.isNotBlank()) { "reading is blank" }
            // A null inSentence is allowed, but a non-null value must contain a non-blank
            // character.
            require(inSentence == null || inSentence.isNotBlank()) { "inSentence is blank" }
        }

        override fun toString(): String = "$dictionaryForm($reading){$inSentence}"
    }


    /** whether contains furigana set */
    val hasFurigana: Boolean get() = furiganaViewFormInt != null
    /** Returns furigana format of the entry, otherwise kana */
    fun getFuriganaViewForm(): String = furiganaViewFormInt ?:reading


    /** Returns http URL for tatoeba entry (or the kotowaza site for proverbs) or null if no such entry */
    fun getTatoebaSentenceURL(): String? {
        // A null id means the entry has no link.
        val tatoebaJPId = this.tatoebaJPId ?: return null
        // The sentinel -20 maps to a fixed proverb site instead of a sentence page.
        if (tatoebaJPId == KOTOWAZA_PROVERBS) return "http://www.kotowaza.org/"

        return "http://tatoeba.org/eng/sentences/show/$tatoebaJPId"
    }

    @Throws(IOException::class)
    override fun writeTo(out: DataOutput) {
        // The version byte must come before the Box, because readFrom branches on it before
        // parsing anything else.
        out.writeByte(VERSION.toInt())
        box().writeTo(out)
    }

    override fun box(): Box {
        // Words are stored as three parallel lists of equal length, and unbox rebuilds word i from
        // index i of each list.
        return Box()
            .putBoxable("sentences", sentences)
            .putString("kanji", kanji)
            .putString("reading", reading)
            .putListOfBasics("deinflectedWords", words.map { it.dictionaryForm })
            .putListOfBasics("deinflectedWordsReading", words.map { it.reading })
            .putListOfBasics("wordsInSentence", words.map { it.inSentence })
            .putInt("tatoebaJPId", tatoebaJPId)
            .putString("furiganaViewForm", furiganaViewFormInt)
    }

    override fun toString(): String =
        "{$kanji/$reading: $sentences}"

    override fun getJapaneseReading(romanization: IRomanization): String {
        return romanization.toRomaji(reading)
    }

    /**
     * Sentences in the preferred language are joined with joinToString's default ", " separator.
     */
    override fun getSenseOneLiner(preferLang: Language, includeFlags: Boolean): String =
        sentences.getAndPreferLang(preferLang).joinToString()

    override val rubyFuriganas: List<RubyFurigana>
        get() {
            return listOf(RubyFurigana(kanji, reading))
        }

    /**
     * A new set is built on each access, so changes to it do not reach the entry.
     */
    override val kanjis: LinkedHashSet<String>
        get() {
            return LinkedHashSet(setOf(kanji))
        }

    override val readings: LinkedHashSet<String>
        get() {
            return LinkedHashSet(setOf(reading))
        }


    override val senses: Gloss
        get() {
            return sentences
        }


    companion object : Unboxable<ExamplesEntry>, Readable<ExamplesEntry> {
        /**
         * readFrom treats any version of 2 or higher as the boxed format.
         */
        private const val VERSION: Byte = 2

        /** id for Proverbs entry to indicate its source */
        @JvmStatic
        val KOTOWAZA_PROVERBS = -20

        /** for backward compatibility */
        @JvmStatic
        @Throws(IOException::class)
        override fun readFrom(di: DataInput): ExamplesEntry {
            val version = di.readByte()
            if (version >= 2) {
                val box = Box.readFrom(di)
                return unbox(box)

            }
            // The legacy layout is Gloss, kanji, reading and word strings, followed by an int id
            // only from version 1 on.
            val sentences = Gloss.readFrom(di)
            val kanji = di.readUTF()
            val reading = di.readUTF()
            // A null list here throws a NullPointerException.
            val words = Writables.readListOfStrings(di)!!
            // In version 0 data the id is null. In version 1 any negative id becomes null, so -1
            // and also -20 yield no link.
            val tatoebaJPId = if (version < 1) null else di.readInt().takeIf { it >= 0 }
            // Legacy strings keep the part before '|' as both form and reading, for example
            // "abc|def" gives Word("abc", "abc", null).
            return ExamplesEntry(
                sentences, kanji, reading,
                words.map { word -> Word(word.substringBefore('|'), word.substringBefore('|'), null) },
                tatoebaJPId, furiganaViewFormInt = null)
        }

        /** for backward compatibility */
        @JvmStatic
        override fun unbox(box: Box): ExamplesEntry {
            // The form list is required and get() fails without it. The reading list falls back to
            // the forms, so an older box gives reading equal to form.
            val words = box["deinflectedWords"].listOf(String::class.java).get().map { it.substringBefore('|') }
            val wordsReadings = box["deinflectedWordsReading"].listOf(String::class.java).or(words).map { it.substringBefore('|') }
            // If the in-sentence list is missing, a list of nulls is used, one for each word.
            val wordsInSent = box["wordsInSentence"].listOf(String::class.java).or(MutableList<String?>(words.size) {null})
            val allWords = words.indices.map {
                Word(words[it], wordsReadings[it], wordsInSent[it])
            }
            return ExamplesEntry(
                box["sentences"].boxable(Gloss::class.java).get(),
                box["kanji"].string().get(),
                box["reading"].string().get(),
                allWords,
                box["tatoebaJPId"].integer().orNull(),
                box["furiganaViewForm"].string().orNull()
            )
        }
    }
}

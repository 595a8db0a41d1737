/*
 * Holds one kanji dictionary entry and converts it to and from a binary form. Writing always emits
 * a version byte followed by a keyed Box of all fields. Reading branches on that byte: version 3
 * and later go through unbox, while older streams are parsed field by field in a fixed order. The
 * read-only properties and overrides present the same data as a displayable entry, and mock builds
 * placeholder entries that isMocked can later recognize.
 */
package sk.quabevan.aedict.dict

import java.io.DataInput
import java.io.DataOutput
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.util.EnumMap
import sk.quabevan.aedict.kanji.Heisig
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.kanji.Pinyin
import sk.quabevan.aedict.kanji.getUniqueKanjis
import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Language
import sk.quabevan.aedict.util.Readable
import sk.quabevan.aedict.util.Unboxable
import sk.quabevan.aedict.util.Writable
import sk.quabevan.aedict.util.Writables
import sk.quabevan.aedict.util.typedmap.Box

/**
 * Entry from KanjiDic2.
 */
data class Kanjidic2Entry(
    val kanji: Kanji,
    val strokes: Int,
    val skip: SkipCode?,
    val grade: Int?,
    val onyomi: List<String>,
    val kunyomi: List<String>,
    val meanings: Gloss,
    val radicals: String,
    val namae: List<String>,
    val pinyin: List<String>,
    val heisig: Heisig?,
    val dicRef: EnumMap<DicRef, Any>?,
    val sh_desc: String?, /* the Spahn-Hadamitzky descriptor. */
    val four_corner: String?, /* the "four-corner" code for this character. */
    val deroo: String?, /*  the De Roo coding - a roughly phonetic descriptor system */
    val freqNewspaper: Int?,
    val notToBeConfusedWith: Set<Kanji>
): Serializable, Writable, IDisplayableEntry, Boxable {

    /**
     * Parses each stored pinyin string separately, so the result has the same size and order as
     * pinyin.
     */
    fun parsePinyin(): List<Pinyin> = pinyin.map { Pinyin.parse(it) }

    /**
     * The version byte must come first, because readFrom reads it before deciding how to parse the
     * rest.
     */
    override fun writeTo(out: DataOutput) {
        out.writeByte(CURRENT_VERSION.toInt())
        box().writeTo(out)
    }

    /**
     * Fields are stored under string keys, and unbox looks them up by the same keys, so renaming a
     * key breaks reading of existing data. The radicals field is stored under the key "radical".
     * notToBeConfusedWith is joined with no separator and split back by getUniqueKanjis on read.
     */
    override fun box(): Box = Box()
        .putBoxable("kanji", kanji)
        .putByte("strokes", strokes.toByte())
        .putBoxable("skip", skip)
        .putString("radical", radicals)
        .putByte("grade", grade?.toByte())
        .putListOfBasics("onyomi", onyomi)
        .putListOfBasics("kunyomi", kunyomi)
        .putBoxable("meanings", meanings)
        .putListOfBasics("namae", namae)
        .putListOfBasics("pinyin", pinyin)
        .putBoxable("heisig", heisig)
        .putMapOfBasics("dicRef", dicRef)
        .putString("sh_desc", sh_desc)
        .putString("four_corner", four_corner)
        .putString("deroo", deroo)
        .putString("notToBeConfusedWith", notToBeConfusedWith.joinToString(""))
        .putInt("freqNewspaper", freqNewspaper)

    /**
     * Joins the on and kun readings with ", " and appends name readings in brackets, then
     * romanizes the whole text. For example, onyomi [a], kunyomi [b] and namae [c] give "a, b [c]"
     * before romanization. Without namae, no brackets are added.
     */
    override fun getJapaneseReading(romanization: IRomanization): String {
        val list: List<String> = onyomi + kunyomi
        val sb = StringBuilder()
        list.joinTo(sb)
        if (namae.any()) {
            sb.append(" [")
            namae.joinTo(sb)
            sb.append(']')
        }
        return romanization.toRomaji(sb.toString())
    }

    /**
     * includeFlags has no effect: the line joins with ", " whatever getAndPreferLang returns for
     * the preferred language.
     */
    @Suppress("UNUSED_PARAMETER")
    override fun getSenseOneLiner(preferLang: Language, includeFlags: Boolean): String = meanings.getAndPreferLang(preferLang).joinToString()

    /**
     * Pairs the single kanji with each reading in readings order, so there is one furigana per
     * distinct reading.
     */
    override val rubyFuriganas: List<RubyFurigana> get() = readings.map { RubyFurigana(kanji.kanji(), it) }

    override val senses: Gloss get() = meanings

    val jlptLevel: JLPTLevel? get() = kanji.jlptLevel

    /**
     * Always holds exactly one element, the entry's own kanji.
     */
    override val kanjis: LinkedHashSet<String> get() = LinkedHashSet(setOf(kanji.kanji()))

    /**
     * Keeps the order onyomi, then kunyomi, then namae. A reading that appears in more than one
     * list is kept only once, at its first position.
     */
    override val readings: LinkedHashSet<String> get() = LinkedHashSet<String>().apply { addAll(onyomi); addAll(kunyomi); addAll(namae) }

    /**
     * Runs on every construction, including unbox, readFrom and mock, so stored data outside these
     * ranges fails to load with IllegalArgumentException.
     */
    init {
        require(strokes >= 1) { "Parameter strokes: invalid value $strokes: must be 1 or greater" }
        // A null grade passes. The legacy reader maps a stored 0 to null, so 0 never reaches this
        // check from that path.
        require(grade == null || grade in 1..10) { "Parameter grade: invalid value $grade: must be 1..10" }
        require(freqNewspaper == null || freqNewspaper in 1..2501) { "Parameter freqNewspaper: invalid value $freqNewspaper: must be 1..2501" }
    }

    /**
     * Dictionary references.
     */
    enum class DicRef(val title: String, val description: String) {
        nelson_c("Nelson Classic", "\"Modern Reader's Japanese-English Character Dictionary\", edited by Andrew Nelson (now published as the \"Classic\" Nelson)."),
        nelson_n("New Nelson", "\"The New Nelson Japanese-English Character Dictionary\", edited by John Haig."),
        halpern_njecd("Halpern New Dict", "\"New Japanese-English Character Dictionary\", edited by Jack Halpern."),
        halpern_kkld("Kodansha", "\"Kanji Learners Dictionary\" (Kodansha) edited by Jack Halpern."),
        gakken("Gakken", "\"A  New Dictionary of Kanji Usage\" (Gakken)"),
        oneill_names("O'Neill Names", "\"Japanese Names\", by P.G. O'Neill. "),
        oneill_kk("O'Neill Essential", "\"Essential Kanji\" by P.G. O'Neill."),
        moro("Morohashi", "\"Daikanwajiten\" compiled by Morohashi"),
        henshall("Henshall", "\"A Guide To Remembering Japanese Characters\" by Kenneth G.  Henshall."),
        sh_kk("Kanji and Kana", "\"Kanji and Kana\" by Spahn and Hadamitzky."),
        sakade("Sakade", "\"A Guide To Reading and Writing Japanese\" edited by Florence Sakade."),
        jf_cards("Hodges-Okazaki", "Japanese Kanji Flashcards, by Max Hodges and Tomoko Okazaki. (Series 1)"),
        henshall3("Henshall 3rd ed", "\"A Guide To Reading and Writing Japanese\" 3rd edition, edited by Henshall, Seeley and De Groot."),
        tutt_cards("Tuttle Kanji", "Tuttle Kanji Cards, compiled by Alexander Kask."),
        crowley("Crowley", "\"The Kanji Way to Japanese Language Power\" by Dale Crowley."),
        kanji_in_context("Kanji in Context", "\"Kanji in Context\" by Nishiguchi and Kono."),
        busy_people("Busy People", "\"Japanese For Busy People\" vols I-III, published by the AJLT. The codes are the volume.chapter."),
        kodansha_compact("Kodansha Compact", "the \"Kodansha Compact Kanji Guide\"."),
        maniette("Maniette", "codes from Yves Maniette's \"Les Kanjis dans la tete\" French adaptation of Heisig."),
        halpern_kkd("Kodansha 2nd ed NJECD", "\"Kodansha Kanji Dictionary\", (2nd Ed. of the NJECD) edited by Jack Halpern."),
        halpern_kkld_2ed("Kodansha 2nd ed", "\"Kanji Learners Dictionary\" (Kodansha), 2nd edition (2013) edited by Jack Halpern."),
        sh_kk2("Kanji and Kana 2011", "\"Kanji and Kana\" by Spahn and Hadamitzky (2011 edition)."),
    }

    /**
     * True for entries built by mock, which leaves all five of these empty. It is also true for
     * any other entry with no readings, no radicals and no pinyin.
     */
    val isMocked: Boolean
        get() = onyomi.isEmpty() && kunyomi.isEmpty() && namae.isEmpty() && radicals == "" && pinyin.isEmpty()

    companion object : Unboxable<Kanjidic2Entry>, Readable<Kanjidic2Entry> {
        // Written by writeTo as the first byte. readFrom treats this value and anything higher as
        // the Box format.
        private const val CURRENT_VERSION: Byte = 3

        // kanji, strokes, onyomi, kunyomi, meanings, namae, pinyin and radical are required and
        // fail on absence through !!. The other fields become null, and a missing
        // notToBeConfusedWith becomes an empty set.
        @JvmStatic
        override fun unbox(box: Box): Kanjidic2Entry = Kanjidic2Entry(
            kanji = box["kanji"].boxable(Kanji::class.java).get()!!,
            strokes = box["strokes"].byteValue().get()!!.toInt(),
            skip = box["skip"].boxable(SkipCode::class.java).orNull(),
            onyomi = box["onyomi"].listOf(String::class.java).get()!!,
            kunyomi = box["kunyomi"].listOf(String::class.java).get()!!,
            grade = (box["grade"].byteValue().orNull())?.toInt(),
            dicRef = box["dicRef"].enumMapOfBasics(DicRef::class.java).orNull(),
            heisig = box["heisig"].boxable(Heisig::class.java).orNull(),
            meanings = box["meanings"].boxable(Gloss::class.java).get()!!,
            namae = box["namae"].listOf(String::class.java).get()!!,
            pinyin = box["pinyin"].listOf(String::class.java).get()!!,
            notToBeConfusedWith = box["notToBeConfusedWith"].string().or("").getUniqueKanjis(),
            four_corner = box["four_corner"].string().orNull(),
            deroo = box["deroo"].string().orNull(),
            radicals = box["radical"].string().get()!!,
            sh_desc = box["sh_desc"].string().orNull(),
            freqNewspaper = box["freqNewspaper"].integer().orNull()
        )

        // Reads exactly what writeTo wrote for version 3. It also reads the older positional
        // layouts listed below.
        @JvmStatic
        override fun readFrom(di: DataInput): Kanjidic2Entry {
            val version = di.readByte()
            // Versions 0 to 2 have no keys, so the reads below must follow the stored field order
            // exactly.
            if (version >= 3) {
                return unbox(Box.readFrom(di))
            } else {
                val kanji = Kanji.readFrom(di)
                val strokes = di.readByte()
                val skip = if (di.readBoolean()) SkipCode.readFrom(di) else null
                val radicals = di.readUTF()
                // A stored 0 means no grade.
                val grade = di.readByte().toInt().let { if (it == 0) null else it }
                val onyomi = Writables.readListOfStrings(di)!!
                val kunyomi = Writables.readListOfStrings(di)!!
                val meanings = Gloss.readFrom(di)
                val namae = Writables.readListOfStrings(di)!!
                // Version 0 streams have no pinyin list.
                val pinyin = if (version < 1) emptyList() else Writables.readListOfStrings(di)!!
                if (version >= 2) {
                    // The int must still be read so that the next entry in the stream starts at
                    // the right position.
                    di.readInt() // obsolete field, ignored
                }
                // The legacy layouts have no heisig, dicRef, descriptor, frequency or confusion
                // data, so these fields are left null or empty.
                return Kanjidic2Entry(kanji, strokes.toInt(), skip, grade, onyomi, kunyomi, meanings, radicals, namae, pinyin, null, null, null, null, null, null, emptySet())
            }
        }

        // Uses a default of 1 stroke so the entry passes the init check. Only an English meaning
        // is set, and the empty lists and radicals make isMocked true.
        @JvmStatic
        fun mock(kanji: Kanji, strokes: Int = 1, sense: String = "Not a regular Japanese kanji"): Kanjidic2Entry = Kanjidic2Entry(kanji = kanji, strokes = strokes, skip = null, grade = null, onyomi = emptyList(), kunyomi = emptyList(), meanings = Gloss().add(Language.ENGLISH, sense), radicals = "", namae = emptyList(), pinyin = emptyList(), heisig = null, dicRef = null, sh_desc = null, four_corner = null, deroo = null, freqNewspaper = null, notToBeConfusedWith = emptySet())
    }
}

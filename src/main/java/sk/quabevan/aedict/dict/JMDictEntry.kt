/*
 * Models one dictionary entry as its kanji writings, readings and senses, each held in a nested
 * data class that can write itself to a DataOutput and pack itself into a Box. The entry's writeTo
 * writes a version byte and then the boxed form. readFrom reads that byte and unboxes when it is
 * at least 1; otherwise it reads an older flat layout of three lists. Derived views such as the
 * merged gloss, furigana pairs and one-line sense text are rebuilt from the copied lists on each
 * access, while commonality values are cached in private fields on first use. Companion helpers
 * build synthetic or mock entries with one reading and one sense, and detect them.
 */
package sk.quabevan.aedict.dict

import java.io.DataInput
import java.io.DataOutput
import java.io.Serializable
import java.util.Collections
import java.util.EnumSet
import java.util.Locale
import kotlin.jvm.JvmStatic
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.kanji.PitchAccent
import sk.quabevan.aedict.kanji.PitchData
import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Language
import sk.quabevan.aedict.util.Readable
import sk.quabevan.aedict.util.Unboxable
import sk.quabevan.aedict.util.Writable
import sk.quabevan.aedict.util.Writables
import sk.quabevan.aedict.util.splitToWords
import sk.quabevan.aedict.util.toLinkedSet
import sk.quabevan.aedict.util.typedmap.Box

/**
 * Constructor lists are copied into the public fields, so later changes to the caller's lists do
 * not reach the entry. reading and senses must be non-empty, or construction throws
 * IllegalArgumentException.
 */
class JMDictEntry(
    kanji: List<KanjiData>,
    reading: List<ReadingData>,
    senses: List<Sense>,
    val wordBasedCommonality: Float?,
    val jlptLevel: JLPTLevel?
) : Serializable, Writable, IDisplayableEntry, Boxable {

    @Transient
    private var common: Boolean? = null
    /**
     * Cache for getKanjiBasedCommonality, filled on the first call, which happens only when
     * wordBasedCommonality is null.
     */
    private var kanjiBasedCommonality: Float? = null

    @JvmField
    val kanji: List<KanjiData> = kanji.toList()
    @JvmField
    val reading: List<ReadingData> = reading.toList()

    init {
        // Init blocks and property initializers run in declaration order, so this check runs after
        // kanji and reading are copied but before senses_2 is set.
        require(reading.isNotEmpty()) { "Parameter reading: invalid value $reading: must not be empty" }
    }

    @JvmField
    val senses_2: List<Sense> = senses.toList()

    init {
        require(senses.isNotEmpty()) { "Parameter senses: invalid value $senses: empty" }
    }

    /**
     * Rebuilt on every access. The result is a LinkedHashSet, so duplicate writings collapse while
     * first-seen order is kept.
     */
    override val kanjis: LinkedHashSet<String> get() = kanji.map { it.kanji }.toLinkedSet()
    override val readings: LinkedHashSet<String> get() = reading.map { it.reading }.toLinkedSet()

    /**
     * One written form of the word. prinf is -1 when absent and 0..99 otherwise; box stores -1 as
     * null, and unbox turns a missing key back into -1.
     */
    data class KanjiData(
        @JvmField val kanji: String,
        @JvmField val common: Boolean,
        @JvmField val inf: EnumSet<DictCode>,
        @JvmField val kamermansOccurence: Int?,
        @JvmField val matsushitaOccurence: Int?,
        @JvmField val pri: EnumSet<Pri>?,
        @JvmField val prinf: Byte // -1..99
    ) : Serializable, Writable, Boxable {
        init {
            require(kanji.isNotBlank())
            // Example: prinf 5 or -1 passes, while 100 or -2 throws.
            require(prinf == (-1).toByte() || prinf in 0..99) { "Parameter prinf: invalid value $prinf: must be -1..99" }
        }

        // Only kanji, common and inf are written, in the order readFrom reads them. readFrom fills
        // the occurrence counts and pri with null and prinf with -1, so those values survive only
        // in the Box form.
        override fun writeTo(out: DataOutput) {
            out.writeUTF(kanji)
            out.writeBoolean(common)
            Writables.writeEnumSet(inf, out)
        }

        override fun box(): Box = Box()
            .putString("kanji", kanji)
            .putBoolean("common", common)
            .putEnumSet("inf", inf)
            .putInt("kamermansOccurence", kamermansOccurence)
            .putInt("matsushitaOccurence", matsushitaOccurence)
            .putEnumSet("pri", pri)
            .putByte("prinf", if (prinf == (-1).toByte()) null else prinf)

        override fun toString() = "${kanji}${if (common) " common " else ""}${if (inf.isEmpty()) "" else inf}" +
                " kam=$kamermansOccurence mat=$matsushitaOccurence pri=$pri prinf=$prinf"

        companion object : Readable<KanjiData>, Unboxable<KanjiData> {
            @JvmStatic
            override fun readFrom(di: DataInput): KanjiData = KanjiData(
                di.readUTF(),
                di.readBoolean(),
                Writables.readEnumSet(DictCode::class.java, di)!!,
                null,
                null,
                null,
                -1
            )

            /**
             * kanji, common and inf are read with get and so must be present; the other keys are
             * optional, and a missing prinf becomes -1.
             */
            @JvmStatic
            override fun unbox(box: Box): KanjiData = KanjiData(
                box.get("kanji").string().get(),
                box.get("common").bool().get(),
                box.get("inf").enumSet(DictCode::class.java).get(),
                box.get("kamermansOccurence").integer().orNull(),
                box.get("matsushitaOccurence").integer().orNull(),
                box.get("pri").enumSet(Pri::class.java).orNull(),
                box.get("prinf").byteValue().or((-1).toByte())
            )
        }
    }

    /**
     * kanji lists the writings this reading belongs to; rubyFuriganas treats null as every kanji
     * of the owning entry.
     */
    data class ReadingData(
        @JvmField val reading: String,
        @JvmField val kanji: Set<String>?,
        @JvmField val inf: EnumSet<DictCode>,
        @JvmField val common: Boolean,
        @JvmField val kamermansOccurence: Int?,
        @JvmField val matsushitaOccurence: Int?,
        @JvmField val pri: EnumSet<Pri>?,
        @JvmField val prinf: Byte // -1..99
    ) : Serializable, Writable, Boxable {
        init {
            require(reading.isNotBlank())
            require(prinf == (-1).toByte() || prinf in 0..99) { "Parameter prinf: invalid value $prinf: must be -1..99" }
        }

        /**
         * Declared outside the primary constructor, so the data-class equals, hashCode, copy and
         * componentN ignore it; it is assigned after construction, as unbox does.
         */
        var accent: PitchAccent? = null

        /**
         * Writes reading, kanji, inf, then common, matching the read order in readFrom. accent,
         * the occurrence counts, pri and prinf are not part of this form.
         */
        override fun writeTo(out: DataOutput) {
            out.writeUTF(reading)
            Writables.writeListOfStrings(kanji, out)
            Writables.writeEnumSet(inf, out)
            out.writeBoolean(common)
        }

        /**
         * accent is stored only as its pitchData; unbox rebuilds a PitchAccent from that data plus
         * this reading.
         */
        override fun box(): Box = Box()
            .putString("reading", reading)
            .putListOfBasics("kanji", kanji)
            .putEnumSet("inf", inf)
            .putBoolean("common", common)
            .putInt("kamermansOccurence", kamermansOccurence)
            .putInt("matsushitaOccurence", matsushitaOccurence)
            .putBoxable("accent", accent?.pitchData)
            .putEnumSet("pri", pri)
            .putByte("prinf", if (prinf == (-1).toByte()) null else prinf)

        override fun toString() = "${reading}${if (kanji != null) " of $kanji" else ""}${if (common) " common " else ""}" +
                "${if (inf.isEmpty()) "" else inf} kam=$kamermansOccurence mat=$matsushitaOccurence " +
                "accent=$accent pri=$pri prinf=$prinf"

        companion object : Readable<ReadingData>, Unboxable<ReadingData> {
            @JvmStatic
            override fun readFrom(di: DataInput): ReadingData {
                val entry = ReadingData(
                    di.readUTF(),
                    Writables.readSetOfStrings(di),
                    Writables.readEnumSet(DictCode::class.java, di)!!,
                    di.readBoolean(),
                    null, null, null, -1
                )
                return entry
            }

            @JvmStatic
            override fun unbox(box: Box): ReadingData {
                val entry = ReadingData(
                    box.get("reading").string().get(),
                    box.get("kanji").setOf(String::class.java).orNull(),
                    box.get("inf").enumSet(DictCode::class.java).get(),
                    box.get("common").bool().get(),
                    box.get("kamermansOccurence").integer().orNull(),
                    box.get("matsushitaOccurence").integer().orNull(),
                    box.get("pri").enumSet(Pri::class.java).orNull(),
                    box.get("prinf").byteValue().or((-1).toByte())
                )
                // Set after construction because accent is not a constructor parameter; a missing
                // accent key leaves it null.
                entry.accent = box.get("accent").boxable(PitchData::class.java).orNull()?.let {
                    PitchAccent(entry.reading, it)
                }
                return entry
            }
        }
    }

    /**
     * stagKanji and stagReading name writings or readings of the owning entry that isCommon looks
     * up. Each must be null or non-empty.
     */
    data class Sense(
        val stagKanji: Set<String>?,
        val stagReading: Set<String>?,
        val pos: EnumSet<DictCode>?,
        val misc: EnumSet<DictCode>?,
        val inf: String?,
        val gloss: Gloss,
        val loanWords: List<LoanWord>,
        val dialect: String?,
        val fieldsOfApplication: List<String>,
        val xref: List<String>
    ) : Serializable, Writable, Boxable {
        init {
            require(stagKanji == null || stagKanji.isNotEmpty()) { "Parameter stagKanji: invalid value $stagKanji: empty" }
            require(stagReading == null || stagReading.isNotEmpty()) { "Parameter stagReading: invalid value $stagReading: empty" }
        }

        /**
         * Writes stagKanji, stagReading, pos, inf and gloss. A null inf is written as an empty
         * string, and readFrom turns any blank string back into null. readFrom gives misc,
         * loanWords, dialect, fieldsOfApplication and xref null or empty values.
         */
        override fun writeTo(out: DataOutput) {
            Writables.writeListOfStrings(stagKanji, out)
            Writables.writeListOfStrings(stagReading, out)
            Writables.writeEnumSet(pos, out)
            out.writeUTF(inf ?: "")
            gloss.writeTo(out)
        }

        /**
         * Empty lists are stored as null, and unbox restores missing keys with or(listOf()), so
         * empty and missing both read back as empty. The key is the singular fieldOfApplication,
         * which unbox must match.
         */
        override fun box(): Box = Box()
            .putListOfBasics("stagKanji", stagKanji)
            .putListOfBasics("stagReading", stagReading)
            .putEnumSet("pos", pos)
            .putEnumSet("misc", misc)
            .putString("inf", inf)
            .putBoxable("gloss", gloss)
            .putListOfBoxables("loanWords", if (loanWords.isEmpty()) null else loanWords)
            .putString("dialect", dialect)
            .putListOfBasics("fieldOfApplication", if (fieldsOfApplication.isEmpty()) null else fieldsOfApplication)
            .putListOfBasics("xref", if (xref.isEmpty()) null else xref)

        /**
         * Builds a fresh set on every call, so changing it never alters pos or misc.
         */
        val posMisc: EnumSet<DictCode> get() {
            val r: EnumSet<DictCode> = EnumSet.noneOf(DictCode::class.java)
            pos?.let { r.addAll(it) }
            misc?.let { r.addAll(it) }
            return r
        }

        /**
         * Example: for a common owner, pos {A} and misc {B} with includeMisc true give "(P, a,
         * b)", where a and b are the codes' jmdictCode strings. When there is nothing to show, the
         * result is an empty string with no parentheses.
         */
        fun getPosShort(owner: JMDictEntry, includeMisc: Boolean): String {
            val s = mutableListOf<String>()
            if (owner.isCommon(this)) s.add("P")
            if (pos != null) s.addAll(pos.asSequence().map { it.jmdictCode })
            if (includeMisc && misc != null) s.addAll(misc.asSequence().map { it.jmdictCode })
            return if (s.isEmpty()) "" else s.joinToString(prefix = "(", postfix = ")")
        }

        companion object : Readable<Sense>, Unboxable<Sense> {
            /**
             * Shared sense with an empty Gloss. mock uses it, and isMocked recognizes it by its
             * empty glosses map.
             */
            val EMPTY = Sense(null, null, null, null, null, Gloss(), listOf(), null, listOf(), listOf())

            @JvmStatic
            override fun readFrom(di: DataInput): Sense = Sense(
                Writables.readSetOfStrings(di),
                Writables.readSetOfStrings(di),
                Writables.readEnumSet(DictCode::class.java, di),
                null,
                di.readUTF().takeIf { it.isNotBlank() },
                Gloss.readFrom(di),
                listOf(),
                null,
                listOf(),
                listOf()
            )

            @JvmStatic
            override fun unbox(box: Box): Sense = with(Companion) {
                Sense(
                    box.get("stagKanji").setOf(String::class.java).orNull(),
                    box.get("stagReading").setOf(String::class.java).orNull(),
                    box.get("pos").enumSet(DictCode::class.java).orNull(),
                    box.get("misc").enumSet(DictCode::class.java).orNull(),
                    box.get("inf").string().orNull(),
                    box.get("gloss").boxable(Gloss::class.java).get(),
                    box.get("loanWords").listOf(LoanWord::class.java).or(listOf()),
                    box.get("dialect").string().orNull(),
                    box.get("fieldOfApplication").listOf(String::class.java).or(listOf()),
                    box.get("xref").listOf(String::class.java).or(listOf())
                )
            }
        }
    }

    data class LoanWord(
        val sourceWord: String?, // can be null actually
        val language: Language,
        val lsTypeFull: Boolean,
        val isWasei: Boolean
    ) : Boxable, Serializable {
        override fun toString() = "LoanWord{$sourceWord from $language ${if (lsTypeFull) "full" else "part"} wasei=$isWasei"

        /**
         * English is stored as a missing language key, and unbox maps a missing key back to
         * Language.ENGLISH. Other languages are stored by lang3.
         */
        override fun box(): Box = Box()
            .putString("sourceWord", sourceWord)
            .putString("language", if (language == Language.ENGLISH) null else language.lang3)
            .putBoolean("lsTypeFull", lsTypeFull)
            .putBoolean("isWasei", isWasei)

        companion object : Unboxable<LoanWord> {
            @JvmStatic
            override fun unbox(box: Box): LoanWord = LoanWord(
                box.get("sourceWord").string().orNull(),
                box.get("language").string().orNull()?.let { Language(it) } ?: Language.ENGLISH,
                box.get("lsTypeFull").bool().get(),
                box.get("isWasei").bool().get()
            )
        }
    }

    enum class Pri {
        News1, News2, Ichi1, Ichi2, Spec1, Spec2, Gai1, Gai2,
        Nf
    }

    /**
     * Builds a new Gloss on every access by adding the gloss of each sense in senses_2 order.
     */
    override val senses: Gloss get() {
        val gloss = Gloss()
        for (sense in senses_2) {
            gloss.addAll(sense.gloss)
        }
        return gloss
    }

    /**
     * Walks senses in order and returns the first gloss-language key found, taken from the first
     * sense that has any key. It returns null when no sense has glosses.
     */
    fun getRandomSenseLanguage(): Language? = senses_2.asSequence().map { it.gloss.glosses.keys }.flatten().firstOrNull()

    /**
     * Combines the inf codes of every kanji and reading with the pos codes of every sense; misc
     * codes are left out.
     */
    val allInf: EnumSet<DictCode> get() = EnumSet.noneOf(DictCode::class.java).let { r ->
        kanji.forEach { r.addAll(it.inf) }
        reading.forEach { r.addAll(it.inf) }
        senses_2.forEach { sense -> sense.pos?.let { pos -> r.addAll(pos) } }
        r
    }

    /**
     * Computed once from the kanji and reading lists through Kanji.KANJI_BASED_COMMONALITY, then
     * served from the cache.
     */
    private fun getKanjiBasedCommonality(): Float {
        if (kanjiBasedCommonality == null) {
            kanjiBasedCommonality = Kanji.KANJI_BASED_COMMONALITY.getCommonalityFloat(kanji, reading)
        }
        return kanjiBasedCommonality!!
    }

    /**
     * A stored word-based value wins; the kanji-based value is computed only when that value is
     * null.
     */
    val commonality: Float get() = wordBasedCommonality ?: getKanjiBasedCommonality()
    /**
     * True when any kanji or reading is flagged common. Computed on first access and stored in
     * common.
     */
    val isCommon: Boolean get() = common.let { c ->
        if (c == null) {
            this.common = kanji.any { it.common } || reading.any { it.common }
            this.common!!
        } else c
    }
    /**
     * Example: kanji [A, B], a reading r with kanji null and a reading s with kanji {B} give
     * (A,r), (B,r), (B,s). When the chosen kanji list is empty, the reading yields one pair with
     * null kanji.
     */
    override val rubyFuriganas: List<RubyFurigana> get() = kanji.map { it.kanji }.let { kanjis ->
        reading.flatMap { reading ->
            (reading.kanji ?: kanjis).let { kanjiList ->
                if (kanjiList.isEmpty()) {
                    listOf(RubyFurigana(null, reading.reading))
                } else {
                    kanjiList.map { kanji ->
                        RubyFurigana(kanji, reading.reading)
                    }
                }
            }
        }
    }

    /**
     * Tries preferLang, then English, then the language from getRandomSenseLanguage, stopping at
     * the first that yields lines. Lines are joined with "; ", and glosses within one sense with
     * ", ".
     */
    override fun getSenseOneLiner(preferLang: Language, includeFlags: Boolean): String {
        fun senseLines(lang: Language, includeInf: Boolean): List<String> {
            val lines = ArrayList<String>()
            var previousPos: String? = null
            for (sense in senses_2) {
                // Senses with no list for this language are skipped, and so are senses whose list
                // is present but empty.
                if (sense.gloss.glosses[lang] != null) {
                    val gloss = ArrayList(sense.gloss.get(lang))
                    if (gloss.isEmpty()) continue
                    if (includeInf) {
                        val inf = sense.inf
                        // inf is added to the last gloss. Example: glosses [x, y] with inf " rare
                        // " become [x, y (rare)].
                        if (!inf.isNullOrBlank()) gloss[gloss.lastIndex] = "${gloss[gloss.lastIndex]} (${inf.trim()})"
                    }
                    val pos = sense.getPosShort(this, true)
                    // The pos prefix goes on the first gloss only when it differs from the last
                    // one printed. Example: senses tagged (X), (X), (Y) give "(X) a", "b", "(Y)
                    // c". With includeInf false, no prefix is added at all.
                    if (includeInf && pos.isNotBlank() && pos != previousPos) {
                        gloss[0] = "$pos ${gloss[0]}"
                        previousPos = pos
                    }
                    lines.add(gloss.joinToString())
                }
            }
            return lines
        }

        var ret: List<String> = if (preferLang != null) senseLines(preferLang, includeFlags) else listOf()
        if (ret.isEmpty()) ret = senseLines(Language.ENGLISH, includeFlags)
        if (ret.isEmpty()) {
            val rand = getRandomSenseLanguage()
            if (rand != null) ret = senseLines(rand, includeFlags)
        }
        return ret.joinToString("; ")
    }

    /**
     * A sense is common when one of its stagKanji or stagReading names is a common form of this
     * entry, or when the entry as a whole is common. Names not found in the entry count as not
     * common.
     */
    fun isCommon(sense: Sense): Boolean = (sense.stagKanji?.any { kanji -> findByKanji(kanji)?.common == true } == true) ||
            (sense.stagReading?.any { reading -> findByReading(reading)?.common == true } == true) ||
            isCommon

    fun findByKanji(kanji: String) = this.kanji.find { it.kanji == kanji }
    fun findByReading(reading: String) = this.reading.find { it.reading == reading }

    /**
     * The VERSION byte comes first so that readFrom can choose between the Box form and the older
     * list form.
     */
    override fun writeTo(out: DataOutput) {
        out.writeByte(VERSION.toInt())
        box().writeTo(out)
    }
    /**
     * jlptLevel is stored as its jlpt byte, and unbox rebuilds it with JLPTLevel.of.
     */
    override fun box(): Box = Box()
            .putListOfBoxables("kanji", kanji)
            .putListOfBoxables("reading", reading)
            .putListOfBoxables("senses", senses_2)
            .putFloat("wordBasedCommonalityFloat", this.wordBasedCommonality)
            .putByte("jlptLevel", jlptLevel?.jlpt)

    override fun toString() = "JMDictEntry{kanji=$kanji, reading=$reading, senses=$senses_2}"

    override fun getJapaneseReading(romanization: IRomanization): String {
        return reading.joinToString { romanization.toRomaji(it.reading) }
    }

    /**
     * Compares only kanji, reading and senses_2, so commonality and JLPT level are ignored.
     * hashCode combines the same three lists.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as JMDictEntry

        if (kanji != other.kanji) return false
        if (reading != other.reading) return false
        if (senses_2 != other.senses_2) return false

        return true
    }

    override fun hashCode(): Int {
        var result = kanji.hashCode()
        result = 31 * result + reading.hashCode()
        result = 31 * result + senses_2.hashCode()
        return result
    }

    /**
     * Returns the smallest distance reported by any sense's gloss, or null when none reports one.
     * Int.MAX_VALUE serves both as the starting limit and as the not-found marker.
     */
    fun getSenseWordDistance(words: Set<String>): Int? {
        var min = Int.MAX_VALUE
        for (sense in senses_2) {
            // the best distance found so far is passed on as the limit
            val distance = sense.gloss.getWordDistanceFromStart(words, min)
            if (distance != null) min = Math.min(min, distance)
        }
        return if (min == Int.MAX_VALUE) null else min
    }

    fun getSenseWordDistance(text: String): Int? {
        // Text is lowercased with the default locale before splitting, and text with no words
        // throws IllegalArgumentException.
        val words = text.lowercase(Locale.getDefault()).splitToWords(false)
        require(words.isNotEmpty()) { "Parameter text: invalid value $text: must not be blank" }
        return getSenseWordDistance(words.toSet())
    }

    /**
     * Checks whether any furigana containing given [kanji] can map it to given [reading].
     */
    fun hasPossiblyReadings(kanji: Kanji, reading: String): Boolean {
        // Passes only this one kanji-to-reading pair to mapKanjiToReading; a non-empty result
        // counts as a match.
        val readingMap = Collections.singletonMap(kanji, reading)
        for (furigana in rubyFuriganas) {
            // Furiganas whose kanji string lacks this character, or whose kanji is null, are
            // skipped.
            if (furigana.kanji?.contains(kanji.toString()) == true) {
                if (furigana.mapKanjiToReading(false, readingMap).isNotEmpty()) return true
            }
        }
        return false
    }

    companion object : Readable<JMDictEntry>, Unboxable<JMDictEntry> {
        @JvmStatic
        override fun readFrom(di: DataInput): JMDictEntry {
            // Reads one version byte. A value of 1 or more selects the Box form; anything lower
            // reads three lists of Writables, leaving commonality and JLPT level null.
            val version = DataInput::readByte
            with(version(di)) {
                return when {
                    this >= 1 -> unbox(Box.readFrom(di))
                    else -> JMDictEntry(
                        Writables.readListOfWritables(KanjiData::class.java, di)!!,
                        Writables.readListOfWritables(ReadingData::class.java, di)!!,
                        Writables.readListOfWritables(Sense::class.java, di)!!,
                        null,
                        null
                    )
                }
            }
        }

        @JvmStatic
        override fun unbox(box: Box): JMDictEntry = with(box) {
            JMDictEntry(
                box.get("kanji").boxables(KanjiData::class.java).get(),
                box.get("reading").boxables(ReadingData::class.java).get(),
                box.get("senses").boxables(Sense::class.java).get(),
                box.get("wordBasedCommonalityFloat").floatValue().orNull(),
                box.get("jlptLevel").byteValue().orNull()?.let { JLPTLevel.of(it) }
            )
        }

        /**
         * Builds an entry with no kanji, one non-common reading and one sense with a single
         * English gloss. A given dictCode goes into both the reading's inf and the sense's pos,
         * and the entry is wrapped by EntryRef.synthetic with origin.
         */
        fun synthetic(reading: String, meaning: String, origin: String, dictCode: DictCode? = null): EntryRef {
            val inf: EnumSet<DictCode> = if (dictCode == null) EnumSet.noneOf(DictCode::class.java) else EnumSet.of(dictCode)
            val entry = JMDictEntry(
                listOf(),
                Collections.singletonList(JMDictEntry.ReadingData(
                    reading,
                    null,
                    inf,
                    false,
                    null,
                    null,
                    null,
                    -1
                )),
                Collections.singletonList(JMDictEntry.Sense(
                    null,
                    null,
                    if (inf.isEmpty()) null else inf,
                    null,
                    null,
                    Gloss().apply { add(Language.ENGLISH, meaning) },
                    listOf(),
                    null,
                    listOf(),
                    listOf()
                )),
                null,
                null
            )
            return EntryRef.synthetic(entry, origin)
        }

        /**
         * Creates [EntryInfo] for a single text.
         */
        fun mock(text: String): EntryInfo {
            // Uses Sense.EMPTY so that isMocked(JMDictEntry) recognizes the result.
            val entry = JMDictEntry(
                listOf(),
                Collections.singletonList(JMDictEntry.ReadingData(
                    text,
                    null,
                    EnumSet.noneOf(DictCode::class.java),
                    false,
                    null,
                    null,
                    null,
                    -1
                )),
                Collections.singletonList(JMDictEntry.Sense.EMPTY),
                null,
                null
            )
            return EntryInfo(EntryRef.synthetic(entry, null), null, text)
        }

        /**
         * @return true if given entry is "pretended" to exist - it looks like it is returned but it is not.
         */
        fun isMocked(entry: EntryRef): Boolean {
            // Every synthetic ref counts as mocked, including those from synthetic() whose sense
            // has a gloss. A non-synthetic ref with a null jmDictEntry is not mocked.
            if (entry.isSynthetic) return true
            return entry.jmDictEntry?.let { isMocked(it) } ?: false
        }

        fun isMocked(entry: JMDictEntry): Boolean {
            // All three conditions must hold: no kanji, at most one sense, and a first sense with
            // no glosses. senses_2 is never empty because of the constructor check, so index 0
            // exists.
            return entry.kanjis.isEmpty() && entry.senses_2.size <= 1 && entry.senses_2[0].gloss.glosses.isEmpty()
        }

        /**
         * Written first by writeTo; readFrom treats any value of 1 or more as the Box form.
         */
        private const val VERSION = 1.toByte()
    }
}

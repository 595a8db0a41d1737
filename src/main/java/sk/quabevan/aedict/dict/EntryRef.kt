/*
 * Wraps one dictionary entry (a JMDict word, a Kanjidic2 character or an example sentence)
 * together with an optional origin name and a synthetic flag. Instances come only from the
 * companion's factories, and each of them fills exactly one of the three entry fields, which the
 * type, referent and display members rely on. Writing emits a header byte followed by a Box, while
 * reading also accepts older headers that encode the entry kind directly. The extension functions
 * at the end convert entry lists into refs and trim, extend and reorder mutable lists of refs.
 */
package sk.quabevan.aedict.dict

import java.io.DataInput
import java.io.DataOutput
import java.io.IOException
import java.io.Serializable
import java.util.Collections
import java.util.HashSet
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Language
import sk.quabevan.aedict.util.Readable
import sk.quabevan.aedict.util.Unboxable
import sk.quabevan.aedict.util.Writable
import sk.quabevan.aedict.util.Writables
import sk.quabevan.aedict.util.intersects
import sk.quabevan.aedict.util.typedmap.Box

/**
 * The private constructor does not check how many entries are set, so the single-entry rule holds
 * only because every factory passes exactly one non-null entry.
 */
class EntryRef private constructor(@JvmField val jmDictEntry: JMDictEntry?,
                                   @JvmField val kanjidicEntry: Kanjidic2Entry?,
                                   @JvmField val examplesEntry: ExamplesEntry?,
                                   @JvmField val origin: String?, @JvmField val isSynthetic: Boolean) : Writable, Serializable,
        IDisplayableEntry, Boxable {

    /**
     * Checks the fields in the order jmDict, kanjidic, examples and returns the class of the first
     * non-null one; the throwing branch is reached only if all three are null.
     */
    val type: DictionaryMeta.DictionaryClass
        get() = when {
            jmDictEntry != null -> DictionaryMeta.DictionaryClass.JMDICT
            kanjidicEntry != null -> DictionaryMeta.DictionaryClass.KANJIDIC2
            examplesEntry != null -> DictionaryMeta.DictionaryClass.EXAMPLE_SENTENCES
            else -> throw RuntimeException("unexpected")
        }

    /**
     * Returns the one wrapped entry, using the same field order as type.
     */
    val referent: Writable
        get() = jmDictEntry ?:
                kanjidicEntry ?:
                examplesEntry ?:
                throw AssertionError("null referent???")

    /**
     * Every display member below delegates through this cast, so each wrapped entry type must also
     * implement IDisplayableEntry or the call fails with a ClassCastException.
     */
    private val entry: IDisplayableEntry
        get() = referent as IDisplayableEntry

    override val kanjis: LinkedHashSet<String>
        get() = entry.kanjis

    override val readings: LinkedHashSet<String>
        get() = entry.readings

    override fun getJapaneseReading(romanization: IRomanization): String {
        return entry.getJapaneseReading(romanization)
    }

    override fun getSenseOneLiner(preferLang: Language, includeFlags: Boolean): String {
        return entry.getSenseOneLiner(preferLang, includeFlags)
    }

    override val rubyFuriganas: List<RubyFurigana>
        get() = entry.rubyFuriganas

    override fun toString(): String {
        return "ref:" + referent
    }

    override fun writeTo(out: DataOutput) {
        // header values >= 30 mark the boxed format
        out.writeByte(VERSION * 10 + 10)
        // VERSION is 2, so the header written is 2*10+10 = 30, which readFrom routes straight to
        // unbox.
        box().writeTo(out)
    }

    override fun box(): Box {
        return Box()
                .putBoxable("jmdict", jmDictEntry)
                .putBoxable("kanjidic", kanjidicEntry)
                .putBoxable("example", examplesEntry)
                .putString("origin", origin)
                .putBoolean("synthetic", isSynthetic)
    }

    /**
     * Origin takes no part in equality, so two refs to the same entry from differently named
     * dictionaries are equal; isSynthetic does count.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val entryRef = other as EntryRef

        // The cached hash is compared first as a cheap rejection before the field-by-field checks.
        if (hashCode() != entryRef.hashCode()) return false

        if (isSynthetic != entryRef.isSynthetic) return false
        if (if (examplesEntry != null) examplesEntry != entryRef.examplesEntry else entryRef.examplesEntry != null)
            return false
        if (if (jmDictEntry != null) jmDictEntry != entryRef.jmDictEntry else entryRef.jmDictEntry != null)
            return false
        return if (kanjidicEntry != null) kanjidicEntry == entryRef.kanjidicEntry else entryRef.kanjidicEntry == null
    }

    /**
     * Transient keeps the cache out of Java serialization; a deserialized copy recomputes it on
     * first use.
     */
    @Transient
    private var cachedHashCode: Int? = null

    /**
     * The result is computed once and then reused, so a later change in a wrapped entry's hash is
     * not reflected. Example: a non-synthetic Kanjidic2 ref whose entry hashes to h gives h, then
     * 31h, then 961h, then 961h + 0.
     */
    override fun hashCode(): Int {
        if (cachedHashCode == null) {
            var result = jmDictEntry?.hashCode() ?: 0
            result = 31 * result + (kanjidicEntry?.hashCode() ?: 0)
            result = 31 * result + (examplesEntry?.hashCode() ?: 0)
            result = 31 * result + if (isSynthetic) 1 else 0
            cachedHashCode = result
        }
        return cachedHashCode!!
    }

    override val senses: Gloss
        get() = entry.senses

    /** @return true if has. common reading+kanji
    */
    fun matches(other: EntryRef): Boolean {
        if (this === other) {
            return true
        }
        val type = type
        if (type != other.type) {
            return false
        }
        val origin1 = other.origin
        // A null origin on either side acts as a wildcard; only two known, different origins rule
        // out a match.
        if (origin != null && origin1 != null && origin != origin1) {
            return false
        }
        when (type) {
            DictionaryMeta.DictionaryClass.EXAMPLE_SENTENCES -> {
                return examplesEntry!!.kanji == other.examplesEntry!!.kanji
            }
            DictionaryMeta.DictionaryClass.KANJIDIC2 -> {
                return kanjidicEntry!!.kanji == other.kanjidicEntry!!.kanji
            }
            DictionaryMeta.DictionaryClass.JMDICT -> {
                // When both words have an empty kanji, a shared reading is enough. Otherwise the
                // kanji sets and the reading sets must both overlap.
                if (jmDictEntry!!.kanji.isEmpty() && other.jmDictEntry!!.kanji.isEmpty()) {
                    return jmDictEntry.readings.intersects(other.jmDictEntry.readings)
                }

                if (!jmDictEntry.kanjis.intersects(other.jmDictEntry!!.kanjis)) {
                    return false
                }

                return jmDictEntry.readings.intersects(other.jmDictEntry.readings)
            }
            else -> throw RuntimeException(
                    "Shouldn't happen, entryref can contain only three types of entries")
        }
    }

    data class EntryRefList(val refs: List<EntryRef>) : Writable, Serializable, Boxable {

        override fun writeTo(out: DataOutput) {
            Writables.writeListOfWritables(refs, out)

        }

        override fun box(): Box {
            return Box().putListOfBoxables("refs", refs)
        }

        companion object : Unboxable<EntryRefList>, Readable<EntryRefList> {

            @JvmStatic
            @Throws(IOException::class)
            override fun readFrom(di: DataInput): EntryRefList {
                // Reads back the list format produced by writeTo, decoding each element with
                // EntryRef.readFrom.
                return EntryRefList(Writables.readListOfWritables(EntryRef::class.java, di)!!)
            }

            @JvmStatic
            override fun unbox(box: Box): EntryRefList {
                return EntryRefList(box["refs"].listOf(EntryRef::class.java).get())
            }
        }
    }

    companion object : Unboxable<EntryRef>, Readable<EntryRef> {
        private const val VERSION: Byte = 2

        @JvmStatic
        fun of(e: JMDictEntry, origin: DictionaryMeta?): EntryRef {
            return of(e, origin?.dictionaryDisplayableName, false)
        }

        internal fun of(e: JMDictEntry, origin: String?, synthetic: Boolean): EntryRef {
            return EntryRef(e, null, null, origin, synthetic)
        }

        fun synthetic(e: JMDictEntry, origin: String?): EntryRef {
            return of(e, origin, true)
        }

        @JvmStatic
        fun of(e: Kanjidic2Entry): EntryRef {
            return EntryRef(null, e, null, null, false)
        }

        @JvmStatic
        fun of(e: ExamplesEntry, origin: DictionaryMeta?): EntryRef {
            return of(e, origin?.dictionaryDisplayableName)
        }

        internal fun of(e: ExamplesEntry, origin: String?): EntryRef {
            return EntryRef(null, null, e, origin, false)
        }

        @JvmStatic
        @Throws(IOException::class)
        override fun readFrom(di: DataInput): EntryRef {
            // Headers of 30 or more are boxed. Headers below 10 are the kind ordinal itself with
            // no origin. Headers from 10 to 29 are followed by one skipped byte and a nullable
            // origin string before the entry. Example: header 11 skips a byte, becomes ordinal 1
            // and then reads the origin.
            var header = di.readByte().toInt()
            if(header >= VERSION*10+10) {
                return unbox(Box.readFrom(di))
            }
            val origin: String?
            if(header < 10) {
                origin = null
            } else {
                // skip the version byte
                di.readByte()
                header -= 10
                origin = Writables.readNullableUTF(di)
            }
            // The legacy paths always build non-synthetic refs, and the Kanjidic2 branch drops any
            // origin it read.
            val type = DictionaryMeta.DictionaryClass.values()[header]
            return when (type) {
                DictionaryMeta.DictionaryClass.KANJIDIC2 -> of(Kanjidic2Entry.readFrom(di))
                DictionaryMeta.DictionaryClass.JMDICT -> of(JMDictEntry.readFrom(di), origin, false)
                DictionaryMeta.DictionaryClass.EXAMPLE_SENTENCES -> of(
                        ExamplesEntry.readFrom(di), origin)
                else -> throw RuntimeException("Unsupported type: " + type)
            }
        }

        @JvmStatic
        override fun unbox(box: Box): EntryRef {
            // Tries jmdict, then kanjidic, then example. Only the example lookup uses get(), so a
            // box with none of the three keys fails there. A missing synthetic flag reads as
            // false.
            val origin = box["origin"].string().orNull()
            with(box["jmdict"].boxable(JMDictEntry::class.java).orNull()) {
                if(this != null) {
                    val synthetic = box["synthetic"].bool().or(false)
                    return of(this, origin, synthetic)
                }
            }
            with(box["kanjidic"].boxable(Kanjidic2Entry::class.java).orNull()) {
                if(this != null) {
                    return of(this)
                }
            }
            with(box["example"].boxable(ExamplesEntry::class.java).get()) {
                return of(this, origin)
            }
        }
    }
}

fun List<JMDictEntry>.toEntryRefs(origin: DictionaryMeta?): List<EntryRef> {
    return map { EntryRef.of(it, origin) }
}

fun List<ExamplesEntry>.examplesToEntryRefs(origin: DictionaryMeta?): List<EntryRef> {
    return map { EntryRef.of(it, origin) }
}

fun List<Kanjidic2Entry>.kanjidicToEntryRefs(): List<EntryRef> {
    return map { EntryRef.of(it) }
}

/**
 * Removes from the front and keeps the last preserveCount refs, which treats the end of the list
 * as newest. Example: with size 7 and preserveCount 5, indices 0 and 1 are removed, and a list no
 * longer than preserveCount is left unchanged.
 */
fun MutableList<EntryRef>.removeOldest(preserveCount: Int) {
    require(preserveCount >= 0, { "Parameter preserveCount: invalid value $preserveCount: must be 0 or greater" })

    if (size > preserveCount) {
        subList(0, size - preserveCount).clear()
    }
}

/**
 * Inserts, in their iteration order, the refs from other that are not already present, starting at
 * indexAt, and returns how many were inserted. Presence follows EntryRef equality, so origin is
 * ignored. The set is a snapshot taken before any insertion, so a ref repeated within other is
 * inserted each time.
 */
fun MutableList<EntryRef>.addUniqueOnly(indexAt: Int, other: Iterable<EntryRef>): Int {
    var index = indexAt
    var added = 0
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

/**
 * Appends at the end, the side that removeOldest keeps.
 */
fun MutableList<EntryRef>.addUniqueOnly(list: Iterable<EntryRef>): Int {
    return addUniqueOnly(size, list)
}

/**
 * Moves the entries in [range] one position up or down, by rotating the range
 * together with the neighbouring entry.
 */
fun MutableList<EntryRef>.moveEntries(range: IntRange, up: Boolean) {
    // Moving up rotates the range together with the entry just before it, so that entry ends up
    // just after the range. Example: a,b,c,d with range 1..2 rotates a,b,c into b,c,a, giving
    // b,c,a,d.
    if (range.isEmpty()) {
        return
    } else if (up) {
        require(range.first > 0, { "Parameter range: invalid value $range: cannot move up, already at start" })
        Collections.rotate(subList(range.first - 1, range.last + 1), -1)
    } else {
        // Moving down needs an entry just after the range, at index last+1. Example: a,b,c,d with
        // range 1..2 rotates b,c,d into d,b,c, giving a,d,b,c.
        require(range.last + 2 <= size, { "Parameter range: invalid value $range: cannot move down, already at end" })
        Collections.rotate(subList(range.first, range.last + 2), 1)
    }
}

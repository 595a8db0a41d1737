/*
 * Holds the metadata of one downloadable dictionary index and lists of such metadata, and converts
 * both to and from binary streams. Writing emits a version byte followed by a Box of named fields,
 * and reading picks the Box path or a fixed legacy field order based on that byte. DictionaryID,
 * made of a class plus an optional subclass, is the key for equality, ordering and map lookups.
 * DictionaryMetaList rebuilds itself through an id-keyed map for set, setAll and markDeleted,
 * returning a new list rather than changing the current one.
 */
package sk.quabevan.aedict.dict.download

import java.io.BufferedInputStream
import java.io.DataInput
import java.io.DataInputStream
import java.io.DataOutput
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.Serializable
import java.util.Date
import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.MD5
import sk.quabevan.aedict.util.Readable
import sk.quabevan.aedict.util.Unboxable
import sk.quabevan.aedict.util.Writable
import sk.quabevan.aedict.util.Writables
import sk.quabevan.aedict.util.typedmap.Box
import org.slf4j.LoggerFactory

/**
 * Stores meta data of the dictionaries we have available
 *
 * @property indexZipFileSize size of the index, as transferred from the server
 * @property indexFilesSize size of the index extracted
 * @property sourceMD5  MD5 sum of the dictionary source used to create the index
 * @property sourceIndexedAt when the source was indexed
 * @property dictionaryDisplayableName Displayable name of the dictionary
 * @property copyright Copyright notice of the source, if any
 * @property homepage Homepage of the original work, if any
 * @property id Dictionary ID
 * @property commercial True if the dictionary is commercial
 */
data class DictionaryMeta(
        val indexZipFileSize: Long,
        val indexFilesSize: Long,
        val sourceMD5: MD5,
        val sourceIndexedAt: Date,
        val dictionaryDisplayableName: String,
        val copyright: String?,
        val homepage: String?,
        val id: DictionaryID,
        val commercial: Boolean) : Writable, Comparable<DictionaryMeta>, Boxable, Serializable {

    /**
     * These checks also run for objects built by readFrom and unbox, so stored data with a blank
     * name or negative sizes fails with IllegalArgumentException instead of loading.
     */
    init {
        require(dictionaryDisplayableName.isNotBlank())
        require(indexFilesSize >= 0) { "Parameter indexFilesSize: invalid value $indexFilesSize: must be zero or greater" }
        require(indexZipFileSize >= 0) { "Parameter indexZipFileSize: invalid value $indexZipFileSize: must be zero or greater" }
    }

    /**
     * Compares only the indexing timestamps, and the comparison is strict, so equal timestamps
     * give false; a meta with a different id throws through checkID instead of returning false.
     */
    fun isNewerThan(other: DictionaryMeta): Boolean {
        checkID(other.id)
        return sourceIndexedAt.after(other.sourceIndexedAt)
    }

    /**
     * Precondition shared by the comparison helpers: comparing metas of two different dictionaries
     * is treated as a caller error.
     */
    private fun checkID(id: DictionaryID) {
        require(id == this.id) { "Parameter id: invalid value $id: this dictionary is ${this.id}" }
    }

    /**
     * Relies on MD5 equality, so two indexes built from an identical source match even if they
     * were indexed at different times.
     */
    fun hasSameSourceMD5As(other: DictionaryMeta): Boolean {
        checkID(other.id)
        return sourceMD5 == other.sourceMD5
    }

    /**
     * Orders by id alone, so two metas of the same dictionary compare as 0 even when the
     * data-class equals says they differ.
     */
    override fun compareTo(other: DictionaryMeta) = id.compareTo(other.id)

    /**
     * The version byte must come first because readFrom reads it before deciding how to parse the
     * rest.
     */
    override fun writeTo(out: DataOutput) {
        out.writeByte(VERSION.toInt())
        box().writeTo(out)
    }

    override fun box(): Box = Box()
            .putLong("indexZipFileSize", indexZipFileSize)
            .putLong("indexFilesSize", indexFilesSize)
            .putBoxable("sourceMD5", sourceMD5)
            .putLong("sourceIndexedAt", sourceIndexedAt.time)
            .putString("dictionaryDisplayableName", dictionaryDisplayableName)
            .putString("copyright", copyright)
            .putString("homepage", homepage)
            .putBoxable("id", id)
            .putBoolean("commercial", commercial)

    override fun toString(): String {
        return "{${id}, ${indexFilesSize}b (" +
                "zipped ${indexZipFileSize}b)" +
                ", sourceMD5 $sourceMD5" +
                ", indexed at $sourceIndexedAt" +
                ", dictionaryDisplayableName='$dictionaryDisplayableName'" +
                ", copyright='$copyright'" +
                ", homepage='$homepage'" +
                ", ${if (commercial) "commercial" else "free"}" +
                '}'
    }

    companion object : Readable<DictionaryMeta>, Unboxable<DictionaryMeta> {
        /**
         * Any version byte of 1 or more is read as the Box format, so this value only separates
         * Box data from the legacy layout.
         */
        private val VERSION: Byte = 1
        private val log = LoggerFactory.getLogger(DictionaryMeta::class.java)

        /**
         * Dictionaries downloaded by default.
         */
        @JvmField
        val DEFAULT_DOWNLOAD: Set<DictionaryID> = setOf(DictionaryID.EDICT_JB, DictionaryID.KANJIDIC_JB, DictionaryID.TATOEBA, DictionaryID.SOD_SVG)

        @JvmStatic
        override fun readFrom(di: DataInput): DictionaryMeta {
            // readByte is signed, so a stored byte above 127 reads as negative and takes the
            // legacy path.
            val version = di.readByte()
            if (version >= 1) {
                val box = Box.readFrom(di)
                return unbox(box)
            }
            // Legacy layout: fields in a fixed order with no commercial flag, so older data always
            // loads as a free dictionary.
            return DictionaryMeta(
                    indexZipFileSize = di.readLong(),
                    indexFilesSize = di.readLong(),
                    sourceMD5 = MD5.readFrom(di),
                    sourceIndexedAt = Date(di.readLong()),
                    dictionaryDisplayableName = di.readUTF(),
                    copyright = Writables.readNullableUTF(di),
                    homepage = Writables.readNullableUTF(di),
                    id = DictionaryID.readFrom(di),
                    commercial = false)
        }

        @JvmStatic
        override fun unbox(box: Box) = DictionaryMeta(
                indexZipFileSize = box["indexZipFileSize"].longValue().get(),
                indexFilesSize = box["indexFilesSize"].longValue().get(),
                sourceMD5 = box["sourceMD5"].boxable(MD5::class.java).get(),
                sourceIndexedAt = Date(box["sourceIndexedAt"].longValue().get()),
                dictionaryDisplayableName = box["dictionaryDisplayableName"].string().get(),
                copyright = box["copyright"].string().orNull(),
                homepage = box["homepage"].string().orNull(),
                id = box["id"].boxable(DictionaryID::class.java).get(),
                commercial = box["commercial"].bool().or(false))
    }

    /**
     * Constants are serialized by ordinal in DictionaryID, so reordering or inserting entries
     * would change which class stored data maps to.
     */
    enum class DictionaryClass {
        JMDICT,
        KANJIDIC2,
        EXAMPLE_SENTENCES,
        SOD // stroke order diagram
    }

    /**
     * @property subclass if null, the class doesn't have any subclasses
     */
    data class DictionaryID(val clazz: DictionaryClass, val subclass: String?) : Writable, Serializable, Comparable<DictionaryID>, Boxable {

        /**
         * Produces "JMDICT" with no subclass or "EXAMPLE_SENTENCES/tatoeba" with one, which is the
         * same shape parse accepts.
         */
        override fun toString() = "$clazz${subclass?.let { "/$subclass" } ?: ""}"

        override fun writeTo(out: DataOutput) {
            // The class is written as a single ordinal byte, and readFrom turns it back into a
            // constant by indexing values().
            out.writeByte(clazz.ordinal)
            Writables.writeNullableUTF(subclass, out)
        }

        override fun box() = Box()
                .putByte("class", clazz.ordinal.toByte())
                .putString("subclass", subclass)

        companion object : Unboxable<DictionaryID>, Readable<DictionaryID> {
            // Well-known ids, used by DEFAULT_DOWNLOAD and by callers looking up specific
            // dictionaries; equality is structural, so freshly built ids with the same parts match
            // these.
            @JvmField val KANJIDIC_JB = DictionaryID(DictionaryClass.KANJIDIC2, null)
            @JvmField val EDICT_JB = DictionaryID(DictionaryClass.JMDICT, null)
            @JvmField val JMNEDICT = DictionaryID(DictionaryClass.JMDICT, "jmnedict")

            const val SUBCLASS_TANAKA = "tanaka"
            const val SUBCLASS_TATOEBA = "tatoeba"

            @JvmField val TANAKA = DictionaryID(DictionaryClass.EXAMPLE_SENTENCES, SUBCLASS_TANAKA)

            @JvmField val TATOEBA = DictionaryID(DictionaryClass.EXAMPLE_SENTENCES, SUBCLASS_TATOEBA)

            /** SVG stroke order diagrams */
            @JvmField val SOD = DictionaryID(DictionaryClass.SOD, null)
            @JvmField val SOD_SVG = DictionaryID(DictionaryClass.SOD, "svg")

            @JvmField val KOTOWAZA = DictionaryID(DictionaryClass.EXAMPLE_SENTENCES, "kotowaza")

            @JvmStatic
            fun parse(str: String): DictionaryID {
                // "JMDICT" gives a null subclass, "JMDICT/jmnedict" gives subclass "jmnedict", and
                // "A/b/c" fails the size check; an unknown class name throws from valueOf.
                val list = str.trim().split('/')
                require(list.isNotEmpty()) { "Parameter str: invalid value $str: blank?" }
                require(list.size <= 2) { "Parameter str: invalid value $str: too many slashes" }
                return DictionaryID(
                        clazz = DictionaryClass.valueOf(list[0]),
                        subclass = if (list.size == 2) list[1] else null
                )
            }

            // An ordinal outside the enum range throws ArrayIndexOutOfBoundsException rather than
            // producing a fallback id.
            @JvmStatic
            override fun readFrom(di: DataInput) = DictionaryID(
                    DictionaryClass.values()[di.readByte().toInt()],
                    Writables.readNullableUTF(di)
            )

            @JvmStatic
            override fun unbox(box: Box): DictionaryID {
                // Mirrors box: the class comes from the stored ordinal byte and the subclass is
                // nullable.
                return DictionaryID(
                        clazz = DictionaryClass.values()[box["class"].byteValue().get().toInt()],
                        subclass = box["subclass"].string().orNull()
                )
            }
        }

        override fun compareTo(other: DictionaryID): Int {
            // Sorts by enum declaration order first and then by subclass, with a null subclass
            // sorting before any named one, so SOD comes before SOD/svg.
            return compareValuesBy(this, other, { it.clazz }, { it.subclass })
        }
    }

    data class DictionaryMetaList(val dictionaries: ArrayList<DictionaryMeta>) : Writable, Boxable, Serializable {

        /**
         * Includes every JMDICT subclass, so JMNEDICT is returned alongside EDICT_JB.
         */
        fun getJmDict(): Set<DictionaryMeta> = findByClass(DictionaryClass.JMDICT)

        override fun writeTo(out: DataOutput) {
            out.writeByte(VERSION.toInt())
            box().writeTo(out)
        }

        override fun box() = Box()
                .putListOfBoxables("dictionaries", dictionaries)

        /**
         * Builds a fresh HashMap on each call, so callers may change it freely; if ids repeat in
         * the list, the later entry wins.
         */
        fun toMap(): MutableMap<DictionaryID, DictionaryMeta> {
            return HashMap(dictionaries.associateBy { it.id })
        }

        /**
         * Only dictionaries present both locally and remotely are considered, and the remote meta
         * is returned only when its index timestamp is strictly later. For example, if local has
         * EDICT_JB and TATOEBA and remote has a newer EDICT_JB plus KOTOWAZA, only the remote
         * EDICT_JB is returned. The !! cannot fail because every id comes from the intersection of
         * both key sets.
         */
        fun getUpgradable(remote: DictionaryMetaList): List<DictionaryMeta> {
            val localMetas = toMap()
            val localIds = localMetas.keys

            val remoteMetas = remote.toMap()
            val downloadableIds = remoteMetas.keys
            val possiblyUpgradable = localIds.intersect(downloadableIds)
            return possiblyUpgradable
                    .map { id -> localMetas[id]!! to remoteMetas[id]!! }
                    .filter {
                        val (local, remote) = it
                        remote.isNewerThan(local)
                    }
                    .map {
                        val (_, remote) = it
                        remote
                    }
        }

        /**
         * Looks up in three stages: each preferred subclass in argument order, then the class with
         * no subclass, then any entry of that class in HashMap iteration order. For example,
         * findFirst(EXAMPLE_SENTENCES, "tatoeba") with only TANAKA present misses the first two
         * stages and returns TANAKA in the third.
         */
        fun findFirst(clazz: DictionaryClass, vararg preferredSubclasses: String?): DictionaryMeta? {
            val map = toMap()
            log.info("Searching for $clazz/${preferredSubclasses.toList()} from available dictionaries: ${map.keys}")

            for (pSub in preferredSubclasses) {
                val found = map[DictionaryID(clazz, pSub)]
                if (found != null) {
                    log.info("Found $found")
                    return found
                }
            }
            val found = map[DictionaryID(clazz, null)]
            if (found != null) {
                log.info("Found $found")
                return found
            }
            for (key in map.keys) {
                if (key.clazz == clazz) {
                    val m = map[key]!!
                    log.info("Found $m")
                    return m
                }
            }
            log.info("No dictionary found, returning null")
            return null
        }

        /**
         * Adds the meta or replaces the one with the same id; the new list follows HashMap value
         * order, not the original list order.
         */
        fun set(meta: DictionaryMeta): DictionaryMetaList {
            val map = toMap()
            map[meta.id] = meta
            return DictionaryMetaList(ArrayList(map.values))
        }

        /**
         * Takes all metas from [other] and replaces/sets it in this
         */
        fun setAll(other: DictionaryMetaList): DictionaryMetaList {
            // On an id collision the entry from other replaces the local one, and local entries
            // missing from other are kept.
            val map = toMap()
            for (it in other.dictionaries) {
                map[it.id] = it
            }
            return DictionaryMetaList(ArrayList(map.values))
        }

        /**
         * Ids absent from this list add nothing, so an empty set gives 0; for example, sizes of 10
         * and 20 for the two requested ids give 30.
         */
        fun getZipFileSizes(ids: Set<DictionaryID>): Long {
            return dictionaries
                    .filter { ids.contains(it.id) }
                    .sumOf { it.indexZipFileSize }
        }

        /**
         * Same selection as getZipFileSizes, but it sums the extracted sizes, which callers can
         * compare with free storage space.
         */
        fun getFilesSizes(ids: Set<DictionaryID>): Long {
            return dictionaries
                    .filter { ids.contains(it.id) }
                    .sumOf { it.indexFilesSize }
        }

        /**
         * Scans in list order and returns the first match, or null when the id is not present.
         */
        operator fun get(id: DictionaryID): DictionaryMeta? {
            return dictionaries.firstOrNull { it.id == id }
        }

        fun findByClass(clazz: DictionaryClass) = dictionaries.filter { it.id.clazz == clazz }.toSet()

        /**
         * @return new list with [id] removed, or this list if [id] is not present
         */
        fun markDeleted(id: DictionaryID): DictionaryMetaList {
            val map = toMap()
            // If nothing was removed, the same instance is returned instead of an equal copy.
            val removed = map.remove(id)
            return if (removed == null) this else DictionaryMetaList(ArrayList(map.values))
        }

        fun contains(id: DictionaryID) = dictionaries.any { it.id == id }

        /**
         * Removes commercial dicts that are not allowed
         */
        fun removeDisallowedCommercialDicts(allowedCommercialDicts: Set<DictionaryID>): DictionaryMetaList {
            // Works on a copy so this list is left unchanged; non-commercial entries are always
            // kept, and commercial ones are kept only when their id is in the allowed set.
            val list = ArrayList(this.dictionaries)
            val iter = list.iterator()
            while (iter.hasNext()) {
                val next = iter.next()
                if (next.commercial && !allowedCommercialDicts.contains(next.id)) {
                    iter.remove()
                }
            }
            return DictionaryMetaList(list)
        }

        companion object : Unboxable<DictionaryMetaList>, Readable<DictionaryMetaList> {
            private val VERSION: Byte = 1

            /**
             * A shared instance, so callers should use the returning methods rather than change
             * its dictionaries list.
             */
            @JvmStatic
            val EMPTY = DictionaryMetaList(ArrayList())

            @JvmStatic
            override fun readFrom(di: DataInput): DictionaryMetaList {
                val version = di.readByte()
                // Version 1 and above hold a Box, while older data is a plain list of serialized
                // metas read through DictionaryMeta.
                if (version >= 1) {
                    val box = Box.readFrom(di)
                    return unbox(box)
                }
                return DictionaryMetaList(ArrayList(Writables.readListOfWritables(DictionaryMeta::class.java, di)!!))
            }

            /**
             * Each element is unboxed through DictionaryMeta, so its init checks apply to every
             * entry.
             */
            @JvmStatic
            override fun unbox(box: Box) = DictionaryMetaList(ArrayList(box["dictionaries"].boxables(DictionaryMeta::class.java).get()))

            /**
             * Reads the list from [stream] and closes it.
             */
            @JvmStatic
            fun readFromStream(stream: InputStream): DictionaryMetaList = DataInputStream(BufferedInputStream(stream)).use { readFrom(it) }

            /**
             * The FileInputStream opened here is closed by readFromStream's use block, including
             * when reading fails.
             */
            @JvmStatic
            fun readFromFile(file: File): DictionaryMetaList = readFromStream(FileInputStream(file))
        }
    }
}

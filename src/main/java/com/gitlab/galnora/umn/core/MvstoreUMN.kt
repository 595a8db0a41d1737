package com.gitlab.galnora.umn.core

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.IOException
import java.util.UUID
import kotlin.reflect.KClass
import org.h2.mvstore.MVMap
import org.h2.mvstore.MVStore

/**
 * The MVStore-based embedded disk-backed implementation of the storage system.
 *
 * **Attention: MvstoreUMN is NOT fast.** Change to a different UMN if you want speed; this is more
 * about implementing the UMN interface as-is, as easily and cleanly as possible.
 * @property store the [MVStore] instance
 * @property serializer converts documents to bytes
 * @property typeToClassResolver resolves [Short] type IDs to classes and vice versa.
 */
class MvstoreUMN(
    private val store: MVStore,
    private val serializer: DocumentSerializer,
    override val typeToClassResolver: TypeToClassResolver) : UMN {
    /**
     * Documents live in the "ROOT2" map; the older "ROOT" map is only read by migrateV1V2.
     */
    private val map: MVMap<UUID, ByteArray> = store.openMap("ROOT2")

    /**
     * putIfAbsent returns the previous value, so a non-null result means the ID was already taken
     * and nothing was written.
     */
    override fun create(document: Any, id: UUID): Boolean = map.putIfAbsent(id, serialize(document)) == null

    override fun close() {
        store.close()
    }

    /**
     * Migrates all documents from the old `ROOT` map into the current map, which stores
     * the [Short] type followed by the serialized document data. Clears the old map afterwards.
     * @param typeResolver returns [Short] type ID for a document ID. The oldmap didn't save type information with it,
     * so to migrate we need this rather hacky translation function.
     */
    @Throws(IOException::class, ClassNotFoundException::class)
    fun migrateV1V2(typeResolver: (id: UUID) -> Short) {
        // The old map holds serializer output without the leading type ID, hence the external
        // typeResolver.
        val oldMap = store.openMap<UUID, ByteArray>("ROOT")
        if (oldMap.isNotEmpty()) {
            // The new map is wiped first, so documents created in it before migration are lost;
            // only old-map contents survive.
            map.clear()
            for (k in oldMap.keyIterator(null)!!) {
                val type = typeResolver(k)
                val value = oldMap[k]!!
                // Each old value is decoded with the class for its resolved type and re-encoded,
                // which prepends the type ID.
                val obj = serializer.deserialize(typeToClassResolver.toClass(type), value)
                map[k] = serialize(obj)
            }
            // Cleared only after every entry is copied; if a document fails to decode, the
            // exception leaves the old map intact, so migration can be rerun.
            oldMap.clear()
        }
    }

    // Stored form: the [Short] type ID of the document's class, followed by the serializer output.
    private fun serialize(doc: Any): ByteArray = serializeData { bf ->
        bf.writeShort(typeToClassResolver.toType(doc::class).toInt())
        serializer.serialize(doc, bf)
    }

    /**
     * Reads back the layout written by serialize: two-byte type ID, then the document bytes
     * decoded as that type's class.
     */
    private fun deserialize(bytes: ByteArray): Pair<Any, Short> {
        val bais = DataInputStream(ByteArrayInputStream(bytes))
        val type: Short = bais.readShort()
        val obj = serializer.deserialize(typeToClassResolver.toClass(type), bais)
        return obj to type
    }

    override fun create(document: Any): UUID {
        val key = UUID.randomUUID()
        map[key] = serialize(document)
        return key
    }

    override fun <V : Any> find(id: UUID, clazz: KClass<V>): V? {
        val serialized: ByteArray = map[id] ?: return null
        val deserialized: Pair<Any, Short> = deserialize(serialized)
        // Throws ClassCastException if the stored type is not a [clazz]; the type ID itself is not
        // checked against [clazz].
        return clazz.java.cast(deserialized.first)
    }

    /**
     * Returns the stored form including the leading type ID, not the bare serializer output.
     */
    override fun findSerialized(id: UUID): ByteArray? = map[id]
    override fun exists(id: UUID): Boolean = map.containsKey(id)

    override fun update(id: UUID, document: Any) {
        // The lambda may run more than once if the entry is changed concurrently; serialize never
        // returns null, so the entry is only replaced, never removed.
        val existing = map.updateIfPresent(id) { _, _ -> serialize(document) }
        require(existing != null) { "Document with $id does not exist" }
    }

    override fun delete(id: UUID) {
        map.remove(id)
    }

    override fun <K : Comparable<K>, V> openUtilityMap(name: String): UtilityMap<K, V> =
            MvstoreUtilityMap(store, name)

    override val sequenceOfIDs: Sequence<UUID>
        get() = map.keyIterator(null).asSequence()

    override fun isEmpty(): Boolean = map.isEmpty()

    override val delegate: UMN?
        get() = null
}

/*
 * Keeps documents as live objects in a concurrent map keyed by UUID, alongside named utility maps
 * that are created on first request and kept in a second concurrent map. Stored documents are held
 * by reference and are never serialized on write. Only findSerialized produces bytes: a short type
 * id from the resolver, followed by the serializer's output. close empties both maps.
 */
package com.gitlab.galnora.umn.core

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * UMN which keeps the data just in memory. Useful for testing, or when you just don't want to persist the data anywhere.
 *
 * Uses [serializer] to convert objects to [ByteArray]s.
 *
 * This class is thread-safe.
 * @param typeToClassResolver e.g. [PrefixedTypeToClassResolver]
 * @param serializer serializes documents in [findSerialized]
 */
class InMemoryUMN(override val typeToClassResolver: TypeToClassResolver, private val serializer: DocumentSerializer) : UMN {
    private val map = ConcurrentHashMap<UUID, Any>()
    private val utilityMaps = ConcurrentHashMap<String, UtilityMap<*, *>>()

    /**
     * putIfAbsent returns null only when the id was free, so true means the document was stored,
     * and an existing id keeps its old document and yields false.
     */
    override fun create(document: Any, id: UUID): Boolean = map.putIfAbsent(id, document) == null

    override fun close() {
        map.clear()
        utilityMaps.clear()
    }

    /**
     * The id comes from UUID.randomUUID, and the caller learns it only from the return value.
     */
    override fun create(document: Any): UUID {
        val uuid = UUID.randomUUID()
        map[uuid] = document
        return uuid
    }

    /**
     * A missing id gives null, since Class.cast passes null through, while a stored document of
     * another type throws ClassCastException.
     */
    override fun <V : Any> find(id: UUID, clazz: KClass<V>): V? = clazz.java.cast(map[id])

    override fun exists(id: UUID): Boolean = map.containsKey(id)

    override fun update(id: UUID, document: Any) {
        // If no document exists for the id, require throws IllegalArgumentException naming that
        // id.
        require(map.updateIfPresent(id) { _, _ -> document } != null) { "The document with id $id does not exist" }
    }

    override fun delete(id: UUID) {
        map.remove(id)
    }

    /**
     * The cast is unchecked, so reopening a name with different key or value types is not detected
     * here.
     */
    override fun <K: Comparable<K>, V> openUtilityMap(name: String): UtilityMap<K, V> =
        utilityMaps.getOrPut(name) { InMemoryUtilityMap<K, V>() } as UtilityMap<K, V>

    override fun findSerialized(id: UUID): ByteArray? = find(id, Any::class)?.let { doc ->

        val classId = typeToClassResolver.toType(doc::class)
        serializeData { dout ->
            dout.writeShort(classId.toInt())
            serializer.serialize(doc, dout)
        }
    }

    override val sequenceOfIDs: Sequence<UUID>
        get() = map.keys.toList().asSequence()

    override val delegate: UMN?
        get() = null
}

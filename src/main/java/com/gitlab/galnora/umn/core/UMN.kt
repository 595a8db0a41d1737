package com.gitlab.galnora.umn.core

import java.io.Closeable
import java.util.UUID
import kotlin.reflect.KClass

/**
 * This is the UMN API which is implemented either by native storage systems, or chained storage systems.
 *
 * # Implementing UMN interface:
 * The dumbest useless implementation of the UMN interface is to return a nottally empty but flawless database
 * which doesn't store anything. Most of it may be implemented as follows:
 *
 * ```
 * fun create(document: Any, id: UUID): Boolean = false
 * fun create(document: Any): UUID { throw UnsupportedOperationException("This implementation is empty!") }
 * fun <V : Any> find(id: UUID, clazz: KClass<V>): V? = null
 * fun findSerialized(id: UUID): ByteArray? = null
 * fun exists(id: UUID): Boolean = false
 * fun update(id: UUID, document: Any) { throw IllegalArgumentException("Document with $id does not exist") }
 * fun delete(id: UUID) {}
 * val sequenceOfIDs: Sequence<UUID> get() = emptySequence()
 * fun <K : Comparable<K>, V> openUtilityMap(name: String): UtilityMap<K, V> = object : UtilityMap<K, V> {
 *         override fun put(key: K, value: V?) {}
 *         override val smallestKey: K? get() = null
 *         override val largestKey: K? get() = null
 *         override fun values(): Iterator<V> = listOf<V>().iterator()
 *         override fun keyCount(): Int = 0
 *         override fun keyPage(indexRange: IntRange): List<K> = listOf()
 *         override fun find(key: K): V? = null
 *         override fun lowerKey(key: K): K? = null
 *         override fun isEmpty(): Boolean = true
 *         override fun containsKey(key: K): Boolean = false
 *         override fun keyIterator(range: ClosedRange<K>?): Sequence<K> = sequenceOf()
 *         override fun clear() {}
 *     }
 * val delegate: UMN? get() = null
 * fun close() {}
 * ```
 *
 * ## Chained implementation
 * If you need to implement the chained UMN, override the [delegate] property to point to the next UMN
 * of the chain, and delegate all calls to the delegate. [UMN.create], [UMN.update] and [UMN.delete]
 * need to handle the event accordingly, and then delegate it further down the chain.
 */
interface UMN : Closeable {

    /**
     * Creates a new document under given ID.
     * @param document the new document contents, may not be null.
     * @param id the upcoming Document ID chosen by the caller.
     * @return true on success, false if failed (most probably a document ID clash happened).
     */
    fun create(document: Any, id: UUID): Boolean

    /**
     * Creates a new document under a freshly generated ID.
     * @param document the new document contents, may not be null.
     * @return a freshly generated ID under which the document instance has been stored.
     */
    fun create(document: Any): UUID

    /**
     * Finds a document with given [id], converts it to given [clazz].
     * @param id the ID to find
     * @param clazz the target class of the document
     * @return null if there is no such document with given [id]; a fully initialized Kotlin object otherwise.
     */
    fun <V : Any> find(id: UUID, clazz: KClass<V>): V?

    /**
     * Finds a serialized document under given [id]; returns null if not supported or
     * there is no such document.
     */
    fun findSerialized(id: UUID): ByteArray?

    operator fun <V : Any> get(id: UUID, clazz: KClass<V>): V =
            find(id, clazz) ?: throw IllegalArgumentException("No document with id $id")

    /**
     * Checks whether document with given [id] exists.
     */
    fun exists(id: UUID): Boolean

    /**
     * Replaces document under given [id] with a new [document]. Fails if there is no such document with given [id].
     * @param id the Document ID
     * @param document the new document contents.
     */
    fun update(id: UUID, document: Any)

    /**
     * Deletes document under given [id]; on-op if there is no such document under given [id]
     */
    fun delete(id: UUID)

    /**
     * Returns a sequence of all document IDs in this UMN. The IDs are *not* sorted.
     */
    val sequenceOfIDs: Sequence<UUID>

    /**
     * Returns a sequence of all document IDs in this UMN paired with their serialized documents. The IDs are *not* sorted.
     * IDs for which [findSerialized] returns null are skipped.
     */
    val sequenceOfSerializedDocs: Sequence<Pair<UUID, ByteArray>>
        get() = sequenceOfIDs.mapNotNull { id -> findSerialized(id)?.let { id to it } }

    /**
     * Returns true if there are no documents in the storage.
     */
    fun isEmpty(): Boolean = sequenceOfIDs.none()

    /**
     * If a chained UMN is used, returns the next UMN in the chain. Otherwise returns null.
     */
    val delegate: UMN?

    /**
     * Opens a cross-document utility map which keys can be used for metadata which is not
     * tied to a particular document.
     */
    fun <K : Comparable<K>, V> openUtilityMap(name: String): UtilityMap<K, V>

    /**
     * Resolves [Short] type IDs to classes and vice versa.
     */
    val typeToClassResolver: TypeToClassResolver
}

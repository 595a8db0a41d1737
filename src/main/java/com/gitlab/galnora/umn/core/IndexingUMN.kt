package com.gitlab.galnora.umn.core

import com.github.galnora.vokdataloader.DataLoader
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.reflect.KClass

/**
 * Indexing row management.
 *
 * Are you looking for low-level document management? See [UMN].
 *
 * An index on [UMN]. An index is a collection of UUIDs the documents stored in the UMN. The documents are sorted
 * in an ascending manner based on the key first, and then in the order in which they were added to the index;
 * You can obtain a set of documents belonging to the given key, or a sub-range of documents, iterate over the index
 * etc.
 *
 * Note that the index definitions are not persisted, so you will have to supply the index definitions
 * upon every construction.
 *
 * Note that this class doesn't do much to ensure document consistency. If the document to delete can't be found,
 * nothing happens. You must be very careful when editing documents
 * in the document store directly when indices are present. Otherwise you may get consistency errors.
 *
 * @param delegate the UMN object that has been wrapped.
 * @param indices the index definitions.
 */
public class IndexingUMN(
    override val delegate: UMN,
    indices: Set<IndexDef<*, *, *>>
) : UMN {
    /**
     * Defines an index. The index data is stored in a [UtilityMap] named after the index.
     *
     * @param K type of the index key
     * @param D type of the document
     * @param V type of the value document, fetched using the ID returned by [valueIdGetter]
     * @param name index name
     * @param valueType the class of the value document.
     * @param valueIdGetter this lambda returns the ID, computed from the given document ID and document, which will be written in the index as the entry value.
     */
    public class IndexDef<K : Comparable<K>, D : Any, V : Any>(
        public val name: String,
        public val keyGetter: (D) -> Set<K>,
        public val documentType: KClass<D>,
        public val valueType: KClass<V>,
        public val valueIdGetter: (UUID, D) -> UUID
    ) {
        /**
         * Two definitions with the same name are equal even when their getters or types differ.
         * Both would also share the same stored UtilityMap.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as IndexDef<*, *, *>
            return name == other.name
        }

        override fun hashCode(): Int = name.hashCode()

        override fun toString(): String = "IndexDef(name='$name')"

        /**
         * IndexImpl is an inner class, so it is bound to the given IndexingUMN and its delegate.
         */
        internal fun toImpl(umn: IndexingUMN): IndexImpl<K, D, V> = umn.IndexImpl(this)

        companion object {
            /**
             * The simplest index possible: one that retrieves documents themselves, using the key.
             * This is ideal for document caching.
             */
            fun <K : Comparable<K>, D : Any> simple(name: String, keyGetter: (D) -> Set<K>, documentType: KClass<D>): IndexDef<K, D, D> =
                IndexDef(name, keyGetter, documentType, documentType) { id, _ -> id }

            inline fun <K : Comparable<K>, reified D : Any> simple(name: String, noinline keysExstractor: (D) -> Set<K>): IndexDef<K, D, D> =
                simple(name, keysExstractor, D::class)
        }
    }

    /**
     * Reachable via [getIndex]
     */
    public inner class IndexImpl<K : Comparable<K>, D : Any, V : Any>(public val def: IndexDef<K, D, V>) {
        /**
         * The index data lives in a utility map of the delegate, so it persists with the store
         * even though the definitions do not. Reusing a name with different keys reads the old
         * data.
         */
        private val indexStore: UtilityMap<K, Array<UUID>> = delegate.openUtilityMap("INDEX2_${def.name}")

        private fun registerUnregisterIndices(id: UUID, register: Set<K>, unregister: Set<K>) {
            // Every index write happens inside the global lock taken by create, update and delete.
            // This check rejects calls that reach here any other way.
            if (!indexUpdaterGlobalLock.isHeldByCurrentThread) {
                throw IllegalStateException("lock not held!")
            }
            // Keys present in both sets are left untouched, so an unchanged key keeps this ID at
            // its original position. Example: register {a, b} and unregister {b, c} appends to a,
            // removes from c and does not touch b.
            val extraIndex = register - unregister
            for (newIndex in extraIndex) {
                val oldDocIds: Array<UUID>? = indexStore.find(newIndex)
                if (oldDocIds == null) {
                    indexStore.put(newIndex, arrayOf(id))
                } else if (!oldDocIds.contains(id)) {
                    indexStore.put(newIndex, oldDocIds + id)
                }
            }

            // cleanup old indices
            val oldIndices = unregister - register
            for (oldIndex in oldIndices) {
                val oldDocIds: Array<UUID>? = indexStore.find(oldIndex)
                if (oldDocIds != null && oldDocIds.contains(id)) {
                    val newArray = oldDocIds.filter { it != id }
                    // When the last ID leaves a key, null is written instead of an empty array.
                    indexStore.put(oldIndex, newArray.toTypedArray().ifEmpty { null })
                }
            }
        }

        /**
         * Finds and returns the doc associated with the first key-value pair found in the sequence provided by
         * [getSequenceOfDocs] or null if no such key-value pair exists.
         */
        public fun findFirstDoc(forKeys: For<K>): Pair<UUID, V>? = getSequenceOfDocs(forKeys).firstOrNull()

        /**
         * Finds and returns the ID of the first key-value pair found in the sequence provided by
         * [getSequenceOfIDs] or null if no such key-value pair exists.
         */
        public fun findFirstID(forKeys: For<K>): UUID? = getSequenceOfIDs(forKeys).firstOrNull()

        /**
         * Fetches all document IDs inside the key-value pairs in [forKeys].
         *
         * Lists the document IDs sorted by the associated keys, and then in the order in which they were added.
         * Unknown keys are ignored. If more than one key points to the same document ID, only the first one is
         * listed.
         *
         * Good to iterate over the entries, or to delete all of them.
         *
         * See [getSequenceOfIDs] for more details.
         * @return the set of document IDs, first ordered by the key (from lowest to highest).
         */
        public fun findAllIDs(forKeys: For<K>): Set<UUID> = getSequenceOfIDs(forKeys).toSet()

        /**
         * Fetches all documents (and IDs) inside the key-value pairs in [forKeys].
         * Performance warning: fetches documents one by one - perhaps an expensive database query, depending
         * what the underlying [UMN] implementation is.
         *
         * Lists the documents sorted by the associated keys, and then in the order in which they were added.
         * Unknown keys and unknown document IDs are ignored. If more than one key points to the same document ID in
         * the index, only the first one is added to the result.
         *
         * @return the map of document IDs to documents, first ordered by the key (from lowest to highest).
         */
        public fun findAllDocs(forKeys: For<K>): Map<UUID, V> = getSequenceOfDocs(forKeys).toMap()

        /**
         * Fetches pages of documents, based on the [forKeys] they are associated with.
         * Good if you are rendering a UI having, for example, results of a search query.
         * Performance: fetches documents one-by-one thus will be slow for large [page]s, depending
         * on the underlying document store.
         * @param page the range of ranks of the documents to fetch, e.g. 0..49 for the first 50 documents.
         * By default the entire collection of documents is fetched.
         * If the page falls outside of the valid range then an empty map is returned.
         * @return the documents found within the given [page], first ordered by the key (from lowest to highest).
         */
        public fun findAllDocsPaged(forKeys: For<K>, page: IntRange = 0..Integer.MAX_VALUE): Map<UUID, V> {
            if (page.isEmpty() || forKeys.isEmpty()) return mapOf()
            // The default page stands for "everything", so it goes straight to the unpaged path
            // and never builds a counter.
            if (page == 0..Integer.MAX_VALUE) {
                // the entire range is requested; no need to page.
                return findAllDocs(forKeys)
            }
            // idx counts ranks only over distinct IDs whose document exists, so duplicates and
            // missing documents do not take up a slot on the page. Example: page 10..19 fetches at
            // most ranks 10 to 19 and stops once idx reaches 20.
            var idx = 0
            val m = LinkedHashMap<UUID, V>()
            for (id in getSequenceOfIDs(forKeys)) {
                // An ID reachable from several keys is kept at its first position only. A repeat
                // inside the page adds no rank.
                if (m.containsKey(id)) continue
                // A dangling ID in the index is skipped before ranking, so it never shifts later
                // pages.
                if (!delegate.exists(id)) continue
                // in order to save some performance, we only query for documents which are actually on the given page.
                if (idx in page) {
                    val doc = delegate.find(id, def.valueType)
                    // A document that exists but is not of valueType still uses up its rank. It is
                    // just left out of the map.
                    if (doc != null) m[id] = doc
                }
                idx++
                if (idx > page.last) break
            }
            return m
        }

        /**
         * Fetches pages of document IDs, based on the [forKeys] they are associated with.
         * Good if you are rendering a UI having, for example, results of a search query.
         * Performance: it doesn't fetch the documents but rather just returns the document IDs -
         * very fast operation in most cases.
         * @param page the range of ranks of the document IDs to fetch, e.g. 0..49 for the first 50 IDs.
         * By default the entire collection of document IDs is fetched.
         * If the page falls outside of the valid range then an empty set is returned.
         * @return the document IDs found within the given [page], first ordered by the key (from lowest to highest).
         */
        public fun findAllIDsPaged(forKeys: For<K>, page: IntRange = 0..Integer.MAX_VALUE): Set<UUID> {
            if (page.isEmpty() || forKeys.isEmpty()) return setOf()
            // The default page means no paging is needed, so the whole set is returned directly.
            if (page == 0..Integer.MAX_VALUE) {
                // the entire range is requested; no need to page.
                return findAllIDs(forKeys)
            }
            // This is the same ranking as the document variant, but without the exists check. A
            // dangling ID here still takes up a rank.
            var idx = 0
            val result = LinkedHashSet<UUID>()
            for (id in getSequenceOfIDs(forKeys)) {
                // A repeated ID is skipped without advancing idx. Repeats that fall before the
                // page are still counted on their first occurrence.
                if (result.contains(id)) continue
                if (idx in page) result.add(id)
                idx++
                if (idx > page.last) break
            }
            return result
        }

        /**
         * Calculates the count of the values associated with given [forKeys]. Performs quickly for [For.Key].
         */
        public fun getCount(forKeys: For<K>): Int {
            if (forKeys.isEmpty()) return 0
            // For a single key this returns the stored array size, which needs no iteration. The
            // arrays hold no duplicates, so this equals the distinct count.
            if (forKeys is For.Key) {
                val a = indexStore.find(forKeys.key)
                return a?.size ?: 0
            } else {
                // The same ID may sit under several keys, so distinct makes each ID count once.
                return getSequenceOfIDs(forKeys).distinct().count()
            }
        }

        /**
         * Returns the number of entries in the index.
         */
        public val size: Int get() = getCount(For.all())

        internal fun onCreated(id: UUID, document: Any) {
            val clazz = def.documentType.java
            // The index covers only documents of documentType. Any other document is ignored here.
            if (!clazz.isInstance(document)) {
                return
            }
            val doc = clazz.cast(document)
            // The stored value is whatever valueIdGetter returns. This may differ from the
            // document's own ID, for example an ID of a related value document.
            registerUnregisterIndices(def.valueIdGetter(id, doc), def.keyGetter(doc), setOf())
        }

        internal fun onDeleted(id: UUID, document: Any) {
            val clazz = def.documentType.java
            if (!clazz.isInstance(document)) {
                return
            }
            val doc = clazz.cast(document)
            registerUnregisterIndices(def.valueIdGetter(id, doc), setOf(), def.keyGetter(doc))
        }

        /**
         * Both versions are tested separately, because an update may change the document's class
         * and move it into or out of this index.
         */
        internal fun onUpdate(id: UUID, newDoc: Any, oldDoc: Any) {
            val clazz = def.documentType.java
            val isNewInstance = clazz.isInstance(newDoc)
            val isOldInstance = clazz.isInstance(oldDoc)
            // It is possible that the document originally did not match the index filter, but it matches it now.
            if (!isNewInstance && !isOldInstance) {
                // not interested in these documents.
                return
            } else if (isNewInstance && !isOldInstance) {
                // this document did not match the index definition before. doc is present.
                // Now we have to update the index
                val doc = clazz.cast(newDoc)
                registerUnregisterIndices(def.valueIdGetter(id, doc), def.keyGetter(doc), setOf())
            } else if (!isNewInstance && isOldInstance) {
                // this document matched the index definition before. doc is absent
                // we have to remove the doc from the index.
                val doc = clazz.cast(oldDoc)
                registerUnregisterIndices(def.valueIdGetter(id, doc), setOf(), def.keyGetter(doc))
            } else {
                // both documents matched the index definition before. doc not removed.
                val newDoc2 = clazz.cast(oldDoc)
                val doc = clazz.cast(newDoc)
                val oldDocId = def.valueIdGetter(id, newDoc2)
                val newDocId = def.valueIdGetter(id, doc)

                val oldDocIndices = def.keyGetter(newDoc2)
                val newDocIndices = def.keyGetter(doc)

                // With the same value ID, a single diff call keeps this ID's position under keys
                // shared by both versions.
                if (oldDocId == newDocId) {
                    // same document ID associated with old & new index keys.
                    registerUnregisterIndices(newDocId, newDocIndices, oldDocIndices)
                } else {
                    // different document IDs associated with old & new index keys.
                    registerUnregisterIndices(oldDocId, setOf(), oldDocIndices)
                    registerUnregisterIndices(newDocId, newDocIndices, setOf())
                }
            }
        }

        public fun isEmpty(): Boolean = indexStore.isEmpty()

        /**
         * Returns the sequence of document IDs which are associated to the key-value pairs in [forKeys]. Doesn't
         * access the [delegate] document store.
         *
         * Lists the document IDs sorted by the associated keys, and then in the order in which they were added.
         * Unknown keys are ignored. If more than one key points to the same document ID, all these key-value pairs
         * result in listing the same document IDs.
         *
         * Is a sequence - lazy list, may be infinite.
         */
        public fun getSequenceOfIDs(forKeys: For<K>): Sequence<UUID> {
            if (forKeys.isEmpty()) return sequenceOf()
            return when (forKeys) {
                is For.All -> indexStore.values().asSequence().flatMap { it.asSequence() }
                is For.Key -> indexStore.find(forKeys.key)?.asSequence() ?: sequenceOf()
                is For.KeySet -> forKeys.set.sorted().asSequence().mapNotNull { indexStore.find(it) }.flatMap { it.asSequence() }
                is For.KeyRange -> indexStore.keyIterator(forKeys.range).mapNotNull { indexStore.find(it) }.flatMap { it.asSequence() }
            }
        }

        /**
         * Returns the sequence of entries present in the index which are associated with the values provided by
         * [getSequenceOfIDs]. The order is preserved.
         *
         * Lists the documents sorted by the associated keys, and then in the order in which they were added.
         * Unknown keys and documents which can't be found are ignored. If more than one key points to the same
         * document ID, all these key-value pairs result in listing the same document.
         *
         * Is a sequence - lazy list, may be infinite.
         */
        public fun getSequenceOfDocs(forKeys: For<K>): Sequence<Pair<UUID, V>> = getSequenceOfIDs(forKeys).mapNotNull { id -> delegate.find(id, def.valueType)?.let { id to it } }

        /**
         * Returns the list of keys of the rows, in ascending order ([For.KeySet] keeps the order of the set).
         * @param keys filters the keys.
         * @return sequence of keys, filtered using [keys].
         */
        public fun keySequence(keys: For<K>): Sequence<K> {
            if (keys.isEmpty()) return sequenceOf()
            return when (keys) {
                is For.All -> indexStore.keyIterator()
                is For.Key -> indexStore.keyIterator(keys.key..keys.key)
                is For.KeyRange -> indexStore.keyIterator(keys.range)
                is For.KeySet -> keys.set.asSequence().filter { indexStore.containsKey(it) }
            }
        }

        private fun getDescSequenceOfDocs(forKeys: For<K>): Sequence<Pair<UUID, V>> =
            getDescSequenceOfIDs(forKeys).mapNotNull { id -> delegate.find(id, def.valueType)?.let { id to it } }

        /**
         * The sequence walks down through lowerKey until it returns null. A null largestKey,
         * meaning an empty index, gives an empty sequence.
         */
        private fun getDescSequenceOfAllDocIDs(maxKey: K? = indexStore.largestKey): Sequence<UUID> =
            generateSequence(maxKey) { indexStore.lowerKey(it) }
                .mapNotNull { indexStore.find(it) }
                .flatMap { it.asSequence() }

        /**
         * Returns the sequence of document IDs which are associated to the key-value pairs in [forKeys]. Doesn't
         * access the [delegate] document store.
         *
         * Lists the document IDs sorted by the associated keys from the highest to the lowest key; the IDs of a single
         * key are listed in the order in which they were added.
         * Unknown keys are ignored. If more than one key points to the same document ID, all these key-value pairs
         * result in listing the same document IDs.
         *
         * Is a sequence - lazy list, may be infinite.
         */
        private fun getDescSequenceOfIDs(forKeys: For<K>): Sequence<UUID> =
            if (forKeys.isEmpty()) sequenceOf()
            else when (forKeys) {
                is For.All -> getDescSequenceOfAllDocIDs()
                is For.Key -> indexStore.find(forKeys.key)?.asSequence() ?: sequenceOf()
                is For.KeySet -> forKeys.set.sorted().asReversed().asSequence().mapNotNull { indexStore.find(it) }.flatMap { it.asSequence() }
                is For.KeyRange -> generateSequence(forKeys.range.endInclusive) { indexStore.lowerKey(it) }
                    .takeWhile { it >= forKeys.range.start }
                    .mapNotNull { indexStore.find(it) }
                    .flatMap { it.asSequence() }
            }

        /**
         * The first element of the descending sequence, which is the highest key's earliest-added
         * entry.
         */
        public fun findLastDoc(forKeys: For<K>): Pair<UUID, V>? = getDescSequenceOfDocs(forKeys).firstOrNull()
        public fun findLastID(forKeys: For<K>): UUID? = getDescSequenceOfIDs(forKeys).firstOrNull()

        /**
         * Checks that given [document id][id] is associated with any of the value rows in this index map.
         * Performance is pretty bad, the method is slow.
         * @return true if there is a key-value pair in this index map which associates the given [id] with any key.
         */
        public fun containsValueDocument(id: UUID): Boolean = getSequenceOfIDs(For.all()).contains(id)

        /**
         * Returns a [DataLoader] which loads the keys of this index.
         */
        public fun keyLoader(): DataLoader<K> = KeyLoader(indexStore)
    }

    /**
     * A global lock which must be held when updating indices.
     */
    private val indexUpdaterGlobalLock = ReentrantLock()

    /**
     * IndexDef equality is by name only, so the set cannot hold two definitions with the same
     * name. Each name maps to a single IndexImpl.
     */
    private val indexMap: Map<String, IndexImpl<*, *, *>> = indices.associate { it.name to it.toImpl(this) }

    override fun create(document: Any, id: UUID): Boolean {
        indexUpdaterGlobalLock.withLock {
            // Indices are touched only when the delegate reports that it created the document. A
            // refused create leaves the indices unchanged.
            val created = delegate.create(document, id)
            if (created) {
                indexMap.values.forEach { it.onCreated(id, document) }
            }
            return created
        }
    }

    override fun create(document: Any): UUID =
        indexUpdaterGlobalLock.withLock {
            // This overload assigns a fresh ID, so it always indexes the result.
            val docId = delegate.create(document)
            indexMap.values.forEach { it.onCreated(docId, document) }
            docId
        }

    override fun <V: Any> find(id: UUID, clazz: KClass<V>): V? = delegate.find(id, clazz)

    override fun exists(id: UUID) = delegate.exists(id)

    override fun delete(id: UUID) {
        indexUpdaterGlobalLock.withLock {
            // The old document is read before deletion, because onDeleted needs its keys. If the
            // ID is unknown, nothing is deleted and the indices stay as they are.
            val doc = find(id, Any::class) ?: return
            delegate.delete(id)
            indexMap.values.forEach { it.onDeleted(id, doc) }
        }
    }

    override fun update(id: UUID, document: Any) {
        // Holding one lock across the store write and all index updates keeps concurrent writers
        // from interleaving their index changes.
        indexUpdaterGlobalLock.withLock {
            // The previous version must be read before the delegate overwrites it, so that its
            // keys can be unregistered.
            val oldDocument: Any = get(id, Any::class)
            delegate.update(id, document)
            indexMap.values.forEach { it.onUpdate(id, document, oldDocument) }
        }
    }

    override fun <K : Comparable<K>, V> openUtilityMap(name: String): UtilityMap<K, V> = delegate.openUtilityMap<K, V>(name)

    override fun close() {
        delegate.close()
    }

    /**
     *  Find the index with given [name].
     */
    @Suppress("UNCHECKED_CAST")
    public fun <K : Comparable<K>, D : Any, V : Any> getIndex(name: String): IndexImpl<K, D, V> =
        (indexMap[name] ?: error("Unknown index name $name, available indices: ${indexMap.keys}")) as IndexImpl<K, D, V>

    /**
     * Find the index with given [index].
     */
    @Suppress("UNCHECKED_CAST")
    public fun <K : Comparable<K>, D : Any, V : Any> getIndex(index: IndexDef<K, D, V>): IndexImpl<K, D, V> =
        (indexMap[index.name] ?: error("Unknown index $index, available indices: ${indexMap.keys}")) as IndexImpl<K, D, V>

    override val typeToClassResolver: TypeToClassResolver get() = delegate.typeToClassResolver

    override fun findSerialized(id: UUID): ByteArray? = delegate.findSerialized(id)
    override val sequenceOfIDs: Sequence<UUID> get() = delegate.sequenceOfIDs
}

/*
 * Stores entries in an unordered concurrent hash map and derives every key order on demand by
 * sorting or scanning all keys. As a result, the ordered queries cost linear or n log n time on
 * each call instead of relying on a sorted structure. Their results reflect the map at the moment
 * of the call.
 */
package com.gitlab.galnora.umn.core

import com.github.galnora.vokdataloader.intersection
import com.github.galnora.vokdataloader.subList
import java.util.concurrent.ConcurrentHashMap

/**
 * The [UtilityMap] implementation which keeps everything in memory. Useful for testing purposes.
 */
class InMemoryUtilityMap<K: Comparable<K>, V> : UtilityMap<K, V> {
    private val map = ConcurrentHashMap<K, V>()

    override fun put(key: K, value: V?) = map.putOrRemove(key, value)

    override fun clear() {
        map.clear()
    }

    /**
     * Entries are sorted by key, so values come back in ascending key order.
     */
    override fun values(): Iterator<V> = map.entries.sortedBy { it.key }.map { it.value }.iterator()

    override fun find(key: K): V? = map[key]

    override val smallestKey: K?
        get() = map.keys.minOrNull()
    override val largestKey: K?
        get() = map.keys.maxOrNull()

    override fun isEmpty(): Boolean = map.isEmpty()

    /**
     * Strictly lower: with keys 1, 3 and 5, key 4 gives 3 and key 1 gives null.
     */
    override fun lowerKey(key: K): K? = map.keys.asSequence().filter { it < key }.maxOrNull()

    override fun keyCount(): Int = map.size

    override fun containsKey(key: K): Boolean = map.containsKey(key)

    override fun keyIterator(range: ClosedRange<K>?): Sequence<K> =
        if (range == null) map.keys.sorted().asSequence() else map.keys.filter { range.contains(it) }.sorted().asSequence()

    override fun keyPage(indexRange: IntRange): List<K> {
        // An empty range returns early, before the negative-index check runs.
        if (indexRange.isEmpty()) return listOf()
        require(indexRange.first >= 0) { "$indexRange contains negative indices" }
        // Indices refer to positions in ascending key order, rebuilt by a full sort on each call.
        val list: List<K> = map.keys.toList().sorted()
        return list.subList(intersection(indexRange, list.indices))
    }
}

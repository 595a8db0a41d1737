/*
 * Adapts an MVMap to the UtilityMap interface, passing most calls straight through. Each map is
 * opened under the given name with a "__" prefix. A null value in put removes the key. keyPage
 * finds the key at the first index, then walks keys forward from it.
 */
package com.gitlab.galnora.umn.core

import com.github.galnora.vokdataloader.length
import kotlin.ranges.ClosedRange
import kotlin.ranges.IntRange
import org.h2.mvstore.MVMap
import org.h2.mvstore.MVStore

internal class MvstoreUtilityMap<K : Comparable<K>, V>(store: MVStore, name: String) : UtilityMap<K, V> {
    /**
     * The prefix means a utility map named "ROOT2" opens "__ROOT2", not the document map.
     */
    private val map: MVMap<K, V> = store.openMap("__" + name)

    override fun put(key: K, value: V?) {
        map.putOrRemove(key, value)
    }

    override val smallestKey: K? get() = map.firstKey()
    override val largestKey: K? get() = map.lastKey()
    override fun values(): Iterator<V> = map.values.iterator()
    override fun keyCount(): Int = map.size

    override fun keyPage(indexRange: IntRange): List<K> {
        // TODO this is super inefficient
        if (indexRange.isEmpty()) {
            return listOf()
        }
        require(indexRange.first >= 0) { "$indexRange contains negative indices" }
        // getKey looks up a key by position, so an index past the last key gives null and an empty
        // page.
        val key = map.getKey(indexRange.first.toLong()) ?: return listOf()
        return map.keyIterator(key).asSequence().take(indexRange.length).toList()
    }

    override fun find(key: K): V? = map[key]

    override fun lowerKey(key: K): K? = map.lowerKey(key)
    override fun isEmpty(): Boolean = map.isEmpty()
    override fun containsKey(key: K): Boolean = map.containsKey(key)

    override fun keyIterator(range: ClosedRange<K>?): Sequence<K> {
        if (range == null) {
            return map.keyIterator(null).asSequence()
        }
        if (range.isEmpty()) {
            return sequenceOf()
        } else {
            // Keys arrive in ascending order, so takeWhile stops at the first key past the end of
            // the range.
            return map.keyIterator(range.start).asSequence().takeWhile { it in range }
        }
    }

    override fun clear() {
        map.clear()
    }
}

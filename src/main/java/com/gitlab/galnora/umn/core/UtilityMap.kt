package com.gitlab.galnora.umn.core

import kotlin.ranges.ClosedRange
import kotlin.ranges.IntRange

/**
 * A Map of data which is not tied to any particular document in UMN. Keeps an ordered map of key-value
 * pairs which is not tied to any particular document in this store. Allows to look up the elements by
 * the key. Thread-safe and allows concurrent writes. Accepts `null` values as well and treats them as deletion.
 *
 * Sample implementation strategies:
 * * [MvstoreUtilityMap] maps this interface straight to the [MVMap] class. The [keyPage] function is very in-efficient.
 */
interface UtilityMap<K : Comparable<K>, V> {
    /**
     * Finds given [key] and returns the value tied to that key; returns null if the key
     * has no value (or no such key).
     */
    fun find(key: K): V?

    /**
     * Associates value with given [key]; a null value removes the [key].
     */
    fun put(key: K, value: V?)

    /**
     * The key with the smallest sort order. Null if there aren't any.
     */
    val smallestKey: K?

    /**
     * The key with the highest sort order. Null if there aren't any.
     */
    val largestKey: K?

    /**
     * An iterator of all values in this map, order is guaranteed to conform with the sort order of [K].
     */
    fun values(): Iterator<V>

    /**
     * Returns the total number of key IDs in this store.
     */
    fun keyCount(): Int

    /**
     * A list of IDs visible on given [indexRange]. Since all data is sorted in the
     * store, we may access them as if they were a database table with indices. This function will return
     * key IDs of all of the keys visible on the specified range. [indexRange] represents
     * a range of *indices* (positions) of the keys.
     * By definition `0 <= indexRange.first <= indexRange.end`.
     *
     * Use [keyCount] to determine the maximum value of the [indexRange]. The data in the page are sorted using the
     * sort order of the key [K], ascending. The key at index 0 (i.e., matching
     * `indexRange.first`) will be at the top of the returned page.
     *
     * Note that the capabilities of the [UMN] store itself should be reflected in the way this works even
     * for chained UMN, to make implementations effective. This means that for example a cacheing UMN should
     * have a separate internal cache of IDs, or it will never be effective.
     *
     * @param indexRange a range of *positions* (indices) of the Keys on which the result should be filtered.
     * @return a list of key IDs.
     */
    fun keyPage(indexRange: IntRange): List<K>

    /**
     * Returns the key previous to the given key.
     * @return the key previous to given [key], null if there isn't any.
     */
    fun lowerKey(key: K): K?

    /**
     * Returns true if there are no key-value pairs.
     */
    fun isEmpty(): Boolean

    /**
     * True if there is an entry tied to given [key].
     */
    fun containsKey(key: K): Boolean

    /**
     * All keys sorted by key sort order ascending, ranging within given [range]. If the range is null, returns all keys of this map; otherwise
     * returns keys from given range.
     */
    fun keyIterator(range: ClosedRange<K>? = null): Sequence<K>

    /**
     * Removes all key-value pairs from this map.
     */
    fun clear()
}

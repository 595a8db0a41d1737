/*
 * Key selectors matched by their four cases; isEmpty lets a caller skip a lookup that can find
 * nothing.
 */
package com.gitlab.galnora.umn.core

/**
 * Selects the keys of an index: all of them, one key, a set of keys or a range of keys.
 */
sealed class For<K : Comparable<K>> {
    /**
     * A plain class with identity equality, and all() makes a new one per call, so test for it
     * with is rather than ==.
     */
    class All<K : Comparable<K>> : For<K>()
    data class Key<K : Comparable<K>>(val key: K) : For<K>()
    data class KeySet<K : Comparable<K>>(val set: Set<K>) : For<K>()
    data class KeyRange<K : Comparable<K>>(val range: ClosedRange<K>) : For<K>()

    /**
     * True if this selects no key at all: an empty set or an empty range.
     */
    fun isEmpty(): Boolean = when (this) {
        is KeySet -> set.isEmpty()
        is KeyRange -> range.isEmpty()
        else -> false
    }

    companion object {
        fun <K : Comparable<K>> all(): For<K> = All()
    }
}

@file:JvmName("MVStoreGlobalLogKt")

package com.gitlab.galnora.umn.sync

import org.h2.mvstore.MVMap

/**
 * Appends an item to an MVMap.
 * @return the index of the new item.
 */
fun <V: Any> MVMap<Long, V>.append(value: V): Long {
    // An empty map starts at key 0; otherwise the new key is one past the last, e.g. last key 7
    // gives 8.
    var index: Long = lastKey() ?: -1L
    while (true) {
        // If another writer takes the key first, putIfAbsent fails and the next key is tried.
        index++
        val previous = putIfAbsent(index, value)
        if (previous == null) {
            return index
        }
    }
}

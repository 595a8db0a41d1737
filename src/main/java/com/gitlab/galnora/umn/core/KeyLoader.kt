/*
 * Adapts a UtilityMap to a DataLoader. It serves pages of keys in ascending order together with
 * the total key count. Any filter or sort clause is rejected with IllegalArgumentException.
 */
package com.gitlab.galnora.umn.core

import com.github.galnora.vokdataloader.DataLoader
import com.github.galnora.vokdataloader.Filter
import com.github.galnora.vokdataloader.SortClause
import com.github.galnora.vokdataloader.getIntRange

/**
 * A simple [DataLoader] which can be used to load (a range) of keys from a [UtilityMap].
 * Loads keys in the ascending order.
 * @param K the key type
 */
class KeyLoader<K: Comparable<K>>(private val map: UtilityMap<K, *>) : DataLoader<K> {
    override fun fetch(filter: Filter<K>?, sortBy: List<SortClause>, range: LongRange): List<K> {
        require(filter == null) { "filtering is unsupported: $filter" }
        require(sortBy.isEmpty()) { "sorting is unsupported: $sortBy" }
        // The long row range is narrowed to an IntRange, and the page comes from keyPage.
        return map.keyPage(range.getIntRange())
    }

    override fun getCount(filter: Filter<K>?): Long {
        require(filter == null) { "filtering is unsupported: $filter" }
        // The count is unfiltered, matching what fetch can return.
        return map.keyCount().toLong()
    }
}

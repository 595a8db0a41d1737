// Stand-in for the maker's library com.github.galnora.vokdataloader (not served): only what UMN calls, written from its callers.
package com.github.galnora.vokdataloader

/**
 * Narrows the rows a [DataLoader] returns.
 */
interface Filter<T>

/**
 * Orders the rows a [DataLoader] returns.
 */
class SortClause

/**
 * Loads pages of rows, sorted and filtered.
 */
interface DataLoader<T> {
    /**
     * Returns the rows at the positions in [range] (0-based, inclusive) that match [filter], in the order [sortBy] gives.
     */
    fun fetch(filter: Filter<T>?, sortBy: List<SortClause>, range: LongRange): List<T>

    /**
     * Counts the rows that match [filter].
     */
    fun getCount(filter: Filter<T>?): Long
}

private fun Long.toIntClamped(): Int = coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()

/**
 * This range as an [IntRange]; ends beyond the Int range are clamped to it.
 */
fun LongRange.getIntRange(): IntRange = first.toIntClamped()..last.toIntClamped()

/**
 * The positions both ranges hold; empty if they don't overlap.
 */
fun intersection(a: IntRange, b: IntRange): IntRange = maxOf(a.first, b.first)..minOf(a.last, b.last)

/**
 * The items at the positions in [range], which must lie within [List.indices] unless empty.
 */
fun <T> List<T>.subList(range: IntRange): List<T> = if (range.isEmpty()) listOf() else subList(range.first, range.last + 1)

/**
 * The count of numbers in this range, at most [Int.MAX_VALUE].
 */
val IntRange.length: Int get() = if (isEmpty()) 0 else (last.toLong() - first + 1).toIntClamped()

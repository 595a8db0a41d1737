/*
 * Presents a PagedSource as a List that fetches items a page at a time. get maps an index to a
 * page. ensurePage loads that page and its neighbours into pageMap and, once more than three pages
 * are cached, drops the pages outside that window.
 */
package sk.quabevan.aedict3.util

import kotlin.collections.AbstractList

class PagedList<E>(pagedSource: PagedSource<out E>, val pageSize: Int) : AbstractList<E>() {
    private val pagedSource = pagedSource as PagedSource<E>
    private val pageMap = mutableMapOf<Int, List<E>>()

    init {
        require(pageSize >= 1, {"invalid value $pageSize"})
    }

    /**
     * Valid page numbers, e.g. 0..2 for 25 items at pageSize 10; the range is empty for an empty
     * source.
     */
    private val pages = 0..((pagedSource.size + pageSize - 1) / pageSize - 1)

    override val size: Int get() = pagedSource.size

    private fun ensurePage(page: Int) {
        val requiredPages = page - 1..page + 1
        for (p in requiredPages) {
            if (p in pages) {
                if (pageMap[p] == null) {
                    // The last page may be short: page 2 of 25 items at pageSize 10 gets min(10,
                    // 5) = 5 items, while the offset still uses the full this.pageSize.
                    val pageSize = pageSize.coerceAtMost(pagedSource.size - pageSize * p)
                    val items = pagedSource.getItems(this.pageSize * p, pageSize)
                    require(items.size == pageSize, {"getItems(${p * this.pageSize}, $pageSize) returned ${items.size} items"})
                    pageMap[p] = items
                }
            }
        }
        if (pageMap.size > 3) {
            // evict cached pages outside of the window around the requested page
            pageMap.keys.removeAll { it !in requiredPages }
        }
    }

    override fun get(index: Int): E {
        require(index in 0..pagedSource.size-1, {"index out of bounds $index count ${pagedSource.size}"})

        val page = index / pageSize
        ensurePage(page)
        return pageMap[page]!![index % pageSize]
    }

    internal fun getTestCachedPages(): Set<Int> = pageMap.keys.toSet()
}

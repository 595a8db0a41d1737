package sk.quabevan.aedict3.util

/**
 * Paged data that PagedList reads lazily; size must stay constant while a PagedList uses it.
 */
interface PagedSource<out E> {
    val size: Int

    /**
     * Returns @count items from @offset
     */
    fun getItems(offset: Int, count: Int): List<E>
}

/*
 * Walks a tree breadth-first using a FIFO queue that starts with the root. The children function
 * is called once for each node, when that node is returned.
 */
package sk.quabevan.aedictkanjidrawpractice.util.android

import java.util.LinkedList
import java.util.NoSuchElementException
import java.util.Queue

/**
 * Breadth-first iterator over tree-structured object nodes. Removing elements is not supported.
 */
class TreeIterator<T>(private val root: T, private val children: (T) -> Iterable<T>) : Iterator<T> {
    private val queue: Queue<T> = LinkedList<T>(listOf(root))
    override fun hasNext(): Boolean = queue.isNotEmpty()
    override fun next(): T {
        if (!hasNext())
            throw NoSuchElementException()
        val n = queue.remove()
        // Children are queued behind everything already waiting, so for root A with children B and
        // C, and D under B, the order is A, B, C, D.
        queue.addAll(children(n))
        return n
    }
}

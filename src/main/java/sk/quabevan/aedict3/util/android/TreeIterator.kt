/*
 * Returns nodes breadth-first from a FIFO queue seeded with the root, asking for a node's children
 * only when that node is returned.
 */
package sk.quabevan.aedict3.util.android

import java.util.LinkedList
import java.util.Queue

/** Tree iterator, walks the tree breadth-first starting at [root]. */
class TreeIterator<T>(private val root: T, private val children: (T) -> Iterable<T>) : Iterator<T> {
    private val queue: Queue<T> = LinkedList<T>(listOf(root))

    override fun hasNext(): Boolean = queue.isNotEmpty()
    override fun next(): T = when (hasNext()) {
        true -> queue.remove().also {
            // A whole depth level is queued before any deeper node, so the order runs root,
            // children, grandchildren.
            queue.addAll(children(it))
        }
        false -> throw NoSuchElementException()
    }
}
